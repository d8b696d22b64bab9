/*
 * Writes a fixed command without any user interface: show() skips build() and goes straight to
 * apply(), so dialog stays null and nothing is dismissed.
 */
package com.garmevia.seen.maker.dialog;

import com.garmevia.seen.maker.MakerActionActivity;

public class GhostStatementDialog extends ActionDialog
{
    private String command;

    public GhostStatementDialog(MakerActionActivity activity, int iteIndex, int index, String command)
    {
        super(activity, iteIndex, index);
        this.command = command;
    }

    @Override
    public void show()
    {
        apply(command);
    }
}
