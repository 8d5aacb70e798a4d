/*
 * Makes getCurrentFocus return the view that actually has focus in the activity's window, so
 * focus-dependent code behaves as on a device.
 */
package jp.belnovik.volumecontroller;

import android.app.Activity;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric's Activity reports only a focus that a test set by hand; this one reports the
 * window's focused view, as Android does (the key assignment screen reads it).
 */
@Implements(Activity.class)
public class WindowFocusShadow extends ShadowActivity {
    /**
     * Robolectric injects the shadowed activity here, and its real window supplies the focus.
     */
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected View getCurrentFocus() {
        return activity.getWindow().getCurrentFocus();
    }
}
