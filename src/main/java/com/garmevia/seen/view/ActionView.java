/*
 * Shows one condition of a maker message as a row that can be edited, removed or dragged. load
 * builds a ConditionView for the message id and this row's index. A long click confirms and
 * removes the condition through MakerActionManager, and a click runs onRelease, which opens
 * MakerActionActivity for this condition. The drag handle starts DragLinearLayout's non-public
 * drag detection by reflection and turns off the activity's scroll view until the finger lifts.
 */
package com.garmevia.seen.view;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.view.MotionEventCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jmedeisis.draglinearlayout.DragLinearLayout;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.MakerActionActivity;
import com.garmevia.seen.maker.MakerActionManager;
import com.garmevia.seen.maker.MakerChapterActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ActionView extends LinearLayout {
    MakerView makerView;
    ConditionView conditionView;
    RelativeLayout rlyCondition;
    ImageView dragger;
    /**
     * Position of this condition in the message's list; the listeners read this field when they
     * fire, but the ConditionView keeps the index it was built with until load runs again.
     */
    private int index;
    public Runnable onRelease;

    public ActionView(MakerView makerView, int index) {
        super(makerView.getContext());
        inflate(makerView.getContext(), R.layout.view_action, this);
        this.makerView = makerView;
        this.index = index;

        rlyCondition = findViewById(R.id.rlyActionCondition);
        dragger = findViewById(R.id.actionDragger);

        // The id has the form of two 1-based numbers joined by a dot.
        load(makerView.message.id);
    }

    public void load(String id) {
        conditionView = new ConditionView(getContext(), id, index);
        // Clears the old ConditionView so reloading never stacks two.
        rlyCondition.removeAllViews();
        rlyCondition.addView(conditionView);
        conditionView.setOnLongClickListener(view -> {
            new MaterialDialog.Builder(getContext())
                    .title(R.string.dlg_remove_action_title)
                    .content(R.string.dlg_remove_action_content)
                    .positiveText(R.string.yes)
                    .negativeText(R.string.no)
                    .onPositive((dialog, which) -> {
                        // Both parts become 0-based, e.g. id "3.5" removes with 2 and 4 plus this
                        // row's index.
                        int i = id.indexOf(".");
                        MakerActionManager.removeCondition(
                                Integer.valueOf(id.substring(0, i)) - 1,
                                Integer.valueOf(id.substring(i + 1)) - 1, index);
                        makerView.onRemoveAction(index);
                    }).show();
            return true;
        });
        // Kept as a field so the click listener, or other code, can open the editor the same way.
        onRelease = () -> {
            MakerChapterActivity activity = makerView.activity;
            Intent intent = new Intent(activity, MakerActionActivity.class);
            // The 1-based part after the dot is made 0-based here, the row to refresh on return.
            int messageIndex = Integer.valueOf(id.substring(id.indexOf(".") + 1)) - 1;

            intent.putExtra("cmid", makerView.message.id);
            intent.putExtra("cond_index", index);
            // Set before starting the activity so the chapter screen knows which message row to
            // refresh.
            activity.setRefreshConfig(messageIndex);
            activity.startActivity(intent);
        };
        conditionView.setOnClickListener(view -> {
            if(onRelease != null) {
                onRelease.run();
            }
        });
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void modifyOnDragListener() {
        dragger.setOnTouchListener((v, event) -> {
            MakerChapterActivity activity = makerView.activity;
            switch(MotionEventCompat.getActionMasked(event)) {
                case MotionEvent.ACTION_DOWN:
                    try {
                        // Scrolling is turned off so the parent scroll view does not take over the
                        // vertical drag.
                        activity.scr.setScrollable(false);

                        // startDetectingDrag is not public, so it is looked up and opened by
                        // reflection; if that fails the trace is printed and no drag starts.
                        Method method = DragLinearLayout.class.getDeclaredMethod("startDetectingDrag", View.class);
                        method.setAccessible(true);
                        method.invoke(makerView.llyAction, ActionView.this);
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Restores scrolling whether the gesture ended or was cancelled.
                    activity.scr.setScrollable(true);
                    break;
            }

            // Consumes every touch on the handle.
            return true;
        });
    }

    public void transformForExternalUse() {
        // INVISIBLE keeps the handle's space so the row layout does not shift; clicks still open
        // the editor.
        dragger.setVisibility(INVISIBLE);
        conditionView.setOnLongClickListener(null);
    }
}
