/*
 * A user's public profile as it is mapped to and from the realtime database, plus helpers that
 * read its moderation status and blocks. Fields without @Exclude are stored. The uid, admin labels
 * and moderator role are not stored, so the uid has to be set with setID after a profile is read.
 * The colour is stored as 0 when it is the default, and getColor maps 0 back, so an absent colour
 * and the default colour look the same. Badge text and badge colour share one priority order:
 * admin, then manager, then moderator, then top rated.
 */
package com.garmevia.seen.net;

import android.graphics.Color;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.ValueEventListener;
import com.garmevia.seen.WorldFragment;
import com.garmevia.seen.util.Utils;

import java.io.Serializable;
import java.util.Map;

/**
 * Database keys with no matching field are ignored when a snapshot is turned into this class.
 */
@IgnoreExtraProperties
public class SharedProfile implements Serializable
{
    /**
     * Receives the result of a single block lookup; it is called once, with false for a missing
     * value or a failed read.
     */
    public interface RetrieveBlockStatusListener
    {
        void onRetrieve (boolean blocked);
    }

    public final static String LABEL_TOP_RATED = "top";

    public final static int COLOR_DEFAULT = Color.parseColor("#0084FF");
    public final static int COLOR_RED1 = Color.parseColor("#F44336");
    public final static int COLOR_RED2 = Color.parseColor("#B71C1C");
    public final static int COLOR_RED3 = Color.parseColor("#990000");
    public final static int COLOR_ORANGE1 = Color.parseColor("#EF6C00");
    public final static int COLOR_ORANGE2 = Color.parseColor("#F4511E");
    public final static int COLOR_ORANGE3 = Color.parseColor("#D84315");
    public final static int COLOR_BROWN1 = Color.parseColor("#795548");
    public final static int COLOR_BROWN2 = Color.parseColor("#5D4037");
    public final static int COLOR_BROWN3 = Color.parseColor("#3E2723");
    public final static int COLOR_YELLOW1 = Color.parseColor("#FDD835");
    public final static int COLOR_YELLOW2 = Color.parseColor("#E5C237");
    public final static int COLOR_YELLOW3 = Color.parseColor("#C4B700");
    public final static int COLOR_GREEN1 = Color.parseColor("#689F38");
    public final static int COLOR_GREEN2 = Color.parseColor("#43A047");
    public final static int COLOR_GREEN3 = Color.parseColor("#33691E");
    public final static int COLOR_TEAL1 = Color.parseColor("#009688");
    public final static int COLOR_TEAL2 = Color.parseColor("#00695C");
    public final static int COLOR_CYAN1 = Color.parseColor("#0097A7");
    public final static int COLOR_CYAN2 = Color.parseColor("#00838F");
    public final static int COLOR_BLUE1 = Color.parseColor("#2196F3");
    public final static int COLOR_BLUE2 = Color.parseColor("#1565C0");
    public final static int COLOR_INDIGO1 = Color.parseColor("#3F51B5");
    public final static int COLOR_INDIGO2 = Color.parseColor("#1A237E");
    public final static int COLOR_BLUE_GREY1 = Color.parseColor("#546E7A");
    public final static int COLOR_BLUE_GREY2 = Color.parseColor("#263238");
    public final static int COLOR_PURPLE1 = Color.parseColor("#AB47BC");
    public final static int COLOR_PURPLE2 = Color.parseColor("#9C27B0");
    public final static int COLOR_PURPLE3 = Color.parseColor("#673AB7");
    public final static int COLOR_PURPLE4 = Color.parseColor("#4527A0");
    public final static int COLOR_PINK1 = Color.parseColor("#E91E63");
    public final static int COLOR_PINK2 = Color.parseColor("#AD1457");
    public final static int COLOR_GRAY1 = Color.parseColor("#616161");
    public final static int COLOR_GRAY2 = Color.parseColor("#424242");

    public final static int COLOR_BLACK = Color.parseColor("#010101");

    /**
     * Public fields and the no-argument constructor are what the database mapper reads and writes.
     */
    public String bio, email, username;
    public Map<String, Boolean> stories;
    public int subs, totaldl, color;
    @Exclude public String[] adminLabels;
    /**
     * Compared against fixed codes by isMod, isManager and isAdmin; only one of the three can hold
     * for a given value.
     */
    @Exclude public int modRole;

    public long lastpubtime;

    @Exclude private String uid;

    public SharedProfile() { }

    public SharedProfile (String uid, String email, String username, String bio, int color)
    {
        this.uid = uid;
        this.email = email;
        this.username = username;
        this.bio = bio;
        // Example: passing COLOR_DEFAULT stores 0, and getColor later returns COLOR_DEFAULT again.
        this.color = color == COLOR_DEFAULT ? 0 : color;
    }

    public String getID() {
        return uid;
    }

    public void setID(String id) {
        uid = id;
    }

    public boolean isTopRated()
    {
        return Utils.existsInStringArray(adminLabels, LABEL_TOP_RATED);
    }

    public boolean isMod()
    {
        return modRole == 23;
    }

    public boolean isManager()
    {
        return modRole == 24;
    }

    public boolean isAdmin()
    {
        return modRole == 26;
    }

    public int getColor()
    {
        return color == 0 ? COLOR_DEFAULT : color;
    }

    /**
     * Null when no badge applies; getBadgeShortText follows the same order with shorter labels.
     */
    public String getBadgeFullText()
    {
        return this.isAdmin() ? "ADMIN" : this.isManager() ? "MANAGER"
                : this.isMod() ? "MODERATOR" : this.isTopRated() ? "TOP RATED" : null;
    }

    public String getBadgeShortText()
    {
        return this.isAdmin() ? "ADMIN" : this.isManager() ? "MOD2"
                : this.isMod() ? "MOD1" : this.isTopRated() ? "TOP" : null;
    }

    /**
     * -1 when no badge applies, checked in the same order as the badge text.
     */
    public int getBadgeColor()
    {
        return this.isAdmin() ? COLOR_BLACK : this.isManager() ? COLOR_RED1
                : this.isMod() ? COLOR_GREEN2 : this.isTopRated() ? COLOR_BLUE1 : -1;
    }

    /**
     * The current user is the blocker here and this profile's user is the one blocked;
     * getBlockByUserRef swaps the two.
     */
    public DatabaseReference getBlockBySelfRef()
    {
        return getBlockRef(Utils.getWorldUid(), getID());
    }

    public DatabaseReference getBlockByUserRef()
    {
        return getBlockRef(getID(), Utils.getWorldUid());
    }

    public void isBlockedBySelf (RetrieveBlockStatusListener listener)
    {
        isBlocked(getBlockBySelfRef(), listener);
    }

    public void isBlockedByUser (RetrieveBlockStatusListener listener)
    {
        isBlocked(getBlockByUserRef(), listener);
    }

    private DatabaseReference getBlockRef(String blocker, String blockee)
    {
        // Block flags live under moderation/blocks/<blocker>/<blockee>.
        return WorldFragment.getDatabaseRef("moderation/blocks/" + blocker + "/" + blockee);
    }

    /**
     * Reads the flag once; anything but a Boolean at the reference, including no value, counts as
     * not blocked, and so does a failed read.
     */
    private void isBlocked (DatabaseReference rBlock, RetrieveBlockStatusListener listener)
    {
        rBlock.addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot)
            {
                Object val = dataSnapshot.getValue();

                if (val != null && val instanceof Boolean)
                    listener.onRetrieve((Boolean) val);
                else
                    listener.onRetrieve (false);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError)
            {
                listener.onRetrieve (false);
            }
        });
    }

    /**
     * Builds a new array on each call, with the default colour first and black last, so one
     * caller's changes do not reach another.
     */
    public static int[] getAvailableColors()
    {
        int[] availableColors = {COLOR_DEFAULT, COLOR_RED1, COLOR_RED2, COLOR_RED3, COLOR_ORANGE1,
                COLOR_ORANGE2, COLOR_ORANGE3, COLOR_BROWN1, COLOR_BROWN2, COLOR_BROWN3,
                COLOR_YELLOW1, COLOR_YELLOW2, COLOR_YELLOW3, COLOR_GREEN1, COLOR_GREEN2, COLOR_GREEN3,
                COLOR_TEAL1, COLOR_TEAL2, COLOR_CYAN1, COLOR_CYAN2, COLOR_BLUE1, COLOR_BLUE2, COLOR_INDIGO1,
                COLOR_INDIGO2, COLOR_BLUE_GREY1, COLOR_BLUE_GREY2, COLOR_PURPLE1, COLOR_PURPLE2, COLOR_PURPLE3, COLOR_PURPLE4,
                COLOR_PINK1, COLOR_PINK2, COLOR_GRAY1, COLOR_GRAY2, COLOR_BLACK};
        return availableColors;
    }
}
