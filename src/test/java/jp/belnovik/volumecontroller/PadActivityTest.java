/*
 * Robolectric tests of the gesture pad, which turns touches into commands sent to a PcServer on
 * port 8808; preset and openFromPad are shared with the other test classes. Built MotionEvents
 * with one or two fingers drive swipes (R1, L1, D1, U1, or the 2 keys with two fingers), spread
 * and pinch (I, O), and holds (KeyDown and KeyUp for H1 or H2). They also drive taps that send T
 * by height, and the drawing of labels and the touch glow. The last test checks how the static
 * adjust step follows the shorter screen side and the clamped sensitivity.
 */
package jp.belnovik.volumecontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The pad on Robolectric's 320 x 470 px display: adjust = 320 * 2 / 20 = 32 px. */
@RunWith(RobolectricTestRunner.class)
public class PadActivityTest {

    /**
     * Every command key of a preset; preset() stores each one as its own name, so a received
     * command names the key that fired.
     */
    static final String[] KEYS = { "L1", "R1", "D1", "U1", "L2", "R2", "D2", "U2", "O", "I",
            "H1", "H2", "T0", "T1", "T2", "T3", "T4", "T5", "T6", "T7", "T8", "T9" };

    @Rule
    public final PcServer pc = new PcServer(8808);
    private ActivityController<PadActivity> controller;
    private PadActivity pad;
    /**
     * Start time of the current gesture, set by press and given to every event until lift so they
     * form one gesture.
     */
    private long down;

    /** Preset 0 as the key assignment screen stores it: each key's command is its own name. */
    static SharedPreferences preset(boolean softSensitive) {
        SharedPreferences.Editor e = PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ipaddress", "127.0.0.1").putBoolean("0_soft_sensitive", softSensitive);
        for (String key : KEYS) {
            e.putString("0_" + key, key);
        }
        e.commit();
        // commit writes synchronously, so the returned preferences already hold these values.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Opens a screen the way the pad's menu item does. */
    static <T extends Activity> ActivityController<T> openFromPad(int item, Class<T> screen) {
        // The pad is created first so the screen starts from the same intent its menu item builds.
        PadActivity pad = Robolectric.setupActivity(PadActivity.class);
        shadowOf(pad).clickMenuItem(item);
        return Robolectric.buildActivity(screen, shadowOf(pad).getNextStartedActivity()).setup();
    }

    private void start(boolean softSensitive) {
        preset(softSensitive);
        controller = Robolectric.buildActivity(PadActivity.class).setup();
        pad = controller.get();
    }

    private void touch(int action, long time, float... xy) {
        touch(pad, down, action, time, xy);
    }

    /** Hands the pad a touch event of the gesture that began at down, as the system would. */
    static void touch(Activity pad, long down, int action, long time, float... xy) {
        // xy holds x0, y0, x1, y1 and so on: one pointer per pair, with ids 0 and 1 in order.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The event time is down + time, so time is milliseconds into the gesture; the time
        // thresholds in the tests below are reached through these values.
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down + time, action, n, props, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    private void press(float... xy) {
        down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 0, xy[0], xy[1]);
        if (xy.length > 2) {
            // The second finger goes down at pointer index 1, which is encoded in the action's
            // index bits.
            touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, xy);
        }
    }

    private void lift(long time, float... xy) {
        if (xy.length > 2) {
            // Lifts the second finger first, mirroring press, then the last one.
            touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), time, xy);
        }
        touch(MotionEvent.ACTION_UP, time, xy[0], xy[1]);
    }

    /**
     * Fingers at xy, each moved by (dx, dy) every 20 ms for the given steps; spread moves the
     * second finger further right each step. Returns the commands that reached the PC.
     */
    private List<String> drag(float[] xy, float dx, float dy, float spread, int steps) throws Exception {
        press(xy);
        float[] p = xy.clone();
        for (int s = 1; s <= steps; s++) {
            for (int i = 0; i < p.length; i += 2) {
                // Only the fingers after the first (i > 0) get spread added, so spread widens or
                // narrows the gap.
                p[i] += dx + (i > 0 ? spread : 0);
                p[i + 1] += dy;
            }
            touch(MotionEvent.ACTION_MOVE, 20 * s, p);
        }
        // The lift comes one 20 ms step after the last move, with the fingers where they ended.
        lift(20 * steps + 20, p);
        return pc.all();
    }

    @Test
    public void horizontalSwipeSendsR1L1AndWithTwoFingersR2L2() throws Exception {
        start(false);
        // 30 px every 20 ms: recognised past a quarter of the 500 ms long-press timeout (step 7),
        // then once more every second step, when the travel passes adjust.
        assertEquals(Arrays.asList("R1", "R1", "R1"), drag(new float[] { 20, 200 }, 30, 0, 0, 12));
        // Mirror of the first drag: starting at 300 and moving left gives L1 three times.
        assertEquals(Arrays.asList("L1", "L1", "L1"), drag(new float[] { 300, 200 }, -30, 0, 0, 12));
        // Two fingers 60 px apart vertically move together: the same count, but as R2.
        assertEquals(Arrays.asList("R2", "R2", "R2"), drag(new float[] { 20, 200, 20, 260 }, 30, 0, 0, 12));
        assertEquals(Arrays.asList("L2", "L2", "L2"), drag(new float[] { 300, 200, 300, 260 }, -30, 0, 0, 12));
    }

    @Test
    public void verticalSwipeSendsD1U1AndWithTwoFingersD2U2() throws Exception {
        start(false);
        // Vertical drags start at 20 or 450, so twelve 30 px steps stay on the 470 px display (20
        // + 360 = 380, 450 - 360 = 90).
        assertEquals(Arrays.asList("D1", "D1", "D1"), drag(new float[] { 160, 20 }, 0, 30, 0, 12));
        assertEquals(Arrays.asList("U1", "U1", "U1"), drag(new float[] { 160, 450 }, 0, -30, 0, 12));
        assertEquals(Arrays.asList("D2", "D2", "D2"), drag(new float[] { 100, 20, 200, 20 }, 0, 30, 0, 12));
        assertEquals(Arrays.asList("U2", "U2", "U2"), drag(new float[] { 100, 450, 200, 450 }, 0, -30, 0, 12));
    }

    @Test
    public void spreadingSendsIAndPinchingSendsO() throws Exception {
        start(false);
        // Each step the first finger moves 6 px left and the second 6 px right: the spread
        // grows by 12 px while the midpoint stays put.
        List<String> in = drag(new float[] { 130, 235, 190, 235 }, -6, 0, 12, 10);
        assertTrue(in.toString(), in.size() >= 2 && in.stream().allMatch("I"::equals));
        // The gap shrinks from 240 to 120 px, which must give only O commands.
        List<String> out = drag(new float[] { 40, 235, 280, 235 }, 6, 0, -12, 10);
        assertTrue(out.toString(), out.size() >= 2 && out.stream().allMatch("O"::equals));
    }

    @Test
    public void holdingStillSendsKeyDownAndLiftingKeyUp() throws Exception {
        start(false);
        long timeout = ViewConfiguration.getLongPressTimeout();
        press(160, 235);
        // With one finger held still, running the looper past the timeout fires KeyDown H1 without
        // any move event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(timeout + 10));
        assertEquals("KeyDown H1", pc.next());
        lift(timeout + 100, 160, 235);
        assertEquals("KeyUp H1", pc.next());

        press(100, 235, 200, 235);
        // With two fingers, a MOVE event timed past the timeout triggers KeyDown H2, even with no
        // movement.
        touch(MotionEvent.ACTION_MOVE, timeout + 50, 100, 235, 200, 235);
        assertEquals("KeyDown H2", pc.next());
        lift(timeout + 100, 100, 235, 200, 235);
        // all() checks that KeyUp H2 is the only command, so lifting the first finger sends
        // nothing more.
        assertEquals(Arrays.asList("KeyUp H2"), pc.all());
    }

    @Test
    public void tapSendsTByItsHeight() throws Exception {
        start(false);
        float[] heights = { 10, 100, 460 };
        for (float y : heights) {
            // Each tap is a DOWN and an UP 50 ms later, with no movement.
            press(160, y);
            lift(50, 160, y);
        }
        // 470 px high: 10 is in the top band (< 14 %), 100 in the next (< 23 %), 460 at the bottom.
        assertEquals(Arrays.asList("T9", "T8", "T0"), pc.all());
    }

    @Test
    public void padDrawsTheLabelsAndTheTouchGlow() throws Exception {
        start(false);
        press(160, 300);
        // A 1 px move makes this a moving touch, so the glow is drawn around it.
        touch(MotionEvent.ACTION_MOVE, 30, 161, 300);
        // The pad's drawing view: the first child of the first child of the content frame.
        View view = ((ViewGroup) ((ViewGroup) pad.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        // Robolectric's legacy canvas records the draw calls, which the asserts below inspect.
        ShadowLegacyCanvas drawn = (ShadowLegacyCanvas) Shadow.extract(canvas);
        // Preset 0's labels, and the glow around the moving finger.
        assertEquals(2, drawn.getTextHistoryCount());
        // The left text is tL1's default Vol- with an arrow, and the right text is tR1's default
        // Vol+.
        assertEquals("Vol- ← ", drawn.getDrawnTextEvent(0).text);
        assertEquals(" → Vol+", drawn.getDrawnTextEvent(1).text);
        assertEquals(1, drawn.getCirclePaintHistoryCount());
        // The circle is centred at x = 161, where the finger moved to.
        assertEquals(161, drawn.getDrawnCircle(0).centerX, 0);
    }

    @Test
    public void softSensitivityGainGrowsWithDistanceFromTheTouchStart() throws Exception {
        // Plain: every pixel counts once. Soft: a step counts |x - start| * 2 / 320 times, so
        // little near the start and more than once past half the width.
        start(false);
        // Plain mode: nine steps of 17 px (153 px in all) give two commands.
        assertEquals(2, drag(new float[] { 20, 200 }, 17, 0, 0, 9).size());
        assertEquals(3, drag(new float[] { 20, 200 }, 30, 0, 0, 12).size());
        // start runs preset again, now with 0_soft_sensitive set, and builds a new pad that reads
        // it.
        start(true);
        assertEquals(1, drag(new float[] { 20, 200 }, 17, 0, 0, 9).size());
        // The 30 px drag passes 160 px from its start at step 6 (180 px), so later steps count
        // more than once: 6 commands against 3.
        assertEquals(6, drag(new float[] { 20, 200 }, 30, 0, 0, 12).size());
    }

    @Test
    @Config(qualifiers = "w400dp-h600dp")
    public void adjustComesFromTheShorterSideAndTheClampedSensitivity() {
        start(false);
        // The shorter side is 400 and the default sensitivity is 20, so adjust = 400 * 2 / 20 =
        // 40.
        assertEquals(400 * 2 / 20, PadActivity.adjust, 0);
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(pad.getResources().getConfiguration());
        // Rotated, the width is 600, but adjust still uses the shorter side and stays 40.
        assertEquals(600, PadActivity.disp_size.x);
        assertEquals(400 * 2 / 20, PadActivity.adjust, 0);

        preset(false).edit().putInt("0_sensitivity", 0).commit();
        start(false);
        // Sensitivity 0 is clamped up to 1: 400 * 2 / 1 = 800.
        assertEquals(400 * 2, PadActivity.adjust, 0);
        preset(false).edit().putInt("0_sensitivity", 250).commit();
        start(false);
        // Sensitivity 250 is clamped down to 100: 400 * 2 / 100 = 8.
        assertEquals(400 * 2 / 100, PadActivity.adjust, 0);
    }
}
