/*
 * Captures a chapter, three strings and a message when built, so that running it later hands
 * exactly those values to continueProcessMessage on that chapter.
 */
package com.garmevia.seen.xml;

public final class ChapterMessageRunnable implements Runnable
{
    public final Chapter chapter;
    public final String first, second, third;
    public final MsgrMessage message;

    public ChapterMessageRunnable(Chapter chapter, String first, String second, String third, MsgrMessage message)
    {
        this.chapter = chapter;
        this.first = first;
        this.second = second;
        this.third = third;
        this.message = message;
    }

    @Override
    public final void run() { chapter.continueProcessMessage(first, second, third, message); }
}
