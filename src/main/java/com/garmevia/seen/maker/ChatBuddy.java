/*
 * Holds one chat participant's full name, nickname, two custom flags and a media link. getLink
 * falls back to "default" when no link is set, and getBitmap resolves the link through
 * MakerMediaManager.
 */
package com.garmevia.seen.maker;

import android.content.Context;
import android.graphics.Bitmap;

import com.garmevia.seen.maker.media.MakerMediaManager;

public class ChatBuddy {
    public String full, nick;
    public boolean customName, customPic;

    private String linkage;

    public ChatBuddy(String full, String nick, boolean customName, boolean customPic, String linkage) {
        this.full = full;
        this.nick = nick;
        this.customName = customName;
        this.customPic = customPic;
        this.linkage = linkage;
    }

    public void setLink(String link) {
        this.linkage = link;
    }

    public String getLink() {
        // Null and empty links both read as "default" here.
        return linkage == null || linkage.isEmpty() ? "default" : linkage;
    }

    public Bitmap getBitmap(Context context) {
        // Only null is checked, so an empty link is still passed to the media manager.
        return linkage == null ? null : MakerMediaManager.getBitmap(context, linkage);
    }
}
