/*
 * Checks the settings screen from end to end under Robolectric, by opening it from the pad's menu,
 * changing preferences through the screen's own rows and dialogs, and then returning to the pad to
 * see the new values used. Both tests share the pad controller that openSettings creates, so
 * openSettings must run before backToPad or any use of pad. The first test shows the new address
 * and OS take effect through a real socket and the key assignment screen. The second checks which
 * rows start a browser intent.
 */
package jp.belnovik.volumecontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The pad activity built by openSettings, kept so that backToPad can resume this same instance
     * and the test can then touch it; it stays null until openSettings runs.
     */
    private ActivityController<PadActivity> pad;

    /**
     * Robolectric only records the intent the menu click starts, so it is taken here and used to
     * build SettingsActivity; the pad is paused and stopped first, as Android does when another
     * screen covers it.
     */
    private ActivityController<SettingsActivity> openSettings() {
        pad = Robolectric.buildActivity(PadActivity.class).setup();
        shadowOf(pad.get()).clickMenuItem(R.id.action_settings);
        Intent started = shadowOf(pad.get()).getNextStartedActivity();
        pad.pause().stop();
        return Robolectric.buildActivity(SettingsActivity.class, started).setup();
    }

    /**
     * Runs the lifecycle calls Android makes on going back: Settings is destroyed, then the pad
     * gets restart, start and resume on the same instance.
     */
    private void backToPad(ActivityController<SettingsActivity> settings) {
        settings.pause().stop().destroy();
        pad.restart().start().resume();
    }

    @Test
    public void addressAndOsChosenInSettingsApplyBackOnThePad() throws Exception {
        // An address where nothing listens: the pad's commands are lost until Settings changes it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ipaddress", "127.0.0.2").commit();
        ActivityController<SettingsActivity> settings = openSettings();
        PreferenceScreen screen = settings.get().getPreferenceScreen();
        EditTextPreference address = (EditTextPreference) screen.findPreference("ipaddress");
        // Clicking row 0 opens the address dialog, so getDialog below returns it and its positive
        // button can commit the typed text.
        screen.onItemClick(null, null, 0, 0);
        EditText typed = address.getEditText();
        typed.setText("127.0.0.1");
        ((AlertDialog) address.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so that the work the OK click posted has run before the OS value
        // is set.
        shadowOf(Looper.getMainLooper()).idle();
        // What choosing macOS in the OS list stores (its dialog dismisses itself through a view
        // post that Robolectric's unattached dialog window never runs).
        ((ListPreference) screen.findPreference("os")).setValue("macOS");
        backToPad(settings);

        try (PcServer pc = new PcServer(8808)) {
            long down = SystemClock.uptimeMillis();
            PadActivityTest.touch(pad.get(), down, MotionEvent.ACTION_DOWN, 0, 20, 200);
            // Each step moves 20 in the first coordinate and 30 in the second, so the drag goes
            // from (20, 50) at s = 1 to (160, 260) at s = 8, before the release at (200, 260).
            for (int s = 1; s <= 8; s++) {
                PadActivityTest.touch(pad.get(), down, MotionEvent.ACTION_MOVE, 20 * s, 20 + 30 * s, 200);
            }
            PadActivityTest.touch(pad.get(), down, MotionEvent.ACTION_UP, 200, 260, 200);
            assertEquals("VolumeUp", pc.next());
        }
        // The OS picked in the list must also reach the app-wide setting in Assigns once the pad
        // resumes.
        assertEquals("macOS", Assigns.os);
        KeyassignActivity keys = PadActivityTest.openFromPad(R.id.action_keyassign, KeyassignActivity.class).get();
        // With macOS chosen, L1 on the key assignment screen is expected to show VolumeDown.
        assertEquals("VolumeDown", ((EditText) keys.findViewById(R.id.L1)).getText().toString());
    }

    @Test
    public void linkRowOpensItsUrlAndARowWithoutOneDoesNothing() {
        ActivityController<SettingsActivity> settings = openSettings();
        PreferenceScreen screen = settings.get().getPreferenceScreen();
        // Row 2 is the link row, and clicking it should start an ACTION_VIEW intent for its URL.
        screen.onItemClick(null, null, 2, 0);
        Intent view = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://belnovik.jp/", view.getDataString());

        // A LinkPreference built from only a context carries no URL; added last it sits at
        // position 3, and clicking it must start no activity.
        screen.addPreference(new LinkPreference(settings.get()));
        screen.onItemClick(null, null, 3, 0);
        assertNull(shadowOf(settings.get()).getNextStartedActivity());
    }
}
