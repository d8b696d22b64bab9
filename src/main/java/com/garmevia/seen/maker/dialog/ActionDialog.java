/*
 * Base class for the maker's statement dialogs. show() calls build(), which prefills through
 * init() when an existing statement is being edited; a non-null result from build() is shown as a
 * snackbar, otherwise the built dialog is shown. Confirming a dialog calls apply(), which writes
 * the statement into the current condition at (iteIndex, index) and passes the condition back to
 * the activity.
 */
package com.garmevia.seen.maker.dialog;

import android.app.Dialog;

import com.garmevia.seen.maker.MakerActionActivity;
import com.garmevia.seen.maker.MakerActionManager;
import com.garmevia.seen.xml.Condition;

public class ActionDialog
{
    protected MakerActionActivity act;
    /**
     * iteIndex picks the section of the condition, where 0 is the IF part, and index is the
     * statement's position in it; a negative index means a new statement.
     */
    protected int iteIndex, index;
    protected Dialog dialog;

    protected ActionDialog(MakerActionActivity act, int iteIndex, int index)
    {
        this.act = act;
        this.iteIndex = iteIndex;
        this.index = index;
    }

    protected void init(String prefill) { }

    protected String build()
    {
        // A new statement has nothing to prefill, so init() is skipped and the subclass keeps its
        // field defaults.
        if (index >= 0)
            init(MakerActionManager.getStatement(getCondition(), iteIndex, index));

        return null;
    }

    public void show()
    {
        String error = build();

        if (error != null)
            act.popSnack(error);
        else
        {
            // A subclass must have assigned dialog in build() whenever it returns null.
            dialog.show();
            dialog.setOnDismissListener(d -> act.showActionDialog(null));
        }
    }

    protected void apply(String statement)
    {
        Condition condition = getCondition();
        // An edited IF statement keeps its inversion mark.
        if (iteIndex == 0 && index >= 0 && !statement.startsWith("!") && MakerActionManager.getStatement(condition, 0, index).startsWith("!"))
            statement = "!" + statement;
        MakerActionManager.setStatement(condition, iteIndex, index, statement);

        act.setCondition(condition);

        // dialog can be null, as for a statement applied straight from show() without building a
        // dialog.
        if (dialog != null)
            dialog.dismiss();
    }

    public Condition getCondition()
    {
        return MakerActionManager.getCondition(act.chapterIndex, act.messageIndex, act.index);
    }
}
