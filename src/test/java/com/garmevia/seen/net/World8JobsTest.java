/*
 * Drives the World jobs end to end under Robolectric through the World8App helpers: each test
 * works the screens as a user would, then checks the database, storage, pushed notifications or
 * the next started activity. Before every test, setUp resets the app and server and marks Bob's
 * email as a moderator on the server. It then registers and verifies Ann and publishes her story
 * "Night Bus". Tests that need Bob make his account themselves with home, which leaves him signed
 * in. Switching users goes through signOut, because login only signs in and enters.
 */
package com.garmevia.seen.net;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.afollestad.materialdialogs.DialogAction;
import com.garmevia.seen.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.GameServer;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import static com.garmevia.seen.net.World8App.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Profiles, notifications, reports, moderation and settings, with two accounts: Ann, and Bob, a
 * moderator by the server's setting.
 */
@RunWith(RobolectricTestRunner.class)
public class World8JobsTest {
    /**
     * Ann's uid as returned by account; the database paths in the assertions are built from it.
     */
    private String ann;

    @Before
    public void setUp() throws Exception {
        // start must run first: it sets the static menu and world that account and every later
        // helper type into and click on.
        start();
        // Given before Bob's account exists; roleCheck later asks the server for this role on his
        // behalf.
        GameServer.setModerator("bob@example.com", 23);
        // account ends signed out, so each test signs in whoever it needs.
        ann = account("ann@example.com", "Ann");
        // Stored with nsfw false, so theNsfwLevelGoesIntoTheNextQuery can contrast it with a story
        // stored as nsfw.
        story(ann, "Ann", "story1", "Night Bus", false);
    }

    @Test
    public void subscribeToAnAuthorAndFindThemInSubscriptions() {
        // home registers Bob from the World tab, so it can only run while nobody is signed in, as
        // after setUp.
        WorldHomeActivity home = home("bob@example.com", "Bob");
        // Read right after home, while Bob is the signed-in user; it keys his entry under Ann's
        // subscribers.
        String bob = FirebaseAuth.getInstance().getCurrentUser().getUid();
        WorldProfileActivity profile = authorProfile(storyPage(home, "Night Bus"));
        RecyclerView stories = profile.findViewById(R.id.ssrvWp);
        // Finding the story row first shows that the profile's list has loaded before the header
        // is used.
        assertNotNull(row(stories, "Night Bus"));

        // Adapter position 0 is the profile header, which holds the subscribe icon.
        row(stories, 0).findViewById(R.id.imgWpInfoSubs).performClick();
        idle();
        assertEquals(true, read("subscribers/" + ann + "/" + bob));
        // Ann's subs counter goes from 0 to 1 with this one subscription.
        assertEquals(1L, read("users/" + ann + "/subs"));

        Activity subs = drawer(home, R.id.nav_subscriptions);
        row(subs.findViewById(R.id.snrvWsub), "Ann").performClick();
        idle();
        // A subscription row opens the profile for a result, so it is found with
        // getNextStartedActivityForResult and not getNextStartedActivity.
        Intent opened = shadowOf(subs).getNextStartedActivityForResult().intent;
        assertEquals(WorldProfileActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void editOwnProfileBioAndPicture() throws Exception {
        // login and not home, because Ann's account already exists from setUp.
        WorldHomeActivity home = login("ann@example.com");
        WorldProfileActivity profile = (WorldProfileActivity) drawer(home, R.id.nav_profile);
        RecyclerView list = profile.findViewById(R.id.ssrvWp);

        // The edit item comes before the header is fetched, so the bio field and picture are used
        // in edit mode.
        shadowOf(profile).clickMenuItem(R.id.action_edit);
        View header = row(list, 0);
        type(header, R.id.etxWpBio, "Short tales at night");
        header.findViewById(R.id.imgWpDp).performClick();
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        // receiveResult hands the gallery pick back as if the picker had returned, with a file URI
        // from picture().
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        shadowOf(profile).clickMenuItem(R.id.action_save);
        idle();

        assertEquals("Short tales at night", read("users/" + ann + "/bio"));
        // getBytes with Long.MAX_VALUE sets no size limit; success only shows that a file exists
        // at profilepics/<uid>.jpg after saving.
        assertTrue(FirebaseStorage.getInstance().getReference().child("profilepics/" + ann + ".jpg")
                .getBytes(Long.MAX_VALUE).isSuccessful());
        // Saving leaves edit mode, so the rebound header's bio field is disabled again.
        assertFalse(row(list, 0).findViewById(R.id.etxWpBio).isEnabled());
    }

    @Test
    public void aNotificationComesAsPushAndInTheListAndOpensWhatItIsAbout() {
        WorldHomeActivity home = login("ann@example.com");
        // Created only, not started with a command; idle runs what creation posted before the
        // request below is written.
        Robolectric.buildService(NotificationService.class).create();
        idle();

        // Bob subscribes from his own device
        write("func/other", Map.of("req", "subscribe", "src", "bobUid", "param", List.of(ann)));

        NotificationManager nm = (NotificationManager) ApplicationProvider.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> pushed = shadowOf(nm).getAllNotifications();
        // Exactly one push, for the one subscribe request written above.
        assertEquals(1, pushed.size());
        assertEquals("You have reached 1 subscribers!",
                pushed.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Activity list = drawer(home, R.id.nav_notifications);
        RecyclerView rv = list.findViewById(R.id.snrvWn);
        // The same text must show both as the push and as a row of the notifications list.
        row(rv, "You have reached 1 subscribers!").performClick();
        idle();
        // A notification row opens with a plain start, unlike the subscription row, so
        // getNextStartedActivity is used here.
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(WorldProfileActivity.class.getName(), opened.getComponent().getClassName());
        // The idprofile extra carries the uid of the profile to open, here Ann's own.
        assertEquals(ann, opened.getStringExtra("idprofile"));
    }

    @Test
    public void aReportedStoryShowsInTheModeratorsList() {
        WorldHomeActivity home = login("ann@example.com");
        WorldStoryActivity page = storyPage(home, "Night Bus");
        shadowOf(page).clickMenuItem(R.id.action_flag);
        WorldReportActivity report = (WorldReportActivity) open(page);
        View root = report.getWindow().getDecorView();
        ((android.widget.Spinner) root.findViewById(R.id.spinnerWrepCategory)).setSelection(3);
        type(root, R.id.etxWrepMessage, "Copies another story");
        click(root, R.id.txtWrepBtnSend);
        // A finishing report screen means the report was accepted; World8RulesTest checks that an
        // empty message keeps it open.
        assertTrue(report.isFinishing());

        // register and signOut use the same right button of the World tab, so Ann must be signed
        // out before Bob's home can register him.
        signOut();
        page = storyPage(home("bob@example.com", "Bob"), "Night Bus");
        // The role check must come before the title's long press; without a role the long press
        // opens no moderation list.
        roleCheck(page);
        page.findViewById(R.id.txtWstoryTitle).performLongClick();
        choose("View story reports");
        Activity reports = open(page);

        // The row is found by its message; the subject column shows the title looked up from the
        // reported story.
        View item = row(reports.findViewById(R.id.recycler), "Copies another story");
        assertEquals("Night Bus", ((TextView) item.findViewById(R.id.txtVsrSubject)).getText().toString());
        assertEquals("Reported for: Spam or misleading",
                ((TextView) item.findViewById(R.id.txtVsrCategory)).getText().toString());
        assertEquals("Sent by: Ann", ((TextView) item.findViewById(R.id.txtVsrSender)).getText().toString());
    }

    @Test
    public void aModeratorBansAUser() {
        WorldStoryActivity page = storyPage(home("bob@example.com", "Bob"), "Night Bus");
        roleCheck(page);
        WorldProfileActivity profile = authorProfile(page);
        RecyclerView list = profile.findViewById(R.id.ssrvWp);

        row(list, 0).findViewById(R.id.etxWpAuthor).performLongClick();
        choose("Ban profile");
        // The ban asks for a confirmation first, and the positive button sends it.
        press(DialogAction.POSITIVE);

        assertEquals(true, read("moderation/banlist/" + ann));
        // The ban also overwrites the user's name as the server stores it.
        assertEquals("[Banned]", read("users/" + ann + "/username"));
        row(list, 0).findViewById(R.id.etxWpAuthor).performLongClick();
        choose("View banned users");
        Activity banList = open(profile);
        // Ban list rows show uids, so Ann's row is found by her uid and not by her name.
        assertNotNull(row(banList.findViewById(R.id.recycler), ann));

        signOut();
        signIn("ann@example.com", "secret1");
        // Signing in as a banned account ends with no user signed in.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void theBanListPagesPastAnEntryStoredAsFalse() {
        // Writes u10 to u21, twelve entries; only u12 (i == 12) is stored as false.
        for (int i = 10; i < 22; i++) write("moderation/banlist/u" + i, i != 12);
        WorldStoryActivity page = storyPage(home("bob@example.com", "Bob"), "Night Bus");
        roleCheck(page);
        WorldProfileActivity profile = authorProfile(page);
        row(profile.findViewById(R.id.ssrvWp), 0).findViewById(R.id.etxWpAuthor).performLongClick();
        choose("View banned users");
        RecyclerView list = open(profile).findViewById(R.id.recycler);

        // u19 must show on the first layout, and u21 after one more idle, so loading goes on past
        // the false entry instead of stopping at it.
        assertNotNull(row(list, "u19"));
        idle();
        assertNotNull(row(list, "u21"));
        // An entry stored as false is not listed.
        assertNull(row(list, "u12"));
    }

    @Test
    public void aModeratorsMessageReachesTheUser() {
        WorldStoryActivity page = storyPage(home("bob@example.com", "Bob"), "Night Bus");
        roleCheck(page);
        WorldProfileActivity profile = authorProfile(page);
        row(profile.findViewById(R.id.ssrvWp), 0).findViewById(R.id.etxWpAuthor).performLongClick();
        choose("Send message");
        Activity compose = open(profile);
        View root = compose.getWindow().getDecorView();
        type(root, R.id.etxSubject, "Your cover");
        type(root, R.id.etxUrgent, "Change it today");
        type(root, R.id.etxNormal, "It shows too much.");
        click(root, R.id.txtWmmSend);

        signOut();
        Activity list = drawer(login("ann@example.com"), R.id.nav_notifications);
        // The notification names the message by its subject, in quotes.
        row(list.findViewById(R.id.snrvWn), "You received a mod message: \"Your cover\"").performClick();
        idle();
        Activity message = open(list);
        assertEquals("Your cover", ((TextView) message.findViewById(R.id.txtSubject)).getText().toString());
        // The body shows the urgent text, then a blank line, then the normal text.
        assertEquals("Change it today\n\nIt shows too much.",
                ((TextView) message.findViewById(R.id.txtBody)).getText().toString());
        // The sender's name is shown, here the moderator Bob.
        assertEquals("Bob", ((TextView) message.findViewById(R.id.txtVsplName)).getText().toString());
    }

    @Test
    public void theNsfwLevelGoesIntoTheNextQuery() {
        // A second story of Ann's, stored as nsfw, which the home's default query leaves out, as
        // the next assertion checks.
        story(ann, "Ann", "story2", "Red Room", true);
        WorldHomeActivity home = home("bob@example.com", "Bob");
        assertNull(row(firstGroup(home), "Red Room"));

        WorldSettingsActivity settings = (WorldSettingsActivity) drawer(home, R.id.nav_settings);
        ((ListPreference) settings.findPreference("pref_world_nsfw")).setValue("0");
        settings.finish();
        // resume runs pause and resume through the controller that open kept for the home, which
        // brings in the new level.
        resume(home);

        assertNotNull(row(firstGroup(home), "Red Room"));
        // Both stories list now, so the new level does not drop the story stored with nsfw false.
        assertNotNull(row(firstGroup(home), "Night Bus"));
    }

    @Test
    public void deleteTheProfile() {
        WorldHomeActivity home = login("ann@example.com");
        WorldSettingsActivity settings = (WorldSettingsActivity) drawer(home, R.id.nav_settings);
        android.preference.Preference delete = settings.findPreference("pref_world_delete_profile");
        // The click listener is called directly instead of clicking the preference's view.
        delete.getOnPreferenceClickListener().onPreferenceClick(delete);
        // The first dialog confirms; the second asks for the account's email.
        press(DialogAction.POSITIVE);
        // The email must match the signed-in account; World8RulesTest checks what happens when it
        // does not.
        dialog().getInputEditText().setText("ann@example.com");
        press(DialogAction.POSITIVE);

        assertEquals("Profile successfully deleted", ShadowToast.getTextOfLatestToast());
        assertNull(read("users/" + ann));
        // Ann's published story goes with her profile.
        assertNull(read("stories/story1"));
        // The auth account itself is gone, not only its data.
        assertNull(FirebaseAuth.getUidByEmail("ann@example.com"));
        // No dialog is left showing after the deletion.
        assertNull(dialog());

        // Enter with the deleted account signs it out
        assertNull(enter());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // The World tab's left button is back to its sign-in label.
        assertEquals(menu.getString(R.string.fw_btn_signin),
                ((TextView) world.getView().findViewById(R.id.txtFwBtnLeft)).getText().toString());
    }

    /** A picture in the gallery. */
    private static File picture() throws Exception {
        // A 300 by 200 ARGB bitmap is written as a PNG at quality 100 into the app's files
        // directory, and that file's URI is handed back as the picked picture.
        File f = new File(ApplicationProvider.getApplicationContext().getFilesDir(), "pic.png");
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(300, 200, android.graphics.Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }
}
