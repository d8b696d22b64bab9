/*
 * Wraps an int user id, readable only through its single getter.
 */
package com.brisavik.xapppayment;

public class UserData {

    private int userId;

    public int getUserId(){
        return userId;
    }
}
