/*
 * Checks the refusals behind the account jobs, after start() and through the World8App helpers:
 * registration errors in the register screen's own snack, a required version value written to the
 * server, and which avatar shows after one user signs out and another logs in.
 */
package com.garmevia.seen.net;

import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.garmevia.seen.R;
import com.garmevia.seen.view.SnackView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.garmevia.seen.net.World8App.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The rules the account jobs rest on: what registration refuses, the version check, and what
 * sign-out forgets.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    @Before
    public void setUp() throws Exception {
        start();
    }

    @Test
    public void registerRefusesAMissingNameABadAddressAndATakenOne() {
        // An empty name is refused with the mandatory-field warning.
        WorldRegisterActivity reg = register("ann@example.com", "secret1", "");
        assertEquals(reg.getString(R.string.mandatory_field_warning), snackOf(reg));

        reg = register("ann-at-example.com", "secret1", "Ann");
        assertEquals(reg.getString(R.string.fbex_auth_invalid_email), snackOf(reg));
        // The screen stays open after a refused registration.
        assertFalse(reg.isFinishing());

        account("ann@example.com", "Ann");
        reg = register("ann@example.com", "secret1", "Ann Two");
        assertEquals(reg.getString(R.string.fbex_auth_email_exists), snackOf(reg));
        assertFalse(reg.isFinishing());
    }

    @Test
    public void enterIsRefusedWhenTheServerAsksForANewerVersion() {
        account("ann@example.com", "Ann");
        // The swmandver value makes login return no home screen and show the update message.
        write("swmandver", 3);

        assertNull(login("ann@example.com"));
        assertEquals("An update to the latest version is required", snack());
    }

    @Test
    public void signOutForgetsThePictureOfTheLastUser() {
        String ann = account("ann@example.com", "Ann");
        // Only Ann has a picture; Bob has none.
        FirebaseStorage.getInstance().getReference().child("profilepics/" + ann + ".jpg").putBytes(new byte[] {1, 2, 3});
        account("bob@example.com", "Bob");
        signIn("ann@example.com", "secret1");
        signOut();

        WorldHomeActivity home = login("bob@example.com");
        assertNotNull(home);
        ImageView avatar = ((NavigationView) home.findViewById(R.id.navWorld)).getHeaderView(0).findViewById(R.id.imgWorldNav);
        // Bob's avatar must not be a RoundedBitmapDrawable, so Ann's picture does not carry over
        // to him.
        assertFalse(avatar.getDrawable() instanceof RoundedBitmapDrawable);
    }

    private static String snackOf(WorldRegisterActivity reg) {
        // The register screen's snack is read through SnackView.getContent.
        return ((SnackView) reg.findViewById(R.id.snackView)).getContent();
    }
}
