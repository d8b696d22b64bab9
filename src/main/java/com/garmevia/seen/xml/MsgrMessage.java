/*
 * Maps an incoming message element: index, text, a required typing indicator, an optional end
 * action with delay, photo and linkify flag. The three delay getters all decode the same
 * end/end_delay pair. Each returns endDelay only when the end action matches its own kind.
 */
package com.garmevia.seen.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementArray;
import org.simpleframework.xml.Root;

@Root
public class MsgrMessage implements CoreMessage {
    @Attribute public int no;
    @Element public String content;

    @Element(name = "typing") public TypeToggler toggler;

    @Element(name = "end", required = false)
    public String endWhat;

    @Element(name = "end_delay", required = false)
    public int endDelay;

    @Element(required = false) public String photo;
    @Element(required = false) public boolean linkify;

    public MsgrMessage() {}

    /**
     * Default built in code: the typing indicator is shown first, with a single toggle value of
     * 1000.
     */
    public MsgrMessage(int no) {
        this.no = no;
        toggler = new TypeToggler(true);
    }

    public int getIndex() {
        return no;
    }

    @Override
    public void setIndex(int no) {
        this.no = no;
    }

    public String getContent() {
        return content;
    }

    /**
     * With no end element this returns 0. With end "delay" it returns endDelay, and with any other
     * end it returns -1. Example: end "game", end_delay 500 gives -1 here and 500 from
     * getEndGameDelay.
     */
    public int getFinalDelay() {
        return endWhat != null ? (endWhat.equals("delay") ? endDelay : -1) : 0;
    }

    /**
     * -1 means no end action is set, or it is not "game". The chapter getter below works the same
     * way.
     */
    public int getEndGameDelay() {
        return endWhat != null ? (endWhat.equals("game") ? endDelay : -1) : -1;
    }

    public int getEndChapterDelay() {
        return endWhat != null ? (endWhat.equals("chapter") ? endDelay : -1) : -1;
    }

    public String getPhotoFile() {
        return photo;
    }

    public boolean linkify() {
        return linkify;
    }

    public int getType() {
        return Message.MSGR;
    }

    public boolean isPlayer() {
        return false;
    }

    /**
     * The show text is interpreted by Story.parseBool. The toggles array holds the integer values
     * from each <toggle> entry.
     */
    @Root(name = "typing")
    public static class TypeToggler {
        @Element private String show;

        @ElementArray(entry = "toggle") public int[] toggles;

        public TypeToggler() {}

        public TypeToggler(boolean showFirst) {
            show = showFirst ? "yes":"no";
            toggles = new int[]{ 1000 };
        }

        public boolean showFirst() {
            return Story.parseBool(show);
        }
    }
}
