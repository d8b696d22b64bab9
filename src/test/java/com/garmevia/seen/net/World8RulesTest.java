/*
 * Checks the rules under the profile, report, moderation and settings jobs through the same
 * World8App helpers: what happens without a moderation role, which profile menu items show on
 * one's own profile and on another's, and what an empty report or a mismatched email leaves
 * unchanged. It also covers list edge cases: a report of a story that no longer exists, a profile
 * with twenty stories, a subscription whose profile never loads, and reused subscription rows.
 * setUp is that of World8JobsTest without the moderator setting, so only the test that calls
 * setModerator itself has a moderator.
 */
package com.garmevia.seen.net;

import android.app.Activity;
import android.preference.Preference;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.garmevia.seen.R;
import com.garmevia.seen.util.Utils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static com.garmevia.seen.net.World8App.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules under the profile, report, moderation and settings jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class World8RulesTest {
    /**
     * Ann's uid from account; database paths and rows are keyed by it.
     */
    private String ann;

    @Before
    public void setUp() throws Exception {
        start();
        ann = account("ann@example.com", "Ann");
        story(ann, "Ann", "story1", "Night Bus", false);
    }

    @Test
    public void withoutAModerationRoleThereIsNoModKit() {
        // Ann signs in with no moderation role, since setUp set none.
        WorldStoryActivity page = storyPage(login("ann@example.com"), "Night Bus");
        roleCheck(page);
        assertEquals("You have no moderation role", ShadowToast.getTextOfLatestToast());
        // Utils.modHasRole reads the same outcome the toast reports: no role kept after the check.
        assertFalse(Utils.modHasRole(page));

        page.findViewById(R.id.txtWstoryTitle).performLongClick();
        WorldProfileActivity profile = authorProfile(page);
        row(profile.findViewById(R.id.ssrvWp), 0).findViewById(R.id.etxWpAuthor).performLongClick();
        idle();
        // Neither the title's nor the author's long press leaves a moderation dialog showing.
        assertNull(dialog());
    }

    @Test
    public void ownProfileIsEditedAnotherIsBlockedOrReported() {
        WorldHomeActivity home = home("bob@example.com", "Bob");
        String bob = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Bob's own profile comes from the drawer's profile item.
        Menu own = menuOf(drawer(home, R.id.nav_profile));
        assertTrue(own.findItem(R.id.action_edit).isVisible());
        // On one's own profile, neither block nor report is visible.
        assertFalse(own.findItem(R.id.action_block).isVisible() || own.findItem(R.id.action_report).isVisible());

        WorldProfileActivity other = authorProfile(storyPage(home, "Night Bus"));
        Menu menu = menuOf(other);
        assertFalse(menu.findItem(R.id.action_edit).isVisible());
        assertTrue(menu.findItem(R.id.action_report).isVisible());

        // Blocking stores an entry keyed by the blocker's uid, then the blocked uid, and renames
        // the item to its unblock label.
        shadowOf(other).clickMenuItem(R.id.action_block);
        idle();
        assertEquals(true, read("moderation/blocks/" + bob + "/" + ann));
        assertEquals(other.getString(R.string.wp_unblock), menu.findItem(R.id.action_block).getTitle().toString());
        shadowOf(other).clickMenuItem(R.id.action_block);
        idle();
        // The second click unblocks, removing the entry so the read returns null.
        assertNull(read("moderation/blocks/" + bob + "/" + ann));
    }

    @Test
    public void aReportWithoutAMessageIsNotSent() {
        WorldStoryActivity page = storyPage(home("bob@example.com", "Bob"), "Night Bus");
        shadowOf(page).clickMenuItem(R.id.action_flag);
        Activity report = open(page);
        // Sent with the message left empty.
        click(report.getWindow().getDecorView(), R.id.txtWrepBtnSend);

        assertFalse(report.isFinishing());
        // Nothing at all is written under moderation/reports.
        assertNull(read("moderation/reports"));
    }

    @Test
    public void deletingWithAnotherEmailKeepsTheProfile() {
        WorldSettingsActivity settings = (WorldSettingsActivity) drawer(login("ann@example.com"), R.id.nav_settings);
        Preference delete = settings.findPreference("pref_world_delete_profile");
        delete.getOnPreferenceClickListener().onPreferenceClick(delete);
        press(DialogAction.POSITIVE);
        dialog().getInputEditText().setText("bob@example.com");
        press(DialogAction.POSITIVE);

        // The mismatch is reported with a toast; the profile stays and the dialog closes.
        assertEquals("The email does not match this account", ShadowToast.getTextOfLatestToast());
        assertNotNull(read("users/" + ann));
        assertNull(dialog());
    }

    @Test
    public void aReportOfADeletedStoryListsWithoutItsName() {
        GameServer.setModerator("bob@example.com", 23);
        // The subject id names a story that was never stored, so its title cannot be found.
        write("moderation/reports/stories/r1", Map.of("type", 0, "subjId", "gone", "category", 3,
                "message", "Copies another story", "sender", ann, "timestamp", -System.currentTimeMillis()));
        WorldStoryActivity page = storyPage(home("bob@example.com", "Bob"), "Night Bus");
        roleCheck(page);
        page.findViewById(R.id.txtWstoryTitle).performLongClick();
        choose("View story reports");
        // Only created, not shown: the test lays the list out itself, each layout binding the row
        RecyclerView list = Robolectric.buildActivity(WorldModReportsActivity.class,
                shadowOf(page).getNextStartedActivity()).create().get().findViewById(R.id.recycler);
        idle();

        // The missing title is fetched once, so the refreshes stop
        for (int i = 0; i < 3; i++) {
            row(list, 0);
            idle();
        }
        // After three layouts no adapter update is pending, so a title that never arrives does not
        // keep asking for refreshes.
        assertFalse(list.hasPendingAdapterUpdates());
        View item = row(list, "Copies another story");
        // The rest of the row still binds: the sender's name is shown.
        assertEquals("Sent by: Ann", ((TextView) item.findViewById(R.id.txtVsrSender)).getText().toString());
    }

    @Test
    public void aProfileWithTwentyStoriesListsThemAllAfterItsOneAdRow() {
        // Adds story2 to story20, nineteen stories, which with setUp's story1 makes twenty.
        for (int i = 2; i <= 20; i++)
            story(ann, "Ann", "story" + i, "Story " + i, false);
        RecyclerView list = drawer(login("ann@example.com"), R.id.nav_profile).findViewById(R.id.ssrvWp);
        SharedStoryAdapter adapter = (SharedStoryAdapter) list.getAdapter();
        // Each pass scrolls to the last row, lays out and idles, so the list can load further
        // stories.
        for (int i = 0; i < 3; i++) {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            row(list, 0);
            idle();
        }
        assertEquals(20, adapter.getStoryCount());
        // The header, the ad row and the stories; the last row is a story
        assertEquals(22, adapter.getItemCount());
        list.scrollToPosition(21);
        // Position 21 binds to a row once it is scrolled into view.
        assertNotNull(row(list, 21));
    }

    @Test
    public void aSubscriptionWhoseProfileNeverLoadsCanBeUnsubscribed() {
        WorldHomeActivity home = home("bob@example.com", "Bob");
        String bob = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // A subscription to an account with no stored profile.
        write("subscribers/gone/" + bob, true);
        RecyclerView list = drawer(home, R.id.nav_subscriptions).findViewById(R.id.snrvWsub);
        // The row of an account whose profile is gone stays loading
        row(list, 0).findViewById(R.id.imgUnsubVsp).performClick();
        idle();
        // The unsubscribe icon works on a row that never loaded, and it leaves the list empty.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void aReusedSubscriptionRowShowsNoEarlierUser() {
        WorldHomeActivity home = home("bob@example.com", "Bob");
        String bob = FirebaseAuth.getInstance().getCurrentUser().getUid();
        for (int i = 0; i < 10; i++) {
            // Ten users, u0 to u9, each with a name and subscribed to by Bob.
            write("users/u" + i, Map.of("username", "User " + i));
            write("subscribers/u" + i + "/" + bob, true);
        }
        RecyclerView list = drawer(home, R.id.nav_subscriptions).findViewById(R.id.snrvWsub);
        // A short screen: its first rows get their profiles, then it is scrolled on before the next come
        layOut(list, 300);
        idle();
        layOut(list, 300);
        list.scrollBy(0, 100000);

        // Every row may show only the name of its own adapter position: for example, the row at
        // position 3 may show "User 3" and no other name.
        for (int c = 0; c < list.getChildCount(); c++) {
            View item = list.getChildAt(c);
            for (int i = 0; i < 10; i++)
                if (i != list.getChildAdapterPosition(item))
                    assertNull(find(item, "User " + i));
        }
    }

    /**
     * Lays the list out 1080 wide at the given height, like row but with no lookup afterwards.
     */
    private static void layOut(RecyclerView list, int height) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, height);
    }

    private static Menu menuOf(Activity profile) {
        // The profile's options live on the menu of its toolbar, so visibility and titles are read
        // there.
        return ((Toolbar) profile.findViewById(R.id.toolbarWp)).getMenu();
    }
}
