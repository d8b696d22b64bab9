/*
 * Vertical conversation between the player and one messenger. Each message is a MessageView
 * inserted before a TypingView that stays the last child, so message indices equal child indices
 * and the message count is one less than the child count. Consecutive non-expression messages from
 * the same sender are grouped into bubble runs (start, middle, end) with tighter spacing. A
 * messenger message hides the typing indicator and marks messages seen. Send statuses are trimmed
 * so only the newest keeps a visible status, one message at a time is tracked as clicked, and
 * changes ask the activity to scroll down.
 */
package com.garmevia.seen.view;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.garmevia.seen.MainActivity;
import com.garmevia.seen.R;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.xml.Savegame;
import com.garmevia.seen.xml.Story;

import java.util.List;

public class ChatView extends LinearLayout {
    /**
     * Circular messenger picture given to new messages and the typing view; when null, the shared
     * default drawable is used.
     */
    private Drawable roundBmp;
    private Bitmap msgrBmp;

    public TypingView typingView;
    public MainActivity act;
    /**
     * Pixels per dp, computed once in init and used for every margin.
     */
    private float pxInDp;
    private boolean realTalk;

    /**
     * Most recently clicked message, or null; it is forgotten on a second click of the same view
     * and on clearMessages.
     */
    private MessageView lastClicked;

    /**
     * Default picture, loaded on first use and then shared by all ChatView instances.
     */
    private static Drawable defaultBmp;

    public ChatView(MainActivity act, Bitmap msgrBmp) {
        super(act.getApplicationContext());

        this.act = act;
        this.msgrBmp = msgrBmp;

        roundBmp = msgrBmp == null ? null : Utils.toCircle(act, msgrBmp);

        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);

        typingView = new TypingView(getContext());
        // The typing view is added first and stays last, because messages are always inserted at
        // the current message count.
        addView(typingView);

        pxInDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

        if (defaultBmp == null) {
            defaultBmp = getContext().getResources().getDrawable(R.drawable.default_dp);
        }
    }

    public void addPlayerMessage(String message, String link, String time, boolean transitional) {
        addMessage(message, link, time, true, transitional);
    }

    public void addMsgrMessage(String message, String link, String time, boolean transitional) {
        addMessage(message, link, time, false, transitional);
    }

    private void addMessage(String message, String link, String time, boolean player, boolean transitional) {
        // Taken before the new view is added, so it equals the new message's index.
        int msgCount = getMessageCount();
        // Index of the first message in the trailing same-sender run, or -1 when there is none.
        int lpmi = getLPMI(player);
        int marginV = (int) (pxInDp * 5);

        // BUBBLE_END applies when the new message continues a run from the same sender,
        // BUBBLE_SINGLE when it starts a new one.
        int bubbleType = MessageView.BUBBLE_SINGLE;
        if (lpmi >= 0) bubbleType = MessageView.BUBBLE_END;

        MessageView view = new MessageView(getContext(), player ? MessageView.SENDER_PLAYER : MessageView.SENDER_MSGR);
        view.plug(this, msgCount);
        view.load(bubbleType, player ? MessageView.SENDING : MessageView.SEEN, message, link, time, roundBmp == null ? defaultBmp : roundBmp, realTalk, transitional);

        // Insert before the typing view, which is always the last child
        addView(view, getMessageCount());

        LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
        // Only the very first message gets a 5dp top margin; every new message gets a 5dp bottom
        // margin.
        layoutParams.setMargins(0, msgCount == 0 ? marginV : 0, 0, marginV);
        view.setLayoutParams(layoutParams);

        // Once any message exists the typing view needs no top margin; clearMessages restores 5dp.
        setTypingTopMargin(0);

        // Example: with [messenger, player, player] and a new player message, lpmi is 1 and
        // msgCount is 3. Index 1 becomes START, index 2 becomes MIDDLE, and the new message at
        // index 3 stays END.
        if (lpmi >= 0 && !view.isExpression()) updateBubbles(lpmi, msgCount - lpmi);

        act.scrollDown();

        // A messenger message ends the typing indicator and marks earlier messages as seen.
        if (!player) {
            showTyping(false);
            updateSeen();
        }
    }

    public void addMessages(List<Savegame.Message> messages, boolean updateSeen) {
        for (Savegame.Message message : messages) {
            // Each saved message goes through addMessage, so bubbles and spacing are rebuilt the
            // same way as for live messages; its stored status then replaces the default SENDING
            // or SEEN.
            boolean player = message.sender == MessageView.SENDER_PLAYER;
            addMessage(message.content, message.photo, message.time, player, message.linkify);
            setLastMessageStatus(message.sendStatus);
        }

        if (updateSeen) updateSeen();
    }

    public void showTyping(boolean show) {
        // When the indicator is already in the requested state, nothing happens, not even a
        // scroll.
        if (isTyping() == show)
            return;

        if (show) typingView.show();
        else typingView.hide();

        act.scrollDown();
    }

    public boolean isTyping() {
        // With no messages this is false whatever the typing view's visibility is.
        return getLastMessage() != null && typingView.getVisibility() == View.VISIBLE;
    }

    public void toggleTyping() {
        showTyping(!isTyping());
    }

    public void clearMessages() {
        // Removes from the end down to index 0, which leaves the typing view in place.
        for (int i = getMessageCount() - 1; i >= 0; i--) {
            removeViewAt(i);
        }
        lastClicked = null;
        setTypingTopMargin(5);
    }

    public MessageView[] getAllMessages() {
        int msgCount = getMessageCount();
        // Returns null, not an empty array, when there is no story, the current chapter's message
        // index is negative, or no messages are shown.
        if (Story.instance() == null) return null;
        if (Story.instance().getCurrentChapter().getMessageIndex() < 0 || msgCount <= 0) return null;

        MessageView[] arr = new MessageView[msgCount];

        for (int i = 0; i < msgCount; i++) {
            arr[i] = getMessageAt(i);
        }

        return arr;
    }

    private void setTypingTopMargin(int marginDP) {
        LayoutParams layoutParams = (LayoutParams) typingView.getLayoutParams();
        layoutParams.setMargins(0, (int) (marginDP * pxInDp), 0, 0);
        typingView.setLayoutParams(layoutParams);
    }

    public void setRealTalkMode(boolean realTalk) {
        this.realTalk = realTalk;
        typingView.setRealTalkMode(realTalk);
    }

    public int getMessageCount() {
        // Subtracts the typing view, which is always the last child.
        return getChildCount() - 1;
    }

    public MessageView getMessageAt(int index) {
        // Out-of-range indices, including the typing view's own index, yield null.
        if (index < 0) return null;
        if (index >= getMessageCount()) return null;
        return (MessageView) getChildAt(index);
    }

    public MessageView getLastMessage() {
        return getLastMessage(0);
    }

    public MessageView getLastMessage(int offset) {
        // Offset 0 is the last message and 1 the one before it; the result is null once the offset
        // reaches past the first message.
        return getMessageAt(getMessageCount() - (1 + offset));
    }

    public void onMessageClick(MessageView view) {
        // Clicking the same view again forgets it; clicking another toggles the previous one's
        // selection before remembering the new one.
        if (lastClicked != null) {
            if (lastClicked.equals(view)) {
                lastClicked = null;
                return;
            } else lastClicked.toggleSelected();
        }

        lastClicked = view;
    }

    private int getLPMI(boolean player) {
        // Walks back from the newest message while messages are non-expressions from the given
        // sender, keeping the lowest such index; any other message ends the run. Example: [player,
        // messenger, messenger] gives 1 for the messenger and -1 for the player.
        int result = -1;

        for (int i = getMessageCount() - 1; i >= 0; i--) {
            MessageView view = getMessageAt(i);
            if (!view.isExpression() && view.isPlayer() == player) result = i;
            else break;
        }

        return result;
    }

    public void setLastMessageStatus(int status) {
        MessageView lastMessage = getLastMessage();
        if (lastMessage != null) lastMessage.setSendStatus(status);
    }

    public void setMsgrDrawable(Drawable drawable) {
        roundBmp = drawable;
        // Only later messages and the typing view get the new drawable; messages already shown
        // keep the one they were created with.
        typingView.loadDrawable(roundBmp);
    }

    public Drawable getMsgrDrawable() {
        return roundBmp;
    }

    private void updateBubbles(int firstMsgIndex, int sessionMsgCount) {
        for (int i = 0; i < sessionMsgCount; i++) {
            int msgIndex = firstMsgIndex + i;
            MessageView msgView = getMessageAt(msgIndex);

            // Grouped messenger messages drop their profile picture, side margins are cleared, and
            // a 3dp gap replaces the 5dp one.
            if (!msgView.isPlayer()) msgView.hideProfilePic();
            LayoutParams layoutParams = (LayoutParams) msgView.getLayoutParams();
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 0;
            layoutParams.bottomMargin = (int) (pxInDp * 3);
            msgView.setLayoutParams(layoutParams);

            if (i == 0)
                msgView.setBubbleType(MessageView.BUBBLE_START);
            else
                msgView.setBubbleType(MessageView.BUBBLE_MIDDLE);
        }
    }

    public void updateSeen() {
        updateSeen(getMessageCount() - 1);
    }

    public void updateSeen(int lastSeenMsgIndex) {
        // A negative index skips the targeted update; the loop below still marks every
        // non-expression message seen.
        if (lastSeenMsgIndex >= 0) {
            MessageView lastSeenMsg = getMessageAt(lastSeenMsgIndex);
            // Leaves the status visible only on the newest message.
            hideSendStats(1);

            if (!lastSeenMsg.isExpression()) {
                lastSeenMsg.setSendStatus(MessageView.SEEN);
            }

            act.scrollDown();
        }

        // Expression messages carry no send status and are skipped.
        for (int i = getMessageCount() - 1; i >= 0; i--) {
            MessageView messageView = getMessageAt(i);

            if (!messageView.isExpression()) {
                messageView.setSendStatus(MessageView.SEEN);
            }
        }
    }

    public void hideSendStats(int consecutiveAllowed) {
        // Starts consecutiveAllowed messages back from the newest and hides statuses going
        // backwards; with 5 messages and 1 allowed it begins at index 3. It stops at the first
        // message already hidden, treating every message before it as hidden too.
        for (int i = getMessageCount() - (1 + consecutiveAllowed); i >= 0; i--) {
            MessageView msgView = getMessageAt(i);
            if (msgView.isSendStatusHidden()) break;
            msgView.hideSendStatus();
        }
    }
}
