/*
 * One command row in the maker's new-statement list. load shows the command in upper case with its
 * help text, and a tap builds that command's ActionDialog for the activity. The spinner toggles
 * the row open or closed: it tells the activity first, then animates the help text, the outline's
 * top margin, and the spinner's rotation and tint. expand and collapse mirror each other, and each
 * sets expanded when it starts, not when its animations end.
 */
package com.garmevia.seen.view;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmevia.seen.R;
import com.garmevia.seen.maker.MakerActionActivity;
import com.garmevia.seen.maker.MakerActionManager;
import com.garmevia.seen.maker.dialog.ActionDialog;
import com.garmevia.seen.util.Utils;

public class StatementView extends RelativeLayout {
    private boolean expanded;
    /**
     * iteIndex is passed to MakerActionManager and decides whether the final-command note is
     * added. llyPosition is reported to the activity on expand.
     */
    private int iteIndex, llyPosition;
    private String command;

    private MakerActionActivity act;
    private TextView txtHead, txtFoot;
    private ImageView spinner;
    private View outline;

    public StatementView(MakerActionActivity act, int iteIndex, int llyPosition, String command) {
        super(act);

        this.act = act;
        this.iteIndex = iteIndex;
        this.llyPosition = llyPosition;
        init();
        load(command);
    }

    private void init() {
        inflate(getContext(), R.layout.view_statement, this);
        txtHead = findViewById(R.id.txtStatementHead);
        txtFoot = findViewById(R.id.txtStatementExpand);
        spinner = findViewById(R.id.imgStatementSpinner);
        outline = findViewById(R.id.outlineStatement);
        spinner.setColorFilter(getResources().getColor(R.color.app_gray));

        // The activity hook runs before the animation starts, and expand passes this row's
        // llyPosition.
        spinner.setOnClickListener(v -> {
            if (expanded) {
                act.onNewStatementCollapse();
                collapse();
            } else {
                act.onNewStatementExpand(llyPosition);
                expand();
            }
        });
    }

    public void load(String command) {
        this.command = command;
        // The upper-case form is used for the header, the resource lookup and the dialog, so
        // "wait" and "WAIT" behave alike.
        String commandUC = command.toUpperCase();
        int foot;

        try {
            // The help text is found by reflection on R.string: command "abc" reads field
            // ABC__info. A command with no such field gets error_no_info.
            foot = R.string.class.getField(commandUC + "__info").getInt(null);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            foot = R.string.error_no_info;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            foot = R.string.error_no_info;
        }

        txtHead.setText(commandUC);
        txtFoot.setText(foot);

        // For iteIndex 1 or 2, a command that MakerActionManager.isThenFinal accepts gets
        // final_command_info placed first. A blank line separates the two, and the note is
        // coloured black over exactly its own length.
        if ((iteIndex == 1 || iteIndex == 2)
                && MakerActionManager.isThenFinal(commandUC)) {
            String footText = txtFoot.getText().toString();
            String info = act.getString(R.string.final_command_info);
            String wholeText = info + "\n\n" + footText;
            Spannable text = new SpannableString(wholeText);
            text.setSpan(new ForegroundColorSpan(Color.BLACK), 0, info.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtFoot.setText(text, TextView.BufferType.SPANNABLE);
        }

        // The new-statement dialog is closed before the action dialog is shown. This listener is
        // replaced on every load.
        setOnClickListener(v -> {
            ActionDialog ad = MakerActionManager.buildDialog(act, iteIndex, commandUC);
            act.closeNewStatementDialog();
            act.showActionDialog(ad);
        });
    }

    public void expand() {
        // The outline's top margin grows from 0 to dp10 px, e.g. 10 px halfway through if dp10 is
        // 20.
        final float dp10 = Utils.toPxInt(10f);

        Animation expOut = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) outline.getLayoutParams();
                lp.topMargin = (int) (dp10 * interpolatedTime);
                outline.setLayoutParams(lp);
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        expOut.setDuration(250);

        final int color1 = getResources().getColor(R.color.chat_player);
        final int color0 = getResources().getColor(R.color.app_gray);

        // The spinner turns from 0 to 180 degrees while StoryPickerView.getGradient blends its
        // tint from app_gray to chat_player.
        Animation spin = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                spinner.setRotation((int) (180 * interpolatedTime));
                spinner.setColorFilter(StoryPickerView.getGradient(color0, color1, interpolatedTime));
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        spin.setDuration(250);

        // All three animations last 250 ms and start together.
        Utils.expand(txtFoot, 250);
        outline.startAnimation(expOut);
        spinner.startAnimation(spin);
        expanded = true;
    }

    public void collapse() {
        final int dp10 = Utils.toPxInt(10f);

        Animation expOut = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) outline.getLayoutParams();
                // The margin shrinks from dp10 back to 0, undoing expand.
                lp.topMargin = dp10 - (int) (dp10 * interpolatedTime);
                outline.setLayoutParams(lp);
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        expOut.setDuration(250);

        final int color1 = getResources().getColor(R.color.chat_player);
        final int color0 = getResources().getColor(R.color.app_gray);

        Animation spin = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Rotation goes on from 180 to 360 instead of turning back, so it ends where 0
                // degrees would, while the tint returns to app_gray.
                spinner.setRotation(180 + (int) (180 * interpolatedTime));
                spinner.setColorFilter(StoryPickerView.getGradient(color1, color0, interpolatedTime));
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        spin.setDuration(250);

        Utils.collapse(txtFoot, 250);
        outline.startAnimation(expOut);
        spinner.startAnimation(spin);
        expanded = false;
    }
}
