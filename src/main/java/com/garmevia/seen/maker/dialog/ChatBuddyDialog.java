/*
 * Edits or creates an entry through a ChatBuddyView inside a MaterialDialog, titled as new when
 * key is null and as an edit otherwise. The show() override builds and shows that separate
 * MaterialDialog instead of calling super.show(). Because auto-dismiss is off, Done closes it only
 * after the view validates and saves; the success listener runs before the dismiss.
 */
package com.garmevia.seen.maker.dialog;

import android.app.Activity;
import android.app.Dialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.R;
import com.garmevia.seen.view.ChatBuddyView;

public class ChatBuddyDialog extends Dialog
{
    Runnable successListener = () -> {};
    Activity activity;
    String key;

    public ChatBuddyDialog(Activity activity, String key)
    {
        super(activity);
        this.activity = activity;
        this.key = key;
    }

    public static void show(Activity activity, String key)
    {
        new ChatBuddyDialog(activity, key).show();
    }

    @Override
    public void show()
    {
        final ChatBuddyView view = new ChatBuddyView(activity, key);

        new MaterialDialog.Builder(getContext())
                .title(key == null ? R.string.new_msgr : R.string.edit_msgr)
                .positiveText(R.string.dlgDone)
                .negativeText(R.string.dlgCancel)
                .customView(view, false)
                .onPositive((dialog, which) ->
                {
                    // Invalid input leaves the dialog open, and this code gives no further
                    // feedback.
                    if (view.validate())
                    {
                        // A failed save returns before dismiss, so the dialog stays open and the
                        // listener does not run.
                        boolean success = view.saveChanges();

                        // successListener does nothing unless one was set.
                        if (success)
                            successListener.run();
                        else return;

                        dialog.dismiss();
                    }
                })
                .onNegative((dialog, which) -> dialog.dismiss())
                .autoDismiss(false)
                .show();
    }

    /**
     * Only a listener set before Done is pressed takes effect, since onPositive reads the field at
     * click time.
     */
    public void setOnSuccessListener(Runnable r)
    {
        successListener = r;
    }

}
