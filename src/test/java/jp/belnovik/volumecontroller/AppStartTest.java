/*
 * Robolectric tests of start-up and navigation. On a first launch with no stored address, the pad
 * shows exactly one prompt with a pre-filled field, and confirming it stores the typed text under
 * ipaddress. Each pad menu item then starts its own screen, and that screen must build from the
 * started intent without error.
 */
package jp.belnovik.volumecontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstStartAsksOnceForTheAddressAndStoresIt() {
        PadActivity pad = Robolectric.setupActivity(PadActivity.class);
        // Robolectric gives each test fresh preferences, so no address is stored and the address
        // prompt is the only dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText address = (EditText) shadowOf(dialog).getView();
        assertEquals("192.168.", address.getText().toString());
        address.setText("127.0.0.1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main thread, so the preference is written before
        // it is read below.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("127.0.0.1",
                PreferenceManager.getDefaultSharedPreferences(pad).getString("ipaddress", null));
    }

    @Test
    public void eachMenuItemOpensItsScreen() {
        PadActivity pad = Robolectric.setupActivity(PadActivity.class);
        // The two arrays are parallel: items[i] must open screens[i].
        int[] items = { R.id.action_main, R.id.action_keyassign, R.id.action_settings };
        Class<?>[] screens = { MainActivity.class, KeyassignActivity.class, SettingsActivity.class };
        for (int i = 0; i < items.length; i++) {
            shadowOf(pad).clickMenuItem(items[i]);
            Intent started = shadowOf(pad).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Builds each screen from the exact intent the pad started, so it starts as it would
            // in the app.
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<Activity>) screens[i], started)
                    .setup().get();
            assertNotNull(screen.getWindow().getDecorView());
        }
    }
}
