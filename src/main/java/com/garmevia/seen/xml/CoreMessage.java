/*
 * Shared view over the two message kinds, letting callers read index, text, delays, photo and
 * flags uniformly.
 */
package com.garmevia.seen.xml;

public interface CoreMessage {
    int getIndex();
    void setIndex(int no);
    String getContent();
    int getEndGameDelay();
    int getEndChapterDelay();
    String getPhotoFile();
    boolean linkify();
    int getType();
    boolean isPlayer();
}
