/*
 * Checks the limits the story features keep, driven through the app's own screens under
 * Robolectric. It covers publishing refused while signed out or unverified and held to one
 * revision per server interval, story groups and comment lists that fetch further pages as they
 * are scrolled, ads counted per block of stories, and keyword, genre and NSFW filtering with the
 * similar list. Before each test, setUp makes background tasks run inline, starts the app and
 * creates Ann's account. Helpers shared with WorldStoriesTest do the navigation, and idle() lets
 * posted work finish before each assertion.
 */
package com.garmevia.seen.net;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.MakerWorldActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static com.garmevia.seen.net.World8App.*;
import static com.garmevia.seen.net.WorldStoriesTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the story jobs rest on: who may publish and how often, lists that load in pages, and
 * what a query selects.
 */
@RunWith(RobolectricTestRunner.class)
public class WorldStoriesRulesTest {
    private String ann;

    @Before
    public void setUp() throws Exception {
        // Robolectric's executor override runs each AsyncTask body on the calling thread, so its
        // results are in place once the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        start();
        // account returns Ann's id, which the stories and comments written for her use as their
        // authorId.
        ann = account("ann@example.com", "Ann");
    }

    @Test
    public void aSignedOutOrUnverifiedUserIsToldSo() throws Exception {
        // Nobody is signed in at this point, so the form opens with the not-signed-in overlay.
        make("Night Bus");
        MakerWorldActivity form = publishForm();
        assertTrue(overlay(form).startsWith(form.getString(R.string.mw_not_signed_in)));

        // Cy's address is not verified, so the same form must now show the verification message
        // instead.
        unverified("cy@example.com", "Cy");
        form = publishForm();
        assertTrue(overlay(form).startsWith("Account is not verified yet"));
    }

    @Test
    public void aStoryIsPublishedOnceAnIntervalByTheServersClock() throws Exception {
        signIn("ann@example.com", "secret1");
        String id = make("Night Bus");
        MakerWorldActivity form = publishForm();
        // The first publish leaves revision 2 on the server.
        publish(form);
        assertEquals(2L, read("stories/" + id + "/rev"));

        // The revision right after is refused: one publish an hour
        publish(form);
        assertEquals(form.getString(R.string.mw_hour_limit, 1), snack(form));
        assertEquals(2L, read("stories/" + id + "/rev"));

        // Setting the server's pubinterval to 0 removes the wait, so the next publish passes at
        // once and the revision goes from 2 to 3.
        write("pubinterval", 0L);
        publish(form);
        assertEquals(form.getString(R.string.mw_successful_pub), snack(form));
        assertEquals(3L, read("stories/" + id + "/rev"));
    }

    @Test
    public void aGroupLoadsTenStoriesAPageWithAnAdRow() {
        // Twenty-five stories at ten a page make pages of 10, 10 and 5.
        for (int i = 0; i < 25; i++)
            story(ann, "Ann", "s" + i, "Story " + i, false);
        WorldHomeActivity home = home("bob@example.com", "Bob");

        RecyclerView list = group(home, RECENT);
        SharedStoryAdapter adapter = (SharedStoryAdapter) ((SharedStoryRecyclerView) list).getAdapter();
        assertEquals(10, adapter.getStoryCount());
        assertEquals(1, adapter.getAdCount());

        // Three more rounds follow. Pages 2 and 3 bring 10 and 5 stories, reaching 25, and the
        // fourth round finds nothing new, so the final count of 25 also shows nothing was loaded
        // twice.
        for (int page = 2; page <= 4; page++) {
            row(list, 0);
            list.scrollBy(0, 100000);
            idle();
        }
        assertEquals(25, adapter.getStoryCount());
        // One ad a started block of 20 stories
        assertEquals(2, adapter.getAdCount());
    }

    @Test
    public void aSearchSelectsByKeywordGenreAndNsfwAndSimilarByGenre() {
        story(ann, "Ann", "bus", "Night Bus", false);
        story(ann, "Ann", "day", "Day Bus", false);
        story(ann, "Ann", "ferry", "Night Ferry", false);
        // Only the ferry moves to genre 5; the other stories keep the genre they were written
        // with.
        write("stories/ferry/genre", 5L);
        // The last argument marks the train as NSFW.
        story(ann, "Ann", "train", "Night Train", true);
        WorldHomeActivity home = home("bob@example.com", "Bob");

        // NSFW stories stay hidden at the default filter level
        WorldSearchActivity search = search(home, "night");
        RecyclerView results = search.findViewById(R.id.orvWsResults);
        // Day Bus lacks the keyword and Night Train is NSFW, so only two of the four stories
        // match.
        assertNotNull(row(results, "Night Bus"));
        assertNotNull(row(results, "Night Ferry"));
        assertNull(row(results, "Day Bus"));
        assertNull(row(results, "Night Train"));

        // Genre 5 is the sixth genre, after "All genres"
        ((Spinner) search.findViewById(R.id.spinnerVqbGenre)).setSelection(6);
        idle();
        assertNull(row(results, "Night Bus"));
        assertNotNull(row(results, "Night Ferry"));

        // Similar: the same genre, but not the story itself
        ((Spinner) search.findViewById(R.id.spinnerVqbGenre)).setSelection(0);
        idle();
        WorldStoryActivity page = page(search, results, "Night Bus");
        // Day Bus shares the bus's genre, while Night Ferry, now genre 5, does not.
        assertNotNull(row(page.findViewById(R.id.ssrvWstorySimilar), "Day Bus"));
        page.findViewById(R.id.txtWstorySimilarLabel).performClick();
        idle();
        WorldSearchActivity similar = (WorldSearchActivity) open(page);
        assertEquals("Similar to Night Bus", ((Toolbar) similar.findViewById(R.id.toolbarWs)).getTitle().toString());
        assertNotNull(row(similar.findViewById(R.id.orvWsResults), "Day Bus"));
        assertNull(row(similar.findViewById(R.id.orvWsResults), "Night Bus"));

        // A keyword that matches nothing shows the overlay with the no-results message instead of
        // rows.
        search = search(home, "plane");
        assertEquals(View.VISIBLE, search.findViewById(R.id.overlayWs).getVisibility());
        assertTrue(((TextView) search.findViewById(R.id.txtErrorWov)).getText().toString()
                .startsWith(search.getString(R.string.fbex_db_no_results)));
    }

    @Test
    public void anUpdateIsOfferedOnlyForANewerRevision() throws Exception {
        String id = published("Night Bus");
        WorldStoryActivity page = bobsPage();
        download(page);

        // After the download, the action button checks for an update; the server and the local
        // copy are both at revision 2 here.
        page.findViewById(R.id.txtBtnWstoryAction).performClick();
        idle();
        assertEquals(page.getString(R.string.no_updates), snack(page));

        // Server revision 5 against the downloaded 2 makes the same button ask first, with both
        // numbers in the warning.
        write("stories/" + id + "/rev", 5L);
        page.findViewById(R.id.txtBtnWstoryAction).performClick();
        idle();
        assertEquals(page.getString(R.string.wsa_update_warning, 5, 2), dialog().getContentView().getText().toString());
        press(DialogAction.POSITIVE);
        idle(1000);
        // The confirmed update counts as a second download after the first one.
        assertEquals(2L, read("stories/" + id + "/downloads"));
    }

    @Test
    public void commentsLoadInPagesAndTheirAuthorOrTheStorysAuthorMayDeleteThem() throws Exception {
        String id = published("Night Bus");
        String cy = account("cy@example.com", "Cy");
        long t = System.currentTimeMillis();
        // Keys c10 to c34 all have two digits, so their text order matches i. The timestamps t+i
        // make the last comment, Cy's, the newest.
        for (int i = 0; i < 25; i++)
            write("comments/" + id + "/c" + (10 + i), comment(i == 24 ? cy : ann, "Comment " + i, t + i));

        // Cy wrote only the newest comment and not the story, which decides which delete icons Cy
        // sees.
        RecyclerView list = comments(login("cy@example.com"));
        // Not all at once: the older ones come when the list is scrolled up to them
        assertTrue(list.getAdapter().getItemCount() < 25);
        // The newest is at the bottom, position 0; only its author and the story's may delete it
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.imgVscDelete).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.imgVscDelete).getVisibility());
        // Scrolling to the last loaded row, the oldest, asks for the older page, after which all
        // 25 comments are loaded.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        row(list, 0);
        idle();
        assertEquals(25, list.getAdapter().getItemCount());

        signOut();
        list = comments(login("ann@example.com"));
        // Ann wrote the story, so she may delete Cy's comment c34 at position 0.
        row(list, 0).findViewById(R.id.imgVscDelete).performClick();
        idle();
        assertNull(read("comments/" + id + "/c34"));
        assertEquals("Comment 23", ((TextView) row(list, 0).findViewById(R.id.txtVscContent)).getText().toString());
    }

    @Test
    public void aPostedCommentShiftsTheOlderPagesAndAFullLastPageEndsTheList() throws Exception {
        String id = published("Night Bus");
        long t = System.currentTimeMillis();
        for (int i = 0; i < 20; i++)
            write("comments/" + id + "/c" + (10 + i), comment(ann, "Comment " + i, t + i));

        RecyclerView list = comments(login("ann@example.com"));
        // The list's context is the comment screen that holds it.
        WorldCommentActivity screen = (WorldCommentActivity) list.getContext();
        ((TextView) screen.findViewById(R.id.etxWcContent)).setText("New one");
        screen.findViewById(R.id.imgWcPost).performClick();
        idle();
        // Each round scrolls to the oldest loaded row to request one more page after the post.
        for (int i = 0; i < 3; i++) {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            row(list, 0);
            idle();
        }
        // The 20 and the new one, each once, and no loading row once the third page comes back empty
        assertEquals(21, list.getAdapter().getItemCount());
    }

    /** The comments of the story in Recent. */
    static RecyclerView comments(WorldHomeActivity home) {
        // Opens Night Bus from the Recent group and taps its comments label; open(page) then gives
        // the comment screen started from the page.
        WorldStoryActivity page = page(home, group(home, RECENT), "Night Bus");
        page.findViewById(R.id.txtWstoryCommentsLabel).performClick();
        idle();
        return open(page).findViewById(R.id.scrvWc);
    }

    /**
     * The error text shown on the publish form's overlay.
     */
    static String overlay(MakerWorldActivity form) {
        return ((TextView) form.findViewById(R.id.overlayMw).findViewById(R.id.txtErrorWov)).getText().toString();
    }
}
