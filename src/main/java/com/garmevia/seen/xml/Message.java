/*
 * Maps one XML message element: its id and type attributes, an optional photo, a mixed list of
 * incoming and player messages, and attached conditions. The list getters create empty lists
 * lazily, so they never return null.
 */
package com.garmevia.seen.xml;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

@Root
public class Message {
    public static final int MSGR = 0;
    public static final int PLAYER = 1;

    @Attribute(name = "no")
    public String id; // Full id, with the index after ':'

    @Attribute(name = "type")
    public String rawType; // msgr or player

    @Attribute(required = false)
    public String photo;

    /**
     * The union puts <msg> elements in as MsgrMessage and <reply> elements as PlayerMessage, all
     * in one list.
     */
    @ElementListUnion({
            @ElementList(entry = "msg", type = MsgrMessage.class, inline = true, required = false),
            @ElementList(entry = "reply", type = PlayerMessage.class, inline = true, required = false)
    })
    private List<CoreMessage> coreMsgList;

    @ElementList(entry = "condition", required = false, inline = true)
    private List<Condition> conditionList;

    public Message() {}

    /**
     * Starts a message built in code with empty lists, since no XML fills them.
     */
    public Message(String id, boolean player) {
        this.id = id;
        rawType = player ? "player" : "msgr";

        conditionList = new ArrayList<>();
        setCoreMessages(new ArrayList<>());
    }

    /**
     * Example: id "3:12" passes "12" to Story.parseIndex. An id without ':' throws
     * ArrayIndexOutOfBoundsException.
     */
    public int getIndex() {
        return Story.parseIndex(id.split(":")[1]);
    }

    /**
     * Any rawType other than exactly "player" counts as MSGR. A null rawType throws.
     */
    public int getType() {
        return rawType.equals("player") ? PLAYER : MSGR;
    }

    public boolean isPlayer() {
        return getType() == PLAYER;
    }

    public List<CoreMessage> getCoreMessages() {
        if (coreMsgList == null) coreMsgList = new ArrayList<>();
        return coreMsgList;
    }

    public void setCoreMessages(List<CoreMessage> coreMsgs) {
        coreMsgList = coreMsgs;
    }

    public List<Condition> getActions() {
        if (conditionList == null)
            conditionList = new ArrayList<>();

        return conditionList;
    }
}
