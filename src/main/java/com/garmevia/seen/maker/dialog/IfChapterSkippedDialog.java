/*
 * Chapter picker for the IF chapter-skipped statement: onChoose joins a keyword with the 1-based
 * chapter number, so chapter index 2 is stored as 3.
 */
package com.garmevia.seen.maker.dialog;

import com.garmevia.seen.maker.MakerActionActivity;
import com.garmevia.seen.maker.MakerActionManager;
import com.garmevia.seen.xml.Condition;

public class IfChapterSkippedDialog extends ThenSkiptoChapterDialog
{
    public IfChapterSkippedDialog(MakerActionActivity act, int index)
    {
        super(act, 0, index);
    }

    @Override
    protected void onChoose(int chapterIndex)
    {
        String chapterSeg;

        // When editing, the stored keyword is reused, so a '!' prefix already in it is carried
        // over as it stands.
        if (this.index >= 0)
        {
            Condition co = getCondition();
            chapterSeg = MakerActionManager.getStatement(co, 0, this.index).split(",")[0];
        }
        else chapterSeg = "CH_SKIPPED";

        apply(MakerActionManager.join(chapterSeg, String.valueOf(chapterIndex + 1)));
    }
}
