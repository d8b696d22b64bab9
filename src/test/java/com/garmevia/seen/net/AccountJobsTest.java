/*
 * Runs each account job of the World tab with the statically imported World8App helpers after
 * start(), then checks the outcome through FirebaseAuth, values returned by read, the World
 * fragment's views and its snack. Tests that need an existing user create it with account, whose
 * password signs in as secret1, and then act on the tab's fields and buttons.
 */
package com.garmevia.seen.net;

import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.garmevia.seen.R;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.AuthTestHook;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static com.garmevia.seen.net.World8App.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The account jobs of the World tab: register, sign in, recover the password, enter, sign out.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Before
    public void setUp() throws Exception {
        start();
    }

    @Test
    public void registerMakesTheAccountItsProfileAndSendsTheMail() {
        // The register screen finishes once the account is made.
        WorldRegisterActivity reg = register("ann@example.com", "secret1", "Ann");

        assertTrue(reg.isFinishing());
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // The profile is stored as a map at users/<uid>.
        Map<?, ?> profile = (Map<?, ?>) read("users/" + user.getUid());
        assertEquals("Ann", profile.get("username"));
        assertEquals("ann@example.com", profile.get("email"));

        // The owner follows the mail's link; the app sees it at the next reload
        AuthTestHook.followVerificationLink("ann@example.com");
        // Verification shows only after reload, once idle lets the refresh complete.
        user.reload();
        idle();
        assertTrue(user.isEmailVerified());
        assertEquals("Ann", user.getDisplayName());
    }

    @Test
    public void signInShowsTheUserAndAWrongPasswordItsMessage() {
        account("ann@example.com", "Ann");

        // A wrong password shows its message and leaves no user signed in.
        signIn("ann@example.com", "wrong1");
        assertEquals(menu.getString(R.string.fbex_auth_invalid_pass), snack());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        signIn("ann@example.com", "secret1");
        // After signing in, the footer names the user and the left button turns into Enter.
        TextView footer = world.getView().findViewById(R.id.txtFwFooter);
        assertEquals(menu.getString(R.string.fw_btn_loggedas, "Ann"), footer.getText().toString());
        assertEquals(menu.getString(R.string.fw_btn_enter),
                ((TextView) world.getView().findViewById(R.id.txtFwBtnLeft)).getText().toString());
    }

    @Test
    public void leavingTheTabRightAfterSignInLetsTheLateProfileGo() {
        String uid = account("ann@example.com", "Ann");
        // A picture at profilepics/<uid>.jpg gives the sign-in a picture to fetch after the tab is
        // gone.
        FirebaseStorage.getInstance().getReference().child("profilepics/" + uid + ".jpg").putBytes(new byte[] {1, 2, 3});
        type(world.getView(), R.id.etxFwEmail, "ann@example.com");
        type(world.getView(), R.id.etxFwPassword, "secret1");
        click(world.getView(), R.id.txtFwBtnLeft);

        // The tab goes before its profile and picture arrive a second after the sign-in
        menu.getSupportFragmentManager().beginTransaction().remove(world).commitNow();
        idle(1000);
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void recoverSendsTheMailToAKnownAddress() {
        account("ann@example.com", "Ann");

        type(world.getView(), R.id.etxFwEmail, "ann@example.com");
        click(world.getView(), R.id.txtFwBtnRecoverPass);
        assertEquals(menu.getString(R.string.fb_auth_recovery_sent), snack());

        // An address with no account gives the no-user message instead of a sent mail.
        type(world.getView(), R.id.etxFwEmail, "bob@example.com");
        click(world.getView(), R.id.txtFwBtnRecoverPass);
        assertEquals(menu.getString(R.string.fbex_auth_no_user), snack());
    }

    @Test
    public void enterAsksForTheMailThenOpensTheHomeWithDrawerAndTabs() {
        // Ann exists but has not followed her verification link.
        unverified("ann@example.com", "Ann");

        // Not verified yet: the dialog offers to send the mail again, and until its link is
        // followed the account stays unverified
        assertNull(enter());
        // The neutral button resends the mail; Enter stays refused and the dialog is shown again.
        press(DialogAction.NEUTRAL);
        assertNull(enter());
        assertEquals("Unverified Account", dialog().getTitleView().getText().toString());

        AuthTestHook.followVerificationLink("ann@example.com");
        WorldHomeActivity home = enter();
        assertNotNull(home);
        // The home pager has five pages.
        assertEquals(5, ((ViewPager) home.findViewById(R.id.viewPagerWh)).getAdapter().getCount());
        NavigationView nav = home.findViewById(R.id.navWorld);
        assertEquals("Ann", ((TextView) nav.getHeaderView(0).findViewById(R.id.txtWorldNavName)).getText().toString());
        assertNotNull(nav.getMenu().findItem(R.id.nav_profile));
    }

    @Test
    public void signOutUnregistersTheTokenAndShowsSignIn() {
        String uid = account("ann@example.com", "Ann");
        signIn("ann@example.com", "secret1");
        // Signing in stores a token at tokens/<uid>.
        assertNotNull(read("tokens/" + uid));

        signOut();

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(read("tokens/" + uid));
        assertEquals(menu.getString(R.string.fw_btn_signin),
                ((TextView) world.getView().findViewById(R.id.txtFwBtnLeft)).getText().toString());
        // Signed out, the left button shows sign in again and the footer is hidden.
        assertFalse(world.getView().findViewById(R.id.txtFwFooter).isShown());
    }
}
