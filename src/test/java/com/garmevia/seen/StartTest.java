/*
 * Checks the first screens the app reaches, both started through StartApp. One test uses menu(),
 * where consent is already answered, and checks the four menu tabs and switching between their
 * fragments. The other uses start() on a fresh launch, declines the consent dialog and checks both
 * stored flags and the settings icon.
 */
package com.garmevia.seen;

import android.view.View;
import android.widget.LinearLayout;

import androidx.test.core.app.ApplicationProvider;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensMenuWithItsTabs() throws Exception {
        MenuActivity menu = StartApp.menu();

        LinearLayout tabs = menu.findViewById(R.id.llyMenuTabs);
        // The shop fragment is already added but hidden at start, so a tab switch shows and hides
        // fragments instead of replacing them.
        assertEquals(4, tabs.getChildCount());
        assertTrue(menu.getSaveFragment().isVisible());
        assertTrue(menu.getShopFragment().isAdded() && menu.getShopFragment().isHidden());

        tabs.getChildAt(2).performClick();
        // Idles so the click's fragment transaction has run before visibility is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(menu.getShopFragment().isVisible());
        assertTrue(menu.getSaveFragment().isHidden());
        assertTrue(menu.getSaveFragment().isAdded());
    }

    @Test
    public void firstLaunchAsksForAdConsent() throws Exception {
        MenuActivity menu = (MenuActivity) StartApp.start();
        View settings = menu.getSaveFragment().getView().findViewById(R.id.imgFbotSaveSettings);
        // The settings icon stays invisible until the consent question is answered.
        assertEquals(View.INVISIBLE, settings.getVisibility());

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // NEGATIVE declines. Each getBoolean default below is the opposite of the expected value,
        // so a key that was never written fails the assertion.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(Utils.prefs(ApplicationProvider.getApplicationContext())
                .getBoolean(Utils.PREFS_KEY_GDPR_CONSENT_ASKED, false));
        assertFalse(Utils.prefs(ApplicationProvider.getApplicationContext())
                .getBoolean(Utils.PREFS_KEY_GDPR_CONSENT, true));
        assertEquals(View.VISIBLE, settings.getVisibility());
    }
}
