/*
 * Robolectric tests of the key assignment screen, opened through the pad's menu with preset 0
 * filled in by PadActivityTest.preset. They cover several behaviours: the twelve-entry preset
 * spinner, whose pick loads that preset and becomes what the main screen sends, and instant saving
 * of labels, the check box and the sensitivity bar under the current preset's prefix. They also
 * cover key capture from a local PcServer when a key field gains focus, clearing a field by long
 * press, touching blank space, and the defaults Assigns.load gives for each OS and preset.
 */
package jp.belnovik.volumecontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class KeyassignTest {

    private KeyassignActivity screen;
    /**
     * The default shared preferences that preset returns, read back to check what the screen
     * saved.
     */
    private SharedPreferences sp;

    private void open() {
        sp = PadActivityTest.preset(false);
        screen = PadActivityTest.openFromPad(R.id.action_keyassign, KeyassignActivity.class).get();
        // A touch screen: touches, which these tests hand to the views directly, put it in touch mode.
        screen.getWindow().getDecorView().getViewRootImpl().touchModeChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EditText field(int id) {
        return screen.findViewById(id);
    }

    /**
     * Both events carry the same time, so a DOWN followed by an UP is a tap; a long press needs
     * the looper advanced between them, as longPressOnAKeyFieldClearsIt does.
     */
    private void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Runs the main looper until the condition holds, for two seconds at most. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Each of the 100 rounds sleeps 20 ms of real time, so other threads such as the PcServer
        // thread can progress, then runs 20 ms of main-looper time for what they posted.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Asserting after the loop makes a timeout fail the test instead of passing silently.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void pickingAPresetLoadsItAndMakesItCurrent() throws Exception {
        open();
        // Written after the screen opened, so it can only appear if picking preset 3 reloads from
        // the preferences.
        sp.edit().putString("3_L1", "Saved3").commit();
        Spinner preset = screen.findViewById(R.id.preset);
        // Index 0 is named Volume and indexes 1 to 11 are Preset n, giving 12 entries.
        assertEquals(12, preset.getCount());
        assertEquals("Volume", preset.getItemAtPosition(0));
        assertEquals("Preset 11", preset.getItemAtPosition(11));

        preset.setSelection(3);
        await(() -> "Saved3".equals(field(R.id.L1).getText().toString()));
        assertEquals("Preset 3", field(R.id.preset_name).getText().toString());
        // Preset 3 has no stored labels, so tL1 is blank, while preset 0 below shows its default
        // Vol-.
        assertEquals("", field(R.id.tL1).getText().toString());
        preset.setSelection(0);
        await(() -> "L1".equals(field(R.id.L1).getText().toString()));
        assertEquals("Vol-", field(R.id.tL1).getText().toString());
        // Picking 3 again after 0 checks that every change reloads, not only the first.
        preset.setSelection(3);
        await(() -> "Saved3".equals(field(R.id.L1).getText().toString()));

        // Port 8808 receives the main screen's commands, while key capture below uses port 8809.
        try (PcServer pc = new PcServer(8808)) {
            MainActivity main = PadActivityTest.openFromPad(R.id.action_main, MainActivity.class).get();
            main.findViewById(R.id.buttonL1).performClick();
            // The main screen uses the preset last picked here, so buttonL1 sends preset 3's
            // stored command.
            assertEquals("Saved3", pc.next());
        }
    }

    @Test
    public void editsAreSavedAtOnceAndShownAgain() {
        open();
        field(R.id.preset_name).setText("Mine");
        field(R.id.tL1).setText("Left");
        CheckBox soft = screen.findViewById(R.id.soft_sensitive);
        soft.performClick();
        SeekBar sensitivity = screen.findViewById(R.id.sensitivity);
        // A touch at the bar's full width moves it to its maximum, which is saved as 100.
        touch(sensitivity, MotionEvent.ACTION_DOWN, sensitivity.getWidth(), 1);
        touch(sensitivity, MotionEvent.ACTION_UP, sensitivity.getWidth(), 1);
        // Nothing runs between the edits and these reads, so each change reached the preferences
        // at once under the current preset's 0_ prefix.
        assertEquals("Mine", sp.getString("0_preset_name", null));
        assertEquals("Left", sp.getString("0_tL1", null));
        assertTrue(sp.getBoolean("0_soft_sensitive", false));
        assertEquals(100, sp.getInt("0_sensitivity", 0));

        // A new screen must show the saved values again, and the pad that openFromPad creates
        // loads the same label into its static tL1.
        screen = PadActivityTest.openFromPad(R.id.action_keyassign, KeyassignActivity.class).get();
        assertEquals("Mine", field(R.id.preset_name).getText().toString());
        assertEquals("Left", field(R.id.tL1).getText().toString());
        assertTrue(((CheckBox) screen.findViewById(R.id.soft_sensitive)).isChecked());
        assertEquals(100, ((SeekBar) screen.findViewById(R.id.sensitivity)).getProgress());
        assertEquals("Left", PadActivity.tL1);
    }

    @Test
    public void focusingAKeyFieldCapturesThePcKeyAndMovesRight() throws Exception {
        open();
        try (PcServer pc = new PcServer(8809)) {
            // Replies end at NUL and each KeySet connection takes the next one, so L1 receives
            // VolumeUp and the field to its right, R1, receives B.
            pc.replies.add("VolumeUp\0");
            pc.replies.add("B\0");
            EditText l1 = field(R.id.L1);
            EditText r1 = field(R.id.R1);
            // Tapping L1 focuses it, which starts the capture: one KeySet is sent per field.
            touch(l1, MotionEvent.ACTION_DOWN, 1, 1);
            touch(l1, MotionEvent.ACTION_UP, 1, 1);
            await(() -> "B".equals(r1.getText().toString()));
            assertEquals("VolumeUp", l1.getText().toString());
            // Focus has left R1 after its key arrived.
            assertFalse(r1.isFocused());
            assertEquals("KeySet", pc.next());
            assertEquals("KeySet", pc.next());
            assertEquals("VolumeUp", sp.getString("0_L1", null));
            assertEquals("B", sp.getString("0_R1", null));

            // No key: the capture ends and the field loses focus, unchanged.
            pc.replies.add("\0");
            EditText d1 = field(R.id.D1);
            d1.requestFocus();
            await(() -> !d1.isFocused());
            assertEquals("D1", d1.getText().toString());
        }
    }

    @Test
    public void longPressOnAKeyFieldClearsIt() {
        open();
        EditText t5 = field(R.id.T5);
        assertEquals("T5", t5.getText().toString());
        touch(t5, MotionEvent.ACTION_DOWN, 1, 1);
        // Advancing past the long-press timeout while the finger is still down turns the touch
        // into a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 10));
        touch(t5, MotionEvent.ACTION_UP, 1, 1);
        // The field is emptied rather than reset to its key name, and the empty text is saved.
        assertEquals("", t5.getText().toString());
        assertEquals("", sp.getString("0_T5", null));
    }

    @Test
    public void touchingBlankSpaceHidesTheKeyboardTakesFocusOffAndScrolls() {
        open();
        EditText label = field(R.id.tL1);
        label.requestFocus();
        InputMethodManager imm = (InputMethodManager) screen.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is shown first, so the assertion below proves the blank touch hid it.
        imm.showSoftInput(label, 0);
        // Right of the check box, which is only as wide as its text.
        CheckBox soft = screen.findViewById(R.id.soft_sensitive);
        int[] at = new int[2];
        soft.getLocationInWindow(at);
        View decor = screen.getWindow().getDecorView();
        // Two pixels in from the right edge at the check box's height: inside the layout but on no
        // child view.
        float x = decor.getWidth() - 2;
        float y = at[1] + soft.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Focus may be dropped or may land on some view that is not a text field; either way no
        // EditText keeps it.
        assertTrue(screen.getCurrentFocus() == null || !(screen.getCurrentFocus() instanceof EditText));
        assertFalse(shadowOf(imm).isSoftInputVisible());

        // Dragging up 200 px over 150 ms from that blank spot must still scroll the check box's
        // grandparent container.
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, y - 100, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x, y - 200, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, x, y - 200, 0));
        assertTrue(((View) soft.getParent().getParent()).getScrollY() > 0);
    }

    @Test
    public void clientTakesTheKeyUpToItsNulAndGivesUpWithNoReply() throws Exception {
        open();
        EditText label = field(R.id.tL1);
        try (PcServer pc = new PcServer(8809)) {
            label.requestFocus();
            // A single reply with bytes after its NUL: only the part before the NUL counts.
            pc.replies.add("AB\0CD");
            // Sends the KeySet byte directly; the key goes into the focused field, here the label
            // tL1, and sendData returns true.
            assertTrue(new Client("127.0.0.1", 8809).sendData(new byte[] { -1 }));
            assertEquals("AB", label.getText().toString());

            label.requestFocus();
            // No reply is queued now, so PcServer leaves the connection unanswered; sendData gives
            // up, returns false and leaves the text as it was.
            assertFalse(new Client("127.0.0.1", 8809).sendData(new byte[] { -1 }));
            assertEquals("AB", label.getText().toString());
        }
    }

    @Test
    public void defaultsComeFromTheOsAndThePreset() {
        SharedPreferences prefs = PadActivityTest.preset(false);
        // init runs once, with the application context, before any load; each load then reads os
        // and preset p from the values written here.
        Assigns.init(RuntimeEnvironment.getApplication());
        for (String os : new String[] { "Windows", "macOS" }) {
            prefs.edit().putString("os", os).commit();
            for (int p = 0; p < 12; p++) {
                Assigns.load(p);
                assertEquals(os, Assigns.os);
                // For preset 0, L1 comes from what preset() stored, while the name and tR1 have no
                // stored value and show the defaults; presets 1 to 11 get Preset n and blanks,
                // under either OS.
                assertEquals(p == 0 ? "Volume" : "Preset " + p, Assigns.preset_name);
                assertEquals(p == 0 ? "Vol+" : "", Assigns.tR1);
                assertEquals(p == 0 ? "L1" : "", Assigns.L1);
            }
        }
    }
}
