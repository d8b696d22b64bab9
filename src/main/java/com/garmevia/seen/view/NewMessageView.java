/*
 * A two-button chooser for MakerChapterActivity. A touch on either text view swaps in a pressed
 * background; lifting the finger restores the normal background, asks the activity for a new
 * message and runs an optional extra runnable. The messenger text passes false to makeNewMessage
 * and the player text passes true. A cancelled touch only restores the background.
 */
package com.garmevia.seen.view;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmevia.seen.R;
import com.garmevia.seen.maker.MakerChapterActivity;

public class NewMessageView extends LinearLayout {
    MakerChapterActivity activity;
    TextView txtMsgr, txtPlayer;
    Runnable rMsgr, rPlayer;

    public NewMessageView(MakerChapterActivity activity) {
        super(activity);
        // Inflating into this view first lets the two findViewById calls below find the text
        // views.
        inflate(activity, R.layout.view_maker_message, this);
        this.activity = activity;

        txtMsgr = findViewById(R.id.txtMakerMessageMsgr);
        txtPlayer = findViewById(R.id.txtMakerMessagePlayer);

        txtMsgr.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int ev = event.getAction();
                switch (ev) {
                    case MotionEvent.ACTION_DOWN:
                        txtMsgr.setBackgroundResource(R.drawable.rcma_single);
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        txtMsgr.setBackgroundResource(R.drawable.rcm_single);
                        if (ev == MotionEvent.ACTION_UP) {
                            activity.makeNewMessage(false);

                            // The runnable is read at touch time, so a listener set after
                            // construction still applies; null means no extra action.
                            if (rMsgr != null)
                                rMsgr.run();
                        }
                        break;
                }
                // Returning true consumes the touch, so the later events of the same gesture,
                // including ACTION_UP, keep arriving here.
                return true;
            }
        });

        txtPlayer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int ev = event.getAction();
                switch (ev) {
                    case MotionEvent.ACTION_DOWN:
                        txtPlayer.setBackgroundResource(R.drawable.rcpa_single);
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        txtPlayer.setBackgroundResource(R.drawable.rcp_single);
                        if (ev == MotionEvent.ACTION_UP) {
                            activity.makeNewMessage(true);

                            if (rPlayer != null)
                                rPlayer.run();
                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Replaces any earlier runnable; passing null clears it.
     */
    public void setOnChoosePlayerListener(Runnable r) {
        rPlayer = r;
    }

    public void setOnChooseMsgrListener(Runnable r) {
        rMsgr = r;
    }
}
