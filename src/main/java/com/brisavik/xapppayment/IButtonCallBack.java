package com.brisavik.xapppayment;

/**
 * IButtonCallBack.java
 *
 * Interface to be implemented.
 *
 * @method positive - Execute when positive button is clicked.
 *
 *
 */
public interface IButtonCallBack {

    /**
     * Called when the user taps the dialog's positive button.
     */
    void positive();

}
