/*
 * Builds one chat row from a message's data: init inflates one of two layouts by sender, plug ties
 * the row to its ChatView and position, and load fills in the picture, send status, text or photo,
 * and time. load must follow plug, because the non-expressive path reads chat.act.story and the
 * click handlers call back into chat. Bubble type and selection both go through setBubbleType into
 * the content view's update, and selecting also expands or collapses the time and status labels.
 * Real-talk mode swaps the status strings, drawables and label colors; turning it off only clears
 * the flag.
 */
package com.garmevia.seen.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmevia.seen.PhotoActivity;
import com.garmevia.seen.R;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.xml.Story;

public class MessageView extends LinearLayout {
    /**
     * Any sender other than SENDER_MSGR inflates the player layout, but isPlayer is true only for
     * SENDER_PLAYER.
     */
    public static final int SENDER_MSGR = 0;
    public static final int SENDER_PLAYER = 1;

    /**
     * Passed unchanged to MessageContentView.update, together with the selection and real-talk
     * flags.
     */
    public static final int BUBBLE_SINGLE = 0;
    public static final int BUBBLE_START = 1;
    public static final int BUBBLE_END = 2;
    public static final int BUBBLE_MIDDLE = 3;

    private ChatView chat;

    private ImageView imgPicture;
    public ImageView imgSendStat;
    private MessageContentView msgContent;
    private TextView txtTime;
    private TextView txtSendStat;

    private int mSender = SENDER_MSGR;
    private int mBubbleType = BUBBLE_SINGLE;
    private boolean mSelected = false;
    private boolean mLinkify;
    private boolean mRealTalk;
    private boolean mExpression;

    /**
     * setSendStatus shows the seen text for any value other than the first three.
     */
    public static final int SENDING = 0;
    public static final int SENT = 1;
    public static final int DELIVERED = 2;
    public static final int SEEN = 3;

    private int mSendStat = SENDING;
    /**
     * setRealTalkMode replaces these ids with the real-talk set; nothing switches them back.
     */
    private int mStrIdSending = R.string.sendstat_0;
    private int mStrIdSent = R.string.sendstat_1;
    private int mStrIdDelivered = R.string.sendstat_2;
    private int mStrIdSeen = R.string.sendstat_3;

    /**
     * Set by plug; equals compares only this value.
     */
    public int index;

    public MessageView(Context context, int sender) {
        super(context);
        init(sender);
    }

    private void init(int sender) {
        int layout = sender == SENDER_MSGR ? R.layout.message_msgr : R.layout.message_player;
        inflate(getContext(), layout, this);

        mSender = sender;

        imgPicture = findViewById(R.id.imgMessageDp);
        imgSendStat = findViewById(R.id.imgMessageSendStat);
        msgContent = findViewById(R.id.content);
        txtTime = findViewById(R.id.txtMessageTime);
        txtSendStat = findViewById(R.id.txtMessageSendStat);

        // Ensures the content view's own onDraw runs.
        msgContent.setWillNotDraw(false);
    }

    public void plug(ChatView chatView, int index) {
        this.chat = chatView;
        this.index = index;
    }

    public void load(int bubbleType, int sendStat, String msgContent, String photo, String time, Drawable picDrawable, boolean realTalk, boolean linkify) {
        // Real-talk mode runs first so the send-status strings and drawables chosen below already
        // use the real-talk set.
        setRealTalkMode(realTalk);
        setBubbleType(bubbleType);

        mLinkify = linkify;

        if (picDrawable != null)
            imgPicture.setImageDrawable(picDrawable);
        else
            imgPicture.setImageResource(R.drawable.default_dp);

        // After the picture, which a seen status outside real talk shows
        setSendStatus(sendStat);

        // Only messenger rows check for the "@expr+" prefix; an expressive row hides the picture,
        // the status icon and the divider.
        if (mSender == SENDER_MSGR && isExpressive(msgContent)) {
            imgPicture.setVisibility(GONE);
            imgSendStat.setVisibility(GONE);
            findViewById(R.id.viewMsgrDivorcer).setVisibility(GONE);

            mExpression = true;
            // normalize strips the six-character prefix, and getRawContent adds it back.
            this.msgContent.setText(normalize(msgContent), mLinkify);
            this.msgContent.enableExpressiveMode();
        } else {
            // Needs plug to have run, or chat is null here.
            Story story = chat.act.story;

            if (photo != null && !photo.isEmpty()) {
                Bitmap photoBitmap = Story.getBitmap(getContext(), story, photo);

                // If the bitmap cannot be loaded, no photo is set and the row behaves as a text
                // message.
                if (photoBitmap != null) {
                    this.msgContent.setPhoto(photo, photoBitmap);
                    // Tapping a photo opens PhotoActivity with the photo file, story location,
                    // sender's full name and time; preserveOnPause is cleared first.
                    this.msgContent.setOnClickListener(v -> {
                        String sender = isPlayer() ? story.getPlayerFullName() : story.getMsgrFullName();

                        Intent intent = new Intent(chat.act, PhotoActivity.class);
                        intent.putExtra("bitmap_main", this.msgContent.getPhotoFile());
                        intent.putExtra("storyloc", story.getLocation());
                        intent.putExtra("sender", sender);
                        intent.putExtra("time", time);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        chat.act.preserveOnPause = false;
                        chat.act.startActivity(intent);
                    });
                }
            }

            this.msgContent.setText(msgContent, mLinkify);
            // A photo row keeps the tap for the viewer, so selection moves to long press; a text
            // row selects on tap and has its long-click listener cleared.
            if (this.msgContent.isPhotoVisible()) {
                this.msgContent.setOnLongClickListener(v -> {
                    toggleMessage();
                    return true;
                });
            }
            else {
                this.msgContent.setOnClickListener(v -> toggleMessage());
                this.msgContent.setOnLongClickListener(null);
            }
        }

        txtTime.setText(time);
    }

    /**
     * chat.onMessageClick runs while mSelected still holds the old value.
     */
    public void toggleMessage() {
        if (chat != null) chat.onMessageClick(this);
        toggleSelected();
    }

    public void toggleSelected() {
        setSelected(!mSelected);
    }

    /**
     * Repaints the bubble with the new selection, then animates the time and status labels open or
     * shut over 250 ms.
     */
    @Override
    public void setSelected(boolean selected) {
        setBubbleType(mBubbleType, selected);

        int animTime   = 250;

        if (selected) {
            Utils.expand(txtTime, animTime);
            Utils.expand(txtSendStat, animTime);
        } else {
            Utils.collapse(txtTime, animTime);
            Utils.collapse(txtSendStat, animTime);
        }
    }

    public void setBubbleType(int bubbleType) {
        setBubbleType(bubbleType, mSelected);
    }

    /**
     * The only place mSelected changes; update repaints the bubble with the current real-talk
     * flag.
     */
    public void setBubbleType(int bubbleType, boolean selected) {
        mBubbleType = bubbleType;
        mSelected = selected;

        msgContent.update(isPlayer(), mBubbleType, mSelected, mRealTalk);
    }

    public boolean isExpression() {
        return mExpression;
    }

    public int getSendStatus() {
        return mSendStat;
    }

    public boolean getLinkify() {
        return mLinkify;
    }

    public void setSendStatus(int status) {
        mSendStat = status;

        Resources res = getResources();
        // Seen is the default, so SEEN, or any value outside 0 to 2, ends up with the seen string.
        String sendStatStr = res.getString(mStrIdSeen);
        switch (mSendStat) {
            case SENDING:
                sendStatStr = res.getString(mStrIdSending);
                break;
            case SENT:
                sendStatStr = res.getString(mStrIdSent);
                break;
            case DELIVERED:
                sendStatStr = res.getString(mStrIdDelivered);
                break;
        }
        txtSendStat.setText(sendStatStr);

        imgSendStat.setImageDrawable(getSendStatusDrawable());
    }

    /**
     * Example: SEEN outside real talk leaves res at -1, so the row's picture drawable is returned;
     * in real talk, rtstat_seen is returned.
     */
    public Drawable getSendStatusDrawable() {
        int res = -1;

        switch (mSendStat) {
            case SENDING:
                res = mRealTalk ? R.drawable.rtstat_sending : R.drawable.sendstat_sending;
                break;
            case SENT:
                res = mRealTalk ? R.drawable.rtstat_sent : R.drawable.sendstat_sent;
                break;
            case DELIVERED:
                res = mRealTalk ? R.drawable.rtstat_delivered : R.drawable.sendstat_delivered;
                break;
            case SEEN:
                res = mRealTalk ? R.drawable.rtstat_seen : -1;
                break;
        }

        // Outside real talk, "seen" shows the profile picture
        return res == -1 && mSendStat == SEEN ? imgPicture.getDrawable() : getResources().getDrawable(res);
    }

    public void setRealTalkMode(boolean activated) {
        mRealTalk = activated;
        // Deactivating leaves the colors and string ids as they were.
        if (!mRealTalk) return;

        msgContent.update(isPlayer(), mBubbleType, mSelected, mRealTalk);

        int color = Color.WHITE;
        txtSendStat.setTextColor(color);
        txtTime.setTextColor(color);

        mStrIdSending = R.string.sendstat_0_rt;
        mStrIdSent = R.string.sendstat_1_rt;
        mStrIdDelivered = R.string.sendstat_2_rt;
        mStrIdSeen = R.string.sendstat_3_rt;
    }

    /**
     * Counts both INVISIBLE from hideSendStatus and GONE from the expressive path as hidden.
     */
    public boolean isSendStatusHidden() {
        return imgSendStat.getVisibility() != VISIBLE;
    }

    public void showSendStatus() {
        imgSendStat.setVisibility(VISIBLE);
    }

    public void hideSendStatus() {
        // INVISIBLE keeps the icon's layout space, so the row's alignment doesn't shift.
        imgSendStat.setVisibility(INVISIBLE);
    }

    public void hideProfilePic() {
        imgPicture.setVisibility(INVISIBLE);
    }

    public int getSenderType() {
        return mSender;
    }

    public boolean isPlayer() {
        return mSender == SENDER_PLAYER;
    }

    /**
     * Restores the prefix stripped in load, so isExpressive still recognises the returned text.
     */
    public String getRawContent() {
        String content = msgContent.getText();

        if (mExpression)
            content = "@expr+" + content;

        return content;
    }

    public void setContent(String msg) {
        msgContent.setText(msg, mLinkify);
    }

    public String getPhotoFile() {
        return msgContent.getPhotoFile();
    }

    public String getTime() {
        return txtTime.getText().toString();
    }

    public void setTime(String time) {
        txtTime.setText(time);
    }

    @Override
    public boolean equals(Object obj) {
        boolean idc = false;

        if (obj instanceof MessageView) {
            MessageView msg = (MessageView) obj;

            idc = msg.index == this.index;
        }

        return idc;
    }

    public static boolean isExpressive(String msgContent) {
        return msgContent.startsWith("@expr+");
    }

    public static String normalize(String msgContent) {
        return isExpressive(msgContent) ? msgContent.substring(6) : msgContent;
    }
}
