/*
 * Lets the user pick a target chapter for a "SKIPTO_CH" action from the story's chapter list, each
 * shown as a ChapterView with its overflow hidden. Tapping a chapter applies its 1-based number.
 * The class does not override init, so the current target is not marked, and the dialog has no
 * buttons.
 */
package com.garmevia.seen.maker.dialog;

import android.widget.LinearLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.MakerActionActivity;
import com.garmevia.seen.maker.MakerActionManager;
import com.garmevia.seen.maker.MakerStoryActivity;
import com.garmevia.seen.view.ChapterView;
import com.garmevia.seen.xml.Chapter;

import java.util.List;

public class ThenSkiptoChapterDialog extends ActionDialog {
    public ThenSkiptoChapterDialog(MakerActionActivity act, int iteIndex, int index) {
        super(act, iteIndex, index);
    }

    protected void onChoose(int chapterIndex) {
        // The 0-based list index is shifted to 1-based, so the first chapter gives "SKIPTO_CH,1".
        apply(MakerActionManager.join("SKIPTO_CH", String.valueOf(chapterIndex + 1)));
    }

    @Override
    public String build() {
        super.build();

        List<Chapter> chs = MakerStoryActivity.story().chapterList;


        // When the story has no chapters, the error string is returned instead of a dialog.
        if (chs == null || chs.isEmpty())
            return act.getString(R.string.error_no_ch);

        LinearLayout list = new LinearLayout(act);
        list.setOrientation(LinearLayout.VERTICAL);

        // One params object, filling the width, is shared by every row.
        LinearLayout.LayoutParams chapterViewParams
                = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        for (int i = 0; i < chs.size(); i++) {
            final int index = i;
            // The count comes from chapterList while each chapter is fetched through
            // getChapter(i), so both must index the same list.
            Chapter ch = MakerStoryActivity.getChapter(i);

            ChapterView chapterView = new ChapterView(act, ch);
            chapterView.setOnClickListener(v -> onChoose(index));
            chapterView.hideOverflow();

            list.addView(chapterView, chapterViewParams);
        }

        dialog = new MaterialDialog.Builder(act)
                .title(R.string.choose_chapter)
                .customView(list, true)
                .autoDismiss(false)
                .build();

        return null;
    }
}
