/*
 * Reuses IfReadDialog's message list for the IF message-skipped statement, but a click on a
 * message applies the statement right away instead of opening the message to pick a core message.
 */
package com.garmevia.seen.maker.dialog;

import com.garmevia.seen.maker.MakerActionActivity;
import com.garmevia.seen.maker.MakerActionManager;
import com.garmevia.seen.xml.Condition;

public class IfMessageSkippedDialog extends IfReadDialog
{
    public IfMessageSkippedDialog(MakerActionActivity act, int index)
    {
        super(act, index);
    }

    /**
     * The selected message is only highlighted, since a click on it here applies the statement.
     */
    @Override
    protected void switchChapter(int chapterIndex, int selectedIndex)
    {
        switchChapter(chapterIndex, selectedIndex, false);
    }

    @Override
    public void onMessageClick(int chapterIndex, int messageIndex)
    {
        // Ids are 1-based "chapter.message": chapter index 0 and message index 4 give "1.5".
        String id = (chapterIndex + 1) + "." + (messageIndex + 1);
        String segment;

        // When editing, the stored keyword is kept as it stands, '!' included; a new statement
        // uses MSG_SKIPPED.
        if (this.index >= 0)
        {
            Condition co = getCondition();
            segment = MakerActionManager.getStatement(co, 0, this.index).split(",")[0];
        }
        else segment = "MSG_SKIPPED";

        apply(MakerActionManager.join(segment, id));
    }
}
