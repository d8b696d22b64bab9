/*
 * Shows one chapter's messages as a draggable list of MakerView rows, and lets the author add
 * messages, open the chapter settings and start a test run. onResume either rebuilds the whole
 * list from the chapter chosen by the INDEX extra, leaving assembly to MakerAssemblyTask, or, when
 * refreshOnly holds a position, refreshes or inserts only that row. Drag swaps are copied into the
 * story data through MakerStoryActivity and MakerActionManager, so the view order and the stored
 * order stay the same. A test run first saves through MakerSaveTask; test() then resets play state
 * and hands the story to MainActivity.
 */
package com.garmevia.seen.maker;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.jmedeisis.draglinearlayout.DragLinearLayout;
import com.garmevia.seen.MainActivity;
import com.garmevia.seen.R;
import com.garmevia.seen.util.MakerAssemblyTask;
import com.garmevia.seen.util.MakerSaveTask;
import com.garmevia.seen.util.Utils;
import com.garmevia.seen.view.MakerView;
import com.garmevia.seen.view.ModularScrollView;
import com.garmevia.seen.view.SnackView;
import com.garmevia.seen.xml.Chapter;
import com.garmevia.seen.xml.Message;
import com.garmevia.seen.xml.Story;

import java.util.Arrays;
import java.util.List;

public class MakerChapterActivity extends MakerActivity
{
    public static final String INDEX = "chindex";
    public static final String SCROLL_AT = "scroll_at";
    public static final String CORE_INDEX = "core_index";
    public static final String CORE_MESSAGE_ID = "cmid";

    Chapter chapter;
    TextView txtOverlay;
    SnackView snack;
    public ModularScrollView scr;
    public DragLinearLayout lly;
    FloatingActionsMenu fam;

    /**
     * A value of -1 means the next onResume rebuilds the whole chapter. A value of 0 or more is
     * the single message position to refresh. onResume always sets it back to -1 when it finishes.
     */
    int refreshOnly = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maker_chapter);


        scr = findViewById(R.id.scrMc);
        lly = findViewById(R.id.llyMc);
        txtOverlay = findViewById(R.id.txtMcOverlay);
        snack = findViewById(R.id.snackView);
        fam = findViewById(R.id.famMc);

        // After the data swap, each dragged view is given the message that now sits at the other
        // position, so each row shows what the model holds at its new place.
        lly.setOnViewSwapListener((firstView, firstPosition, secondView, secondPosition) ->
        {

            //? Swappage of the messages in the XML. First message is at index 0.
            int cInd = chapter.id - 1;
            // chapter.id is 1-based, so cInd is the chapter's position in the story list. For
            // example, dragging in chapter 3 between positions 0 and 2 swaps messages 0 and 2 of
            // chapter index 2, and passes both positions on so the dependency records follow the
            // swap.
            MakerStoryActivity.swapMessage(cInd, firstPosition, secondPosition);
            MakerActionManager.updateDependencies(cInd, firstPosition, cInd, secondPosition);

            ((MakerView) firstView).setMessage(MakerStoryActivity.getMessage(cInd, secondPosition));
            ((MakerView) secondView).setMessage(MakerStoryActivity.getMessage(cInd, firstPosition));
        });

        // A touch down collapses an open action menu. An upward scroll hides the FAB and a
        // downward scroll shows it. The isFabHidden checks stop the same animation from running
        // again.
        scr.setScrollViewCallbacks(new ObservableScrollViewCallbacks() {
            @Override public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) { }
            @Override public void onDownMotionEvent() { if(fam.isExpanded()) fam.collapse(); }
            @Override public void onUpOrCancelMotionEvent(ScrollState scrollState)
            {
                if(scrollState == ScrollState.UP)
                {
                    if(!isFabHidden()) animateFab(false);
                }
                else if(scrollState == ScrollState.DOWN)
                {
                    if(isFabHidden()) animateFab(true);
                }
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // This is the single-row path. If a child exists at that position it is given the fresh
        // message. If not, a new MakerView is inserted there and made draggable by its dragger
        // handle. makeNewMessage relies on the second case, because its position equals the old
        // child count.
        if(refreshOnly >= 0)
        {
            Message msg = chapter.getMessageList().get(refreshOnly);

            View v = lly.getChildAt(refreshOnly);
            MakerView mv;

            if(v != null)
            {
                mv = (MakerView) v;
                mv.setMessage(msg);
            }
            else
            {
                mv = new MakerView(this, msg);
                lly.addView(mv, refreshOnly);
                lly.setViewDraggable(mv, mv.dragger);
            }

            // Every row is preloaded, but the full load runs only for rows that are currently
            // expanded.
            mv.preload();
            if(mv.isExpanded()) mv.load();
        }
        else
        {
            Intent i = getIntent();

            int chIndex = i.getIntExtra(INDEX, -1);
            // The INDEX extra must be present and must be a valid position in the story's chapter
            // list.
            Chapter chapter = MakerStoryActivity.story(this).chapterList.get(chIndex);
            load(chapter);
        }

        // The flag is reset so that a later return to this activity rebuilds everything. Content
        // is then loaded for the rows that are expanded at this moment.
        setRefreshConfig(-1);
        loadOnlyExpanded();
    }

    public void load(Chapter chapter)
    {
        this.chapter = chapter;

        toolbar.setTitle(chapter.name);
        toolbar.setSubtitle(getString(R.string.save_chapter_info, chapter.id));

        Intent i = getIntent();
        // SCROLL_AT is optional and defaults to -1. It goes to the assembly task together with the
        // list and the chapter, and attachViewHelper lets the task call back into this activity.
        int scrollAt = i.getIntExtra(SCROLL_AT, -1);

        MakerAssemblyTask task = new MakerAssemblyTask(lly, chapter, scrollAt, true);
        task.attachViewHelper(this);
        task.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_maker_chapter, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.action_test:
                testChapter();
                return true;
            case R.id.action_edit:
                Intent i = new Intent(this, MakerChapterEditActivity.class);
                // Passing a real chapter index makes MakerChapterEditActivity open in edit mode
                // rather than create a new chapter.
                i.putExtra(MakerChapterEditActivity.INDEX, chapter.getIndex());
                startActivity(i);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public boolean isFabHidden()
    {
        // The hidden state is stored only in the bottom margin: a negative margin means the menu
        // has been pushed off-screen.
        return ((RelativeLayout.LayoutParams) fam.getLayoutParams()).bottomMargin < 0;
    }

    public void animateFab(final boolean appear)
    {
        // NET is 16dp in pixels and NEG is -6 times that. If 16dp were 32px, for example, the
        // margin would run from -192 to 32. The margin is NEG + (NET - NEG) * t, and hiding
        // reverses t so it runs from NET to NEG over 300 ms.
        final int NET = Utils.toPxInt(16), NEG = NET * -6;
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {
                if(!appear) interpolatedTime = 1 - interpolatedTime;
                int newMargin = (int) (NEG + ((NET - NEG) * interpolatedTime));

                RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) fam.getLayoutParams();
                rllp.bottomMargin = newMargin;
                fam.setLayoutParams(rllp);
            }

            @Override
            public boolean willChangeBounds()
            {
                return true;
            }
        };
        a.setDuration(300);
        fam.startAnimation(a);
        fam.requestLayout();
    }

    public void testChapter()
    {
        boolean isTestable = false;

        // A chapter can be tested only if at least one message has core messages. An empty
        // chapter, or one without any, only shows a snack.
        for(Message msg : chapter.getMessageList())
            if(!msg.getCoreMessages().isEmpty())
            {
                isTestable = true;
                break;
            }

        if(!isTestable)
        {
            snack.pop(R.string.maker_not_testable);
            return;
        }

        // When the chapter depends on other chapters, the user must confirm. Only the positive
        // button goes on to save and test.
        if(MakerActionManager.hasExternalDependencies(chapter.getIndex()))
        {
            new MaterialDialog.Builder(this)
                .title(R.string.warning)
                .content(R.string.external_dependency_warning)
                .positiveText(R.string.yes)
                .negativeText(R.string.no)
                .onPositive((materialDialog, dialogAction) -> executeSaverBeforeTest())
                .show();
        }
        else
        {
            executeSaverBeforeTest();
        }
    }

    private void executeSaverBeforeTest()
    {
        fam.collapse();

        MakerSaveTask saveTask = new MakerSaveTask(this);
        saveTask.execute();
    }

    public void test()
    {
        Story story = MakerStoryActivity.story();

        // Play state is cleared so the test starts fresh: the story is not ongoing, this chapter's
        // timer is cancelled, and every chapter is marked as not started.
        story.chapterOngoing = false;
        chapter.cancelTimer();
        for(Chapter ch : story.chapterList) ch.hasStarted = false;

        MakerStoryActivity.setUseBackupStory(this, false);
        MainActivity.testChapter(this, story, chapter.getIndex());
    }

    public void setOverlayVisibility(int visibility)
    {
        txtOverlay.setVisibility(visibility);
    }

    public void loadOnlyExpanded(Integer... exclude)
    {
        // Any positions passed in are skipped. With no arguments the list stays null and every
        // child is checked. Every child is assumed to be a MakerView.
        List<Integer> list = exclude != null && exclude.length > 0 ? Arrays.asList(exclude) : null;
        MakerView mv;
        for(int i = 0, len = lly.getChildCount(); i < len; i++)
        {
            if(list != null && list.contains(i)) continue;

            mv = (MakerView) lly.getChildAt(i);
            if(mv.isExpanded()) mv.load();
        }
    }

    public void addChatBuddyMessage(View v)
    {
        fam.collapse();
        makeNewMessage(false);
    }

    public void addPlayerMessage(View v)
    {
        fam.collapse();
        makeNewMessage(true);
    }

    public void makeNewMessage(boolean playerReply)
    {
        // The new id is "chapterId.n", where n is the 1-based count after the add. For example,
        // chapter 2 with 4 messages gets "2.5", and the refresh position is 4, the new last index.
        // Calling onResume directly then takes the single-row path, and the overlay is hidden once
        // a message exists.
        int n = chapter.getMessageList().size() + 1;
        String id = chapter.id + "." + n;

        Message msg = new Message(id, playerReply);
        chapter.getMessageList().add(msg);

        setRefreshConfig(n - 1);
        onResume();

        setOverlayVisibility(View.GONE);
    }

    public void setRefreshConfig(int refreshOnly)
    {
        this.refreshOnly = refreshOnly;
    }
}
