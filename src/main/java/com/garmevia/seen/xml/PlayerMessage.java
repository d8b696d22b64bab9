/*
 * Maps a player reply: a short preview returned by getContent, and full content that can be
 * revealed a prefix at a time. processMessage computes the visible text for a given unit count and
 * stores it in tempStr. consumeTempString hands that text out once. Calls must therefore come in
 * that order. Optional typos are formatted against the story and replayed in sequence.
 * SendDuration carries the timing values and an optional end action.
 */
package com.garmevia.seen.xml;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class PlayerMessage implements CoreMessage {
    @Attribute public int no;
    @Element public String preview;
    @Element public String content;

    @Element(required = false) public String photo;
    @Element(required = false) public boolean linkify;

    @ElementList(entry = "typo", inline = true, required = false) public List<Typo> typos;
    @Element(name = "send_duration", required = false) public SendDuration sendDur;

    /**
     * Holds the text from the last processMessage call until consumeTempString clears it. A second
     * consume returns null.
     */
    private String tempStr;

    public PlayerMessage() {}

    public PlayerMessage(int no) {
        this.no = no;
        typos = new ArrayList<>();
        sendDur = new SendDuration(1000);
    }

    public int getIndex() {
        return no;
    }

    @Override
    public void setIndex(int no) {
        this.no = no;
    }

    public String getContent() {
        return preview;
    }

    public String getFullContent() {
        return getFullContent(null);
    }

    /**
     * Integer.MAX_VALUE as the unit count makes the whole text come out. A null story skips
     * story.replace when there are no typos.
     */
    public String getFullContent(Story story) {
        processMessage(story, Integer.MAX_VALUE);
        return consumeTempString();
    }

    public boolean processMessage(Story story, TextView tv, int unit) {
        boolean finished = processMessage(story, unit);
        tv.setText(consumeTempString());
        return finished;
    }

    public boolean processMessage(Story story, int unit) {
        boolean finished;
        String cont = content;
        String temp;

        // Example without typos: content "Hello" with unit 3 gives "Hel" and returns false. Unit 9
        // is clamped to 5, giving "Hello" and true.
        if (typos == null || typos.isEmpty()) {
            if (story != null) {
                cont = story.replace(content);
            }

            if (unit > cont.length()) unit = cont.length();
            temp = cont.substring(0, unit);
            finished = unit >= cont.length();
        } else {
            finished = false;
            List<Typo> list = new ArrayList<>();
            // The raw content is wrapped as the first Typo at 0 and formatted like the rest. The
            // list order is therefore the base text, then the typos in XML order.
            Typo baseTypo = new Typo(cont, 0);
            baseTypo.format(story);
            list.add(baseTypo);

            for (Typo typo : typos) {
                typo.format(story);
                list.add(typo);
            }

            int index = 0;
            int typoIndex = 0;

            temp = "";

            Typo typo = list.get(0);

            // Each Typo receives the unit count minus the type indexes used by the typos already
            // done. A typo that is not yet done ends the walk with finished false. Finishing the
            // last typo sets finished true.
            for(int i = 0; i < unit; i++) {
                String s = typo.get(unit - index);

                if (s == null) {
                    // Drop what this typo typed past its bound
                    try {
                        // If overBound is longer than the text so far, substring throws and the
                        // text resets to empty.
                        temp = temp.substring(0, temp.length() - typo.overBound);
                    } catch (IndexOutOfBoundsException e) {
                        temp = "";
                    }

                    s = "";
                }

                if (!typo.isDone) {
                    temp = temp + s;
                    break;
                } else {
                    typoIndex++;
                    index += typo.maxTypeIndex();
                    temp = temp + s;
                    if (typoIndex >= list.size()) {
                        finished = true;
                        break;
                    } else {
                        typo = list.get(typoIndex);
                    }
                }
            }
        }

        tempStr = temp;
        return finished;
    }

    public String consumeTempString() {
        String temp = tempStr;
        tempStr = null;
        return temp;
    }

    @Override
    public int getEndGameDelay() {
        // Returns the reply value only when sendDur exists and its end is "game". Otherwise it
        // returns -1. The chapter getter below follows the same pattern for "chapter".
        return sendDur != null ? (sendDur.endAction != null ? (sendDur.endAction.equals("game") ? sendDur.reply : -1) : -1) : -1;
    }

    @Override
    public int getEndChapterDelay() {
        return sendDur != null ? (sendDur.endAction != null ? (sendDur.endAction.equals("chapter") ? sendDur.reply : -1) : -1) : -1;
    }

    public String getPhotoFile() {
        return photo;
    }

    public boolean linkify() {
        return linkify;
    }

    public int getType() {
        return Message.PLAYER;
    }

    public boolean isPlayer() {
        return true;
    }

    public static class SendDuration {
        @Element(required = false) public int sent;
        @Element(required = false) public int delivered;
        @Element(required = false) public int seen;
        @Element(required = false) public int reply;

        @Element(name = "end", required = false) public String endAction;

        public SendDuration() {}

        /**
         * Uses one value for all four timings.
         */
        public SendDuration(int unifiedDelay) {
            sent = unifiedDelay;
            delivered = unifiedDelay;
            seen = unifiedDelay;
            reply = unifiedDelay;
        }

        /**
         * Changes this object in place. Every timing of zero or less becomes 1000. Example: sent
         * 0, reply 250 become sent 1000, reply 250.
         */
        public SendDuration clean() {
            if (sent <= 0) sent = 1000;
            if (delivered <= 0) delivered = 1000;
            if (seen <= 0) seen = 1000;
            if (reply <= 0) reply = 1000;
            return this;
        }
    }
}
