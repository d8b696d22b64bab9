/*
 * Edits one Condition, with its if, then and else statement lists, attached to a message chosen by
 * chapter and message number. onResume calls load when nothing is shown yet. load works out the
 * indices, fetches the message's actions from MakerStoryActivity, and plug draws each statement as
 * a tappable box. Statements are added through a grouped picker dialog and written back with
 * setCondition. finish refuses to close while the if or then list is empty.
 */
package com.garmevia.seen.maker;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.appodeal.ads.Appodeal;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.dialog.ActionDialog;
import com.garmevia.seen.maker.dialog.ActionPhotoDialog;
import com.garmevia.seen.maker.dialog.ActionSoundDialog;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.view.MakerPhotoView;
import com.garmevia.seen.view.MakerSoundView;
import com.garmevia.seen.view.SnackView;
import com.garmevia.seen.view.StatementView;
import com.garmevia.seen.xml.Condition;

import java.util.ArrayList;
import java.util.List;

public class MakerActionActivity extends MakerActivity {
    /**
     * One key serves as both the intent extra and the saved-state key for the condition's
     * position.
     */
    public static final String ACTION_INDEX = "cond_index";
    public static final int ADD_REQ_CODE = 1374712;

    TextView txtIf, txtThen, noneIf, noneThen, noneElse;
    LinearLayout llyIf, llyThen, llyElse, llyNs;
    ImageView imgIf, imgThen, imgElse;
    SnackView snack;
    public int chapterIndex, messageIndex;
    /**
     * -1 means no position chosen yet, so load takes it from the intent.
     */
    public int index = -1;
    /**
     * Stays true until a condition is shown or saved. It decides whether setCondition must assign
     * a new slot and whether finish may close without checks.
     */
    boolean newCond = true;
    private Condition condition;
    Dialog nsDialog;
    /**
     * Child position in llyNs of the one expanded StatementView, or -1 when none is open.
     */
    int curExpanded = -1;
    ActionDialog actionDialog;

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maker_action);

        txtIf = findViewById(R.id.txtMaIf);
        txtThen = findViewById(R.id.txtMaThen);
        llyIf = findViewById(R.id.llyMaIf);
        llyThen = findViewById(R.id.llyMaThen);
        llyElse = findViewById(R.id.llyMaElse);
        imgIf = findViewById(R.id.imgMaIfAdd);
        imgThen = findViewById(R.id.imgMaThenAdd);
        imgElse = findViewById(R.id.imgMaElseAdd);
        noneIf = findViewById(R.id.txtMaIfNone);
        noneThen = findViewById(R.id.txtMaThenNone);
        noneElse = findViewById(R.id.txtMaElseNone);
        snack = findViewById(R.id.snackView);

        imgIf.setOnClickListener(this::addIf);
        imgThen.setOnClickListener(this::addThen);
        imgElse.setOnClickListener(this::addElse);

        if (Utils.isAppodealLoaded(Appodeal.BANNER))
            Appodeal.show(this, Appodeal.BANNER_VIEW);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only an existing condition is saved. A new one restores the defaults -1 and true, so
        // load works out its slot again from the intent.
        if (!newCond) {
            outState.putInt(ACTION_INDEX, index);
            outState.putBoolean("NEW_COND", newCond);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        index = savedInstanceState.getInt(ACTION_INDEX, -1);
        newCond = savedInstanceState.getBoolean("NEW_COND", true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs load only while nothing is shown, so coming back from a child screen keeps the
        // current boxes instead of reloading them.
        if (condition == null)
            load();

        // Finishes any activity still open that was started for result with ADD_REQ_CODE.
        finishActivity(ADD_REQ_CODE);

        Appodeal.onResume(this, Appodeal.BANNER);
    }

    @SuppressWarnings({"ConstantConditions"})
    public void load() {
        final Intent intent = getIntent();

        String cmid = intent.getStringExtra("cmid");
        // "cmid" must hold two 1-based numbers joined by a dot. For example, "2.5" gives
        // chapterIndex 1 and messageIndex 4. Without a dot, dotIndex is -1 and substring throws.
        int dotIndex = cmid.indexOf(".");
        chapterIndex = Integer.valueOf(cmid.substring(0, dotIndex)) - 1;
        messageIndex = Integer.valueOf(cmid.substring(dotIndex + 1)) - 1;

        // A restored index takes priority. The intent is read only when none was restored.
        if (index == -1)
            index = intent.getIntExtra(ACTION_INDEX, -1);

        toolbar.setSubtitle(getString(R.string.mcp_foot, chapterIndex + 1, messageIndex + 1));
        List<Condition> conditions = MakerStoryActivity.getMessage(chapterIndex, messageIndex).getActions();

        if (index >= 0) {
            toolbar.setTitle(getString(R.string.ma_head, index + 1));
            Condition existingCondition;
            try {
                existingCondition = conditions.get(index);
            } catch (IndexOutOfBoundsException e) {
                index = conditions.size();
                toolbar.setTitle(getString(R.string.ma_head, index + 1));
                return;
            }
            plug(existingCondition);
        } else {
            // A negative index means a new condition, placed after the existing ones.
            index = conditions.size();
            toolbar.setTitle(getString(R.string.ma_head, index + 1));
        }
    }

    public void plug(Condition condition) {
        this.condition = condition.nullify();
        newCond = false;
        List<List<?>> list = new ArrayList<>();
        list.add(condition.ifList());
        list.add(condition.thenList());
        list.add(condition.elseList());
        // The first half holds the "none" labels and the second half the matching layouts, so list
        // i pairs views[i] with views[i + 3].
        View[] views = {noneIf, noneThen, noneElse, llyIf, llyThen, llyElse};
        for (int i = 0; i < list.size(); i++) {
            List<?> item = list.get(i);
            LinearLayout listView = ((LinearLayout) views[i + views.length / 2]);
            View noneView = views[i];

            // Child 0 of each layout is kept, and only statement boxes after it are removed, so
            // re-plugging never duplicates boxes.
            if (listView.getChildCount() > 1)
                listView.removeViews(1, listView.getChildCount() - 1);

            if (item.isEmpty()) noneView.setVisibility(View.VISIBLE);
            else {
                noneView.setVisibility(View.GONE);
                for (int j = 0; j < item.size(); j++) {
                    // Only boxes in the if list (i == 0) get the remove-or-invert menu.
                    TextView tv = getFormattedBlueBox(i, j, i == 0);
                    listView.addView(tv);
                }
            }
        }
    }

    /**
     * Here listType is the list number (0 if, 1 then, 2 else). statementIndex is the
     * statement's position within that list.
     */
    public TextView getFormattedBlueBox(final int listType, final int statementIndex, boolean ifInv) {
        int dp10 = Utils.toPxInt(10);
        final String textString = MakerActionManager.getStatement(condition, listType, statementIndex);
        LinearLayout.LayoutParams tvlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvlp.setMargins(dp10 / 2, dp10, 0, 0);

        TextView textView = new TextView(this);
        textView.setBackgroundResource(R.drawable.selector_action);
        textView.setText(MakerActionManager.format(this, textString));
        textView.setTypeface(null, Typeface.BOLD);
        textView.setPadding(dp10, dp10, dp10, dp10);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(15);
        textView.setLayoutParams(tvlp);
        // Tapping opens the editor built by MakerActionManager. showActionDialog skips it when
        // buildDialog returns null.
        textView.setOnClickListener(view -> showActionDialog(MakerActionManager.buildDialog(this, listType, statementIndex)));

        // The confirm dialog is built for every box but is only shown on long press for then and
        // else boxes.
        final Dialog dialog = new MaterialDialog.Builder(this)
                .title("Remove Statement")
                .content("Are you sure you want to remove this statement?")
                .positiveText(R.string.yes)
                .negativeText(R.string.no)
                .onPositive((dialog1, which) -> {
                    MakerActionManager.removeStatement(condition, listType, statementIndex);
                    // After removal, load redraws everything from the message's stored actions.
                    load();
                }).build();
        if (ifInv)
            textView.setOnLongClickListener(view -> {
                new MaterialDialog.Builder(MakerActionActivity.this).title("Edit Statement").items("Remove", "Invert result").itemsCallback(
                        (dialog12, view1, which, text) -> {
                            // Item 1 is "Invert result". Any other pick, which is item 0 "Remove",
                            // removes the statement.
                            if (which == 1)
                                MakerActionManager.invertResult(this, statementIndex);
                            else MakerActionManager.removeStatement(condition, listType, statementIndex);
                            load();
                        }).show();
                return true;
            });
        else textView.setOnLongClickListener(view -> {
            dialog.show();
            return true;
        });
        return textView;
    }

    /**
     * Takes a View so it can be bound as a click handler, and delegates to the normal back
     * handling.
     */
    public void onBackPressed(View view) {
        super.onBackPressed();
    }

    public void addIf(View view) {
        addStatement(0);
    }

    public void addThen(View view) {
        // A then or else list whose last statement is a finalizer accepts no more statements.
        if (isFinalCommand(true))
            snack.pop("Last statement is a Finalizer");
        else
            addStatement(1);
    }

    public void addElse(View view) {
        if (isFinalCommand(false))
            snack.pop("Last statement is a Finalizer");
        else
            addStatement(2);
    }

    @SuppressWarnings("ConstantConditions")
    private void addStatement(int listType) {
        // The picker layout is reused between openings and cleared first. This keeps StatementView
        // positions, taken from getChildCount, in line with what getChildAt finds later.
        if (llyNs != null) {
            llyNs.removeAllViews();
            curExpanded = -1;
        } else {
            llyNs = new LinearLayout(this);
            llyNs.setOrientation(LinearLayout.VERTICAL);
        }

        // The if list has its own command set, while then and else share THEN_COMMANDS.
        String[] statements = listType == 0 ? MakerActionManager.IF_COMMANDS : MakerActionManager.THEN_COMMANDS;

        // Each category entry is "name,count"
        String[] categoriesRaw = listType == 0 ? MakerActionManager.IF_CATEGORIES : MakerActionManager.THEN_CATEGORIES;
        String[] categories = new String[categoriesRaw.length];
        int[] lengths = new int[categories.length];
        for (int j = 0; j < categories.length; j++) {
            // For example, "Name,3" gives the header "NAME" and a group length of 3.
            String[] parts = categoriesRaw[j].split(",");
            categories[j] = parts[0].toUpperCase();
            lengths[j] = Integer.parseInt(parts[1]);
        }

        int dp10 = Utils.toPxInt(10);
        int groupL = -1;
        // A header starts each group; when a group is full, j is rewound so the next header is added first
        for (int j = 0, g = 0; j < statements.length; j++) {
            if (groupL == -1) {
                TextView header = new TextView(this);
                header.setText(categories[g]);
                header.setTypeface(Typeface.DEFAULT_BOLD);
                header.setPadding(dp10, dp10, dp10, 0);
                header.setTextColor(getResources().getColor(R.color.bottom0));
                llyNs.addView(header);
                groupL = 0;
            }
            if (groupL >= 0) {
                if (groupL == lengths[g]) {
                    groupL = -1;
                    g++;
                    j--;
                } else {
                    String statement = statements[j];
                    // The id passed is the view's child position, headers included, which is what
                    // onNewStatementExpand uses to find it.
                    StatementView sv = new StatementView(this, listType, llyNs.getChildCount(), statement);
                    groupL++;
                    llyNs.addView(sv);
                }
            }
        }
        nsDialog = new MaterialDialog.Builder(this).title("Choose Statement").customView(llyNs, true).show();
    }

    public boolean isFinalCommand(boolean isThen) {
        LinearLayout list = isThen ? llyThen : llyElse;
        int childCount = list.getChildCount();
        if (childCount > 0) {
            // Only the first word of the last box's text is checked. One leading non-letter is
            // dropped, so "#word rest" is tested as "word".
            String statement = ((TextView) list.getChildAt(childCount - 1)).getText().toString();
            int spaceIndex = statement.indexOf(' ');
            if (spaceIndex > 0)
                statement = statement.substring(0, spaceIndex);
            return MakerActionManager.isThenFinal(Character.isLetter(statement.charAt(0)) ? statement : statement.substring(1));
        }
        // An empty layout has no last statement, so nothing blocks adding.
        return false;
    }

    public Condition getCondition() {
        return condition;
    }

    public void setCondition(Condition condition) {
        if (newCond) {
            // The first save of a new condition gets its slot from getLastIndex. Later saves
            // overwrite that same slot.
            index = MakerActionManager.getLastIndex(this);
            newCond = false;
        }

        MakerActionManager.setCondition(chapterIndex, messageIndex, index, condition);
        plug(condition);
    }

    public void onNewStatementExpand(int id) {
        // Collapses the previously expanded entry so only one stays open.
        if (curExpanded >= 0) {
            StatementView sv = (StatementView) llyNs.getChildAt(curExpanded);
            if (sv != null)
                sv.collapse();
        }
        curExpanded = id;
    }

    public void onNewStatementCollapse() {
        curExpanded = -1;
    }

    public void closeNewStatementDialog() {
        if (nsDialog != null)
            nsDialog.dismiss();
    }

    public void showActionDialog(ActionDialog actionDialog) {
        // Kept so onActivityResult can hand a picked file back to the open dialog.
        this.actionDialog = actionDialog;
        if (actionDialog != null)
            actionDialog.show();
    }

    @SuppressWarnings("ResourceAsColor")
    @Override
    public void finish() {
        // Nothing loaded and nothing saved, so the screen closes without checks.
        if (condition == null && newCond) {
            Appodeal.hide(this, Appodeal.BANNER);
            super.finish();
            return;
        }

        boolean error = false;
        // Grey resets labels that an earlier failed attempt turned red.
        int grey = Color.parseColor("#848484");
        // If and then are required. Else may be empty.
        if (condition.ifList() == null || condition.ifList().isEmpty()) {
            txtIf.setTextColor(Color.RED);
            error = true;
        } else txtIf.setTextColor(grey);

        if (condition.thenList() == null || condition.thenList().isEmpty()) {
            txtThen.setTextColor(Color.RED);
            error = true;
        } else txtThen.setTextColor(grey);

        // On error the activity stays open and only the warning shows.
        if (error)
            snack.pop(getString(R.string.mandatory_field_warning));
        else {
            Appodeal.hide(this, Appodeal.BANNER);
            super.finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results without data, or with no editor dialog open, are ignored.
        if (data == null || actionDialog == null)
            return;

        String filename = data.getStringExtra("result_filename");
        // Code 2934 delivers only to a photo dialog and 2935 only to a sound dialog. A mismatched
        // dialog type is ignored.
        if (requestCode == MakerPhotoView.REQ_CODE) {
            if (actionDialog instanceof ActionPhotoDialog) {
                ((ActionPhotoDialog) actionDialog).setPhoto(filename);
            }
        } else if (requestCode == MakerSoundView.REQ_CODE) {
            if (actionDialog instanceof ActionSoundDialog) {
                ((ActionSoundDialog) actionDialog).setSound(filename);
            }
        }
    }

    public void popSnack(String msg) {
        snack.pop(msg);
    }
}
