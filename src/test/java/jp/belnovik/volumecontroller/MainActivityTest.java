package jp.belnovik.volumecontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * As a rule the server is closed after every test, so each test binds the port afresh.
     */
    @Rule
    public final PcServer pc = new PcServer(8808);
    private ActivityController<MainActivity> main;
    private MainActivity screen;

    /**
     * Arguments are key and label pairs, such as tL1 and x, stored as 0_tL1 = x; rows only show
     * where the preset has a label, so tests label the controls they use.
     */
    private void open(String... labels) {
        SharedPreferences.Editor e = PadActivityTest.preset(false).edit();
        for (int i = 0; i < labels.length; i += 2) {
            e.putString("0_" + labels[i], labels[i + 1]);
        }
        e.commit();
        main = PadActivityTest.openFromPad(R.id.action_main, MainActivity.class);
        screen = main.get();
    }

    private void touch(View v, int action, float x) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, v.getHeight() / 2f, 0));
    }

    /** Holds the bar at a fraction of its track for the given real time, then lets go. */
    private List<String> hold(int bar, float fraction, long millis) throws Exception {
        SeekBar s = screen.findViewById(bar);
        // Maps the fraction onto the track inside the padding: 0 is the left end, 1 the right end
        // and 0.5 the centre.
        float x = s.getPaddingLeft() + fraction * (s.getWidth() - s.getPaddingLeft() - s.getPaddingRight());
        touch(s, MotionEvent.ACTION_DOWN, x);
        // Real time passes, so the slider's timer can fire while the bar is held.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
        touch(s, MotionEvent.ACTION_UP, x);
        // On release the bar springs back to 500.
        assertEquals(500, s.getProgress());
        // Collected first, then 200 ms of sleep and a 300 ms poll must see nothing, which proves
        // the release stopped the stepping.
        List<String> steps = pc.all();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, pc.commands.poll(300, TimeUnit.MILLISECONDS));
        return steps;
    }

    @Test
    public void eachButtonSendsItsCommand() throws Exception {
        open();
        // Ten plain buttons, found by the name button plus the key; each sends its preset command,
        // which preset() set to the key's own name.
        String[] keys = { "L1", "R1", "D1", "U1", "L2", "R2", "D2", "U2", "O", "I" };
        for (String key : keys) {
            screen.findViewById(screen.getResources().getIdentifier("button" + key, "id",
                    screen.getPackageName())).performClick();
        }
        assertEquals(Arrays.asList(keys), pc.all());
    }

    @Test
    public void holdButtonsSendKeyDownWhilePressedAndKeyUpOnRelease() throws Exception {
        // H1 and H2 are only visible with a label; pressing sends KeyDown plus the key and
        // releasing sends KeyUp.
        open("tH1", "Hold", "tH2", "Hold 2");
        for (int id : new int[] { R.id.buttonH1, R.id.buttonH2 }) {
            touch(screen.findViewById(id), MotionEvent.ACTION_DOWN, 1);
            touch(screen.findViewById(id), MotionEvent.ACTION_UP, 1);
        }
        assertEquals(Arrays.asList("KeyDown H1", "KeyUp H1", "KeyDown H2", "KeyUp H2"), pc.all());
    }

    @Test
    public void slidersStepFromTheTimerFasterFurtherOffCentreAndSpringBack() throws Exception {
        open("tL1", "x", "tD1", "y", "tL2", "x", "tD2", "y", "tO", "s");
        int[] bars = { R.id.seekBarX1, R.id.seekBarY1, R.id.seekBarX2, R.id.seekBarY2, R.id.seekBarS };
        // Parallel to bars: the left end (end 0) sends the first command and the right end the
        // second, so the X bars send L and R, the Y bars D and U, and the S bar O and I.
        String[][] sends = { { "L1", "R1" }, { "D1", "U1" }, { "L2", "R2" }, { "D2", "U2" }, { "O", "I" } };
        for (int i = 0; i < bars.length; i++) {
            for (int end = 0; end < 2; end++) {
                // 300 ms held at one end must give at least one step, all in that direction.
                List<String> steps = hold(bars[i], end, 300);
                assertFalse(steps.isEmpty());
                for (String step : steps) {
                    assertEquals(sends[i][end], step);
                }
            }
        }
        // Full deflection steps every 66 ms tick, three quarters every second tick.
        int full = hold(R.id.seekBarX1, 1, 1000).size();
        int threeQuarters = hold(R.id.seekBarX1, 0.75f, 1000).size();
        // Over 1000 ms that is roughly 15 steps against 7; the bounds leave room for jitter in
        // real timing.
        assertTrue(full + " vs " + threeQuarters, full >= 8 && threeQuarters < full * 3 / 4);
    }

    @Test
    public void aSliderHeldWhileTheScreenIsRecreatedStopsStepping() throws Exception {
        open("tL1", "x");
        SeekBar s = screen.findViewById(R.id.seekBarX1);
        // Touched at the right end and not released before the screen is recreated.
        touch(s, MotionEvent.ACTION_DOWN, s.getWidth());
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // The first step, R1, shows the timer was running.
        assertEquals("R1", pc.next());
        main.recreate();
        // Drops any step sent during recreation; then 300 ms of sleep and a 300 ms poll must see
        // nothing from the old screen's timer.
        pc.all();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, pc.commands.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void speedBarSendsItsLevelAndTheArrowsStepItWithinZeroToNine() throws Exception {
        // Worked trace: the right end sets 9 and sends T9; left steps to 8 (T8) and right back to
        // 9 (T9); the second right stays at 9 and sends nothing; the left end sends T0, and the
        // last left stays at 0 silently.
        open("tT", "Speed");
        SeekBar bar = screen.findViewById(R.id.seekBarT);
        Button left = screen.findViewById(R.id.buttonT_L);
        Button right = screen.findViewById(R.id.buttonT_R);
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth());
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth());
        left.performClick();
        right.performClick();
        right.performClick();
        assertEquals(9, bar.getProgress());
        touch(bar, MotionEvent.ACTION_DOWN, 0);
        touch(bar, MotionEvent.ACTION_UP, 0);
        left.performClick();
        assertEquals(0, bar.getProgress());
        assertEquals(Arrays.asList("T9", "T8", "T9", "T0"), pc.all());
    }

    @Test
    public void rowsShowOnlyWhereTheCurrentPresetHasLabels() {
        // Makes preset 1 current with only tR1 and tH2 labelled: the X1 row shows for tR1 alone,
        // the Y1 and speed rows hide, and the hold row shows only H2, with its label as the button
        // text.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("preset", 1).putString("1_tR1", "right").putString("1_tH2", "hold").commit();
        open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutX1).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.layoutY1).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.layoutT).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutH).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.buttonH1).getVisibility());
        Button h2 = screen.findViewById(R.id.buttonH2);
        assertEquals(View.VISIBLE, h2.getVisibility());
        assertEquals("hold", h2.getText().toString());
    }

    @Test
    public void withNoAddressTheScreenAsksForIt() {
        // No preset() call here, so no address is stored; the pad's own prompt is cancelled first.
        ActivityController<PadActivity> pad = Robolectric.buildActivity(PadActivity.class).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(pad.get()).clickMenuItem(R.id.action_main);
        ActivityController<MainActivity> main = Robolectric.buildActivity(
                MainActivity.class, shadowOf(pad.get()).getNextStartedActivity()).setup();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(main.get());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling stores nothing.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sp.contains("ipaddress"));

        // While no address is stored, the screen asks again after a pause and resume.
        main.pause().resume();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("127.0.0.1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("127.0.0.1", sp.getString("ipaddress", null));
    }
}
