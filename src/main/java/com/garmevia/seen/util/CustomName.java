/*
 * Mutable holder that pairs a full name with a nickname and an optional drawable. The two-argument
 * constructor leaves the drawable null, and every field can be replaced later through its setter.
 */
package com.garmevia.seen.util;

import android.graphics.drawable.Drawable;

public class CustomName {
    private String mFull;
    private String mNick;
    private Drawable mDrawable;

    public CustomName(String full, String nick) {
        this(full, nick, null);
    }

    public CustomName(String full, String nick, Drawable drawable) {
        mFull = full;
        mNick = nick;
        mDrawable = drawable;
    }

    public String getFull() {
        return mFull;
    }

    public String getNick() {
        return mNick;
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    public void setFull(String full) {
        mFull = full;
    }

    public void setNick(String nick) {
        mNick = nick;
    }

    public void setDrawable(Drawable drawable) {
        mDrawable = drawable;
    }
}
