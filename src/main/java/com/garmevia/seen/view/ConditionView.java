/*
 * Shows a message's condition as one row: an "if" label followed by a blue box for each item of
 * its if list, then a "then" label with its then list. An "else" label with its else list follows
 * only when that list is non-empty. The condition is looked up by message id and condition index,
 * and a null condition leaves the row empty.
 */
package com.garmevia.seen.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmevia.seen.R;
import com.garmevia.seen.maker.MakerActionManager;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.xml.Condition;

public class ConditionView extends LinearLayout {
    LinearLayout lly;

    Condition condition;

    public ConditionView(Context context, String messageId, int conditionIndex) {
        super(context);

        inflate(context, R.layout.view_condition, this);

        lly = findViewById(R.id.llyCondition);

        plug(MakerActionManager.getCondition(messageId, conditionIndex));
    }

    public void plug(Condition condition) {
        this.condition = condition;

        if (condition == null) return;

        // The stored condition is the result of nullify(), while the boxes below are built from
        // the condition as passed in; getCondition returns the stored one.
        this.condition = this.condition.nullify();

        // Views are appended to the row; plug does not remove earlier ones.
        lly.addView(makeText(R.string.cond_if));
        for (String s : condition.ifList())
            lly.addView(makeBlueBox(s));

        lly.addView(makeText(R.string.cond_then));
        for (String s : condition.thenList())
            lly.addView(makeBlueBox(s));

        // The else label is left out when the else list is null or empty.
        if (condition.elseList() != null && !condition.elseList().isEmpty()) {
            lly.addView(makeText(R.string.cond_else));
            for (String s : condition.elseList())
                lly.addView(makeBlueBox(s));
        }
    }

    public Condition getCondition() {
        return condition;
    }

    public TextView makeText(int resource) {
        return makeText(getContext().getString(resource));
    }

    public TextView makeText(String text) {
        TextView txv = new TextView(getContext());
        // Labels are single-line, ellipsized at the end and vertically centered, with a left
        // margin of Utils.toPxInt(5).
        int m = Utils.toPxInt(5);

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.leftMargin = m;
        txv.setMaxLines(1);
        txv.setEllipsize(TextUtils.TruncateAt.END);
        txv.setText(text);
        txv.setLayoutParams(lp);
        txv.setGravity(Gravity.CENTER);

        return txv;
    }

    public TextView makeBlueBox(String text) {
        TextView txv = makeText(text);

        int m = Utils.toPxInt(5);

        txv.setPadding(m, m, m, m);
        txv.setBackgroundResource(R.drawable.rect_blue);
        txv.setTextColor(0xFFFFFFFF);
        // The raw item text set by makeText is replaced by MakerActionManager.format's version,
        // shown in white on a blue rectangle with equal padding on all sides.
        txv.setText(MakerActionManager.format(getContext(), text));

        return txv;
    }
}
