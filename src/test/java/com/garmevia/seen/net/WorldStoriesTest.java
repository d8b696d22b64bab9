/*
 * Walks whole story journeys through the app's screens under Robolectric. A story is made on disk
 * and published through the maker's form; another user then finds, opens, downloads, plays, votes
 * on, comments on and tags it, keeps it updated in the library, and finally the author unpublishes
 * it. The tests reach the server only by reading and writing its data paths and the storage
 * bucket, and they check both what the screens show and what was stored. Each static helper in the
 * lower half drives one way through the UI and idles the main looper, and WorldStoriesRulesTest
 * reuses them. published() chains signIn, make, publishForm, publish and signOut, so later steps
 * see the story as a second user on the same device.
 */
package com.garmevia.seen.net;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.afollestad.materialdialogs.DialogAction;
import com.garmevia.seen.MainActivity;
import com.garmevia.seen.MakerFragment;
import com.garmevia.seen.R;
import com.garmevia.seen.maker.MakerStoryActivity;
import com.garmevia.seen.maker.MakerWorldActivity;
import com.garmevia.seen.view.SnackView;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.storage.FirebaseStorage;
import com.thebluealliance.spectrum.SpectrumDialog;
import com.thebluealliance.spectrum.internal.ColorItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Map;

import static com.garmevia.seen.net.World8App.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The story jobs of Story World, from the app's start: Ann publishes a story she made in the
 * maker; Bob finds it, downloads and plays it, likes it and comments on it; Ann unpublishes it.
 */
@RunWith(RobolectricTestRunner.class)
public class WorldStoriesTest {
    /**
     * Index of the Recent tab, passed both to TabLayout.getTabAt and to the pager adapter in
     * group().
     */
    static final int RECENT = 3;
    private String ann;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every media source reports a 100 ms duration with no preparation delay, so a player set
        // up while a story plays gets a duration without a real file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        start();
        ann = account("ann@example.com", "Ann");
    }

    @Test
    public void publishAStoryMadeInTheMaker() throws Exception {
        signIn("ann@example.com", "secret1");
        String id = make("Night Bus");
        MakerWorldActivity form = publishForm();
        // The form shows the id that make() generated and the signed-in author's name.
        assertEquals(id, text(form, R.id.txtMwStoryId));
        assertEquals("Ann", text(form, R.id.txtMwAname));

        ((Spinner) form.findViewById(R.id.spinnerMwGenre)).setSelection(SharedStory.GENRE_HORROR);
        label(form, R.id.slvMwComplete);
        label(form, R.id.slvMwBranching);
        label(form, R.id.slvMwHasSounds);
        // pickColor returns the colour value that the stored record must hold.
        int color = pickColor(form, 2);
        publish(form);

        assertEquals(form.getString(R.string.mw_successful_pub), snack(form));
        assertEquals(form.getString(R.string.mw_revise), text(form, R.id.txtBtnMwPublish));
        // The record comes back as a map whose numbers are Long, hence 5L and the cast of color.
        Map<?, ?> s = (Map<?, ?>) read("stories/" + id);
        assertEquals("Night Bus", s.get("title"));
        assertEquals("Ann", s.get("author"));
        assertEquals(ann, s.get("authorId"));
        assertEquals(5L, s.get("genre"));
        assertEquals(3L, s.get("state"));
        assertEquals(2L, s.get("flow"));
        assertEquals(Arrays.asList("hsound"), s.get("labels"));
        assertEquals((long) color, s.get("color"));
        // The archive is stored under the author's id, then the story id.
        assertNotNull(bytes("stories/" + ann + "/" + id + ".zip"));
    }

    @Test
    public void findItInRecentAndOpenItsPage() throws Exception {
        published("Night Bus");
        WorldHomeActivity home = home("bob@example.com", "Bob");

        WorldStoryActivity page = page(home, group(home, RECENT), "Night Bus");
        assertEquals("Night Bus", text(page, R.id.txtWstoryTitle));
        assertEquals("Ann", text(page, R.id.txtWstoryAuthor));
        // A story published as it is has genre 0.
        assertEquals(page.getString(R.string.genre_0), text(page, R.id.txtWstoryGenre));
        // Publishing a story from make() yields revision 2.
        assertTrue(text(page, R.id.txtWstoryPostDesc).startsWith("Revision 2"));
        // The description's second part is a spoiler
        assertNotNull(find(page.findViewById(R.id.llyWstoryDesc), "The driver is a ghost"));
        // Nothing is downloaded yet, so the action reads DOWNLOAD.
        assertEquals("DOWNLOAD", text(page, R.id.txtBtnWstoryAction));
    }

    @Test
    public void findItByKeyword() throws Exception {
        published("Night Bus");
        WorldHomeActivity home = home("bob@example.com", "Bob");

        WorldSearchActivity search = search(home, "bus");
        // The search screen's title is the keyword that was sent.
        assertEquals("bus", ((Toolbar) search.findViewById(R.id.toolbarWs)).getTitle().toString());
        assertNotNull(row(search.findViewById(R.id.orvWsResults), "Night Bus"));
    }

    @Test
    public void downloadAndPlayIt() throws Exception {
        String id = published("Night Bus");
        WorldStoryActivity page = bobsPage();

        download(page);
        // After a download, the action becomes UPDATE and Play appears. The story's files sit in
        // the maker's folder for its id, and the server's download count is 1.
        assertEquals("UPDATE", text(page, R.id.txtBtnWstoryAction));
        assertEquals(View.VISIBLE, page.findViewById(R.id.txtBtnWstoryPlay).getVisibility());
        assertTrue(new File(MakerFragment.dir(page, id), "story.xml").exists());
        assertEquals(1L, read("stories/" + id + "/downloads"));

        page.findViewById(R.id.txtBtnWstoryPlay).performClick();
        idle();
        // Play hands over to MainActivity.
        assertTrue(open(page) instanceof MainActivity);
    }

    @Test
    public void likeItButNotDislikeItToo() throws Exception {
        String id = published("Night Bus");
        WorldStoryActivity page = bobsPage();
        download(page);

        page.findViewById(R.id.imgWstoryInfoUp).performClick();
        idle();
        // Bob's uid keys his vote under votes/<id>/u.
        String bob = com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals(true, read("votes/" + id + "/u/" + bob));
        assertEquals(1L, read("stories/" + id + "/up"));

        // A liked story can't be disliked too
        page.findViewById(R.id.imgWstoryInfoDown).performClick();
        idle();
        assertEquals("Already liked", snack(page));
        // The refused dislike writes no vote under d.
        assertNull(read("votes/" + id + "/d/" + bob));
    }

    @Test
    public void commentWithATag() throws Exception {
        String id = published("Night Bus");
        // A comment by Ann already on the server fills the page's first comment slot.
        write("comments/" + id + "/c1", comment(ann, "Thanks for riding", System.currentTimeMillis()));
        WorldStoryActivity page = bobsPage();
        assertEquals("Thanks for riding", text(page, R.id.txtWstoryC1Content));

        ((EditText) page.findViewById(R.id.etxWstoryComment)).setText("Great ride");
        page.findViewById(R.id.imgWstorySendComment).performClick();
        idle();
        WorldCommentActivity comments = (WorldCommentActivity) open(page);
        EditText etx = comments.findViewById(R.id.etxWcContent);
        assertEquals("Great ride", etx.getText().toString());
        RecyclerView list = comments.findViewById(R.id.scrvWc);
        // Text ending in "@" offers every row's author for the tag
        etx.append(" @");
        View annsRow = row(list, 0);
        assertEquals(View.VISIBLE, annsRow.findViewById(R.id.imgVscAuthorTag).getVisibility());
        // Tapping the tag icon completes the trailing @ into @[id], where id is Ann's uid.
        annsRow.findViewById(R.id.imgVscAuthorTag).performClick();
        assertEquals("Great ride @[" + ann + "]", etx.getText().toString());

        comments.findViewById(R.id.imgWcPost).performClick();
        idle();
        // The server holds Ann's comment and Bob's, the latter with the raw @[id] tag.
        Map<?, ?> all = (Map<?, ?>) read("comments/" + id);
        assertEquals(2, all.size());
        assertTrue(all.toString().contains("content=Great ride @[" + ann + "]"));
        // The tag shows as the user name
        assertNotNull(row(list, "Great ride Ann"));

        // Ann is told that she was tagged
        signOut();
        // drawer opens the notifications item from Ann's home screen.
        Activity notes = drawer(login("ann@example.com"), R.id.nav_notifications);
        row(notes.findViewById(R.id.snrvWn), "Bob tagged you in a comment").performClick();
        idle();
        assertTrue(open(notes) instanceof WorldCommentActivity);
    }

    @Test
    public void bracketedTextInACommentShowsAsWritten() throws Exception {
        String id = published("Night Bus");
        // The brackets hold no user id, so the text must come back unchanged.
        String said = "Ha @[see you at the bus stop, Sam] ok";
        write("comments/" + id + "/c1", comment(ann, said, System.currentTimeMillis()));
        assertEquals(said, text(bobsPage(), R.id.txtWstoryC1Content));
    }

    @Test
    public void aStoryOpenedWhileSignedOutIsShown() throws Exception {
        String id = published("Night Bus");
        // A story notification tapped after signing out
        Intent i = new Intent(menu, WorldStoryActivity.class).putExtra(WorldStoryActivity.STORY_ID, id);
        WorldStoryActivity page = Robolectric.buildActivity(WorldStoryActivity.class, i).setup().get();
        idle();
        assertEquals("Night Bus", text(page, R.id.txtWstoryTitle));
        // The overlay stays hidden, since the story loads with nobody signed in.
        assertFalse(page.findViewById(R.id.overlayWst).isShown());
    }

    @Test
    public void aDownloadAfterLeavingThePageAndComingBackShowsItsFailure() throws Exception {
        String id = published("Night Bus");
        WorldStoryActivity page = bobsPage();
        // After away(page), the archive is deleted from storage, so the download that follows must
        // fail.
        away(page);
        // The story's file is gone from the server
        FirebaseStorage.getInstance().getReference().child("stories/" + ann + "/" + id + ".zip").delete();

        download(page);
        // The storage error reaches the snack bar, and the button falls back to DOWNLOAD.
        assertEquals("Object does not exist at location.", snack(page));
        assertEquals("DOWNLOAD", text(page, R.id.txtBtnWstoryAction));
    }

    @Test
    public void updateAndDeleteItInTheLibrary() throws Exception {
        String id = published("Night Bus");
        WorldHomeActivity home = home("bob@example.com", "Bob");
        download(page(home, group(home, RECENT), "Night Bus"));
        // The server now holds a newer revision
        write("stories/" + id + "/rev", 3);

        RecyclerView list = drawer(home, R.id.nav_library).findViewById(R.id.lrvWl);
        // Row 0 is the library's header, which counts pending updates.
        assertNotNull(find(row(list, 0), "Pending updates (1)"));
        View story = row(list, "Night Bus");
        // The row shows the local revision and the server's newer one.
        assertNotNull(find(story, "Revision 2 (new 3)"));
        story.findViewById(R.id.imgVlsUpdate).performClick();
        // idle(1000) gives the update's download enough main-thread turns to finish.
        idle(1000);
        assertNotNull(find(row(list, "Night Bus"), "Revision 3"));

        row(list, "Night Bus").findViewById(R.id.imgVlsDel).performClick();
        // Only the header is left
        assertEquals(1, list.getAdapter().getItemCount());
        // Deleting also removes the story's folder from disk.
        assertFalse(new File(MakerFragment.dir(home, id)).exists());
    }

    @Test
    public void unpublishIt() throws Exception {
        signIn("ann@example.com", "secret1");
        String id = make("Night Bus");
        MakerWorldActivity form = publishForm();
        publish(form);
        assertNotNull(read("stories/" + id));

        Toolbar toolbar = form.findViewById(R.id.toolbar);
        // Once the story is published, the form's toolbar offers a delete action.
        assertTrue(toolbar.getMenu().findItem(R.id.action_delete).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.action_delete, 0);
        idle();
        press(DialogAction.POSITIVE);
        // Confirming removes the record and closes the form.
        assertNull(read("stories/" + id));
        assertTrue(form.isFinishing());
    }

    // ---- the ways there ----

    /** A story made in the maker: one chapter whose buddy says one line. */
    static String make(String title) throws Exception {
        Context c = ApplicationProvider.getApplicationContext();
        MakerFragment.setLocked(c, false);
        // The generated id names the folder, the server record and the storage path alike.
        String id = MakerFragment.generateStoryID();
        File dir = new File(MakerFragment.dir(c, id));
        dir.mkdirs();
        // A minimal story file with a title, a description split by ###, and one chapter holding a
        // single message. The title goes in unescaped, so it must not contain < or &.
        try (FileWriter w = new FileWriter(new File(dir, "story.xml"))) {
            w.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<story><name>" + title + "</name>"
                    + "<desc>A ride###The driver is a ghost</desc><author>Tess</author><verCode>9</verCode>"
                    + "<build_number>1</build_number><player_name>Alex Doe</player_name>"
                    + "<player_nickname>Alex</player_nickname><custom_names>no</custom_names>"
                    + "<chapter no=\"1\"><chname>Late</chname><chtime>21:30</chtime><chdate>01/15/2019</chdate>"
                    + "<chdesc>Night.</chdesc><msgr_dp>default</msgr_dp><msgr_name>Sam Smith</msgr_name>"
                    + "<msgr_nickname>Sam</msgr_nickname><custom_names>no</custom_names><custom_dp>no</custom_dp>"
                    + "<message no=\"1.1\" type=\"msgr\"><msg no=\"1\"><content>Bye</content>"
                    + "<typing><show>no</show><toggles length=\"1\"><toggle>0</toggle></toggles></typing><end>game</end><end_delay>500</end_delay></msg></message></chapter></story>");
        }
        // Registers the new folder so the maker lists it; publishForm then taps the first story in
        // that list.
        MakerFragment.addStoryLocation(c, id);
        return id;
    }

    /** Maker tab → the story → its Publish button: the publish form. */
    static MakerWorldActivity publishForm() {
        ((LinearLayout) menu.findViewById(R.id.llyMenuTabs)).getChildAt(1).performClick();
        idle();
        ((LinearLayout) menu.findViewById(R.id.llyMakerStories)).getChildAt(0).performClick();
        idle();
        // open(menu) gives the story screen that the tap started.
        MakerStoryActivity story = (MakerStoryActivity) open(menu);
        ViewGroup fam = story.findViewById(R.id.famMs);
        // The Publish button is found by its title among the action menu's children, not by its
        // position.
        for (int i = 0; i < fam.getChildCount(); i++)
            if (fam.getChildAt(i) instanceof FloatingActionButton
                    && "Publish".equals(((FloatingActionButton) fam.getChildAt(i)).getTitle()))
                fam.getChildAt(i).performClick();
        idle();
        return (MakerWorldActivity) open(story);
    }

    static void publish(MakerWorldActivity form) {
        form.findViewById(R.id.txtBtnMwPublish).performClick();
        // The uploads move a chunk per turn of the main thread
        idle(1000);
    }

    /** Ann makes and publishes a story as it is, then signs out and her phone is Bob's. */
    static String published(String title) throws Exception {
        signIn("ann@example.com", "secret1");
        String id = make(title);
        publish(publishForm());
        signOut();
        // The author's local copy is removed, so the later download on this same device starts
        // with nothing on disk.
        MakerFragment.deleteStoryFolder(menu, "@" + id);
        return id;
    }

    /** Bob in Story World: the page of the story in Recent. */
    static WorldStoryActivity bobsPage() {
        WorldHomeActivity home = home("bob@example.com", "Bob");
        return page(home, group(home, RECENT), "Night Bus");
    }

    static void download(WorldStoryActivity page) {
        // The same button downloads, updates or checks for updates depending on the story's state.
        page.findViewById(R.id.txtBtnWstoryAction).performClick();
        idle(1000);
    }

    /** A tab of the home screen: its list. */
    static RecyclerView group(WorldHomeActivity home, int tab) {
        ((TabLayout) home.findViewById(R.id.tabsWh)).getTabAt(tab).select();
        idle();
        androidx.viewpager.widget.ViewPager pager = home.findViewById(R.id.viewPagerWh);
        // The pager adapter hands back the fragment at that tab, and its list is the group's story
        // list.
        SharedGroupFragment f = (SharedGroupFragment) ((androidx.fragment.app.FragmentStatePagerAdapter) pager.getAdapter()).getItem(tab);
        return f.getView().findViewById(R.id.ssrvFsg);
    }

    static WorldStoryActivity page(Activity from, RecyclerView list, String title) {
        // row finds the row with this title; tapping it starts the story's page.
        row(list, title).performClick();
        idle();
        return (WorldStoryActivity) open(from);
    }

    /** The search button of the home screen, and a keyword sent. */
    static WorldSearchActivity search(WorldHomeActivity home, String keyword) {
        ((Toolbar) home.findViewById(R.id.toolbarWh)).getMenu().performIdentifierAction(R.id.nav_search, 0);
        idle();
        WorldSearchActivity search = (WorldSearchActivity) open(home);
        SearchView sv = (SearchView) ((Toolbar) search.findViewById(R.id.toolbarWs)).getMenu()
                .findItem(R.id.nav_search_view).getActionView();
        // The true argument submits the query, as pressing enter would.
        sv.setQuery(keyword, true);
        idle();
        return search;
    }

    static void label(Activity form, int id) {
        // Each label view holds an image that is tapped to toggle it.
        form.findViewById(id).findViewById(R.id.imgVsl).performClick();
    }

    /** The custom colour, and the n-th colour of the picker. */
    static int pickColor(MakerWorldActivity form, int n) {
        // The second colour option opens the picker, a SpectrumDialog tagged ColorPickerMW.
        form.findViewById(R.id.radColor2Mw).performClick();
        idle();
        AlertDialog d = (AlertDialog) ((SpectrumDialog) form.getSupportFragmentManager()
                .findFragmentByTag("ColorPickerMW")).getDialog();
        ColorItem item = colorItem(d.getWindow().getDecorView(), new int[] {n});
        item.performClick();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The expected value rests on the picker listing colours in the order of
        // getAvailableColors.
        return SharedProfile.getAvailableColors()[n];
    }

    /**
     * n is a one-element array so that every recursive call shares one countdown. With n = 2, the
     * first ColorItem sees 2, the second sees 1, and the third sees 0 and is returned. The &&
     * means the countdown moves only on ColorItem views. The result is null when there are fewer
     * than n+1 items.
     */
    private static ColorItem colorItem(View v, int[] n) {
        if (v instanceof ColorItem && n[0]-- == 0) return (ColorItem) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ColorItem c = colorItem(((ViewGroup) v).getChildAt(i), n);
                if (c != null) return c;
            }
        return null;
    }

    /** A comment as the app stores it: the time negated, so the newest sorts first. */
    static Map<String, Object> comment(String authorId, String content, long time) {
        Map<String, Object> c = new java.util.HashMap<>();
        c.put("authorId", authorId);
        c.put("content", content);
        // For example, times 1000 and 1001 are stored as -1000 and -1001, so ascending order puts
        // the later one first.
        c.put("timestamp", -time);
        return c;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String snack(Activity a) {
        // The snack bar's current message.
        return ((SnackView) a.findViewById(R.id.snackView)).getContent();
    }

    static byte[] bytes(String path) {
        // A one-element array lets the success lambda store the bytes.
        byte[][] box = new byte[1][];
        // Long.MAX_VALUE puts no size limit on the read.
        FirebaseStorage.getInstance().getReference().child(path).getBytes(Long.MAX_VALUE)
                .addOnSuccessListener(b -> box[0] = b);
        idle();
        // The result is null if the read did not succeed before idle returned.
        return box[0];
    }
}
