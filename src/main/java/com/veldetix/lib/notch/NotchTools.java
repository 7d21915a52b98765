/*
 * Full-screen helpers for displays with a cutout. One method keeps the window out of the cutout on
 * Android 9 and later, and hides the status and navigation bars in sticky immersive mode.
 * getNotchHeight reports the top safe inset, or 0.
 */
package com.veldetix.lib.notch;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

public class NotchTools {

    /**
     * The class holds no state, so a new instance each time behaves the same as a shared one.
     */
    public static NotchTools getFullScreenTools() {
        return new NotchTools();
    }

    public void fullScreenDontUseStatusForOnWindowFocusChanged(Activity activity) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = window.getAttributes();
            // With NEVER, window content is never laid out into the cutout area.
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
            window.setAttributes(params);
        }
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public int getNotchHeight(Window window) {
        // Before Android 9, before the view is attached (getRootWindowInsets is null), or with no
        // cutout, the result is 0.
        WindowInsets insets = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? window.getDecorView().getRootWindowInsets() : null;
        return insets != null && insets.getDisplayCutout() != null ? insets.getDisplayCutout().getSafeInsetTop() : 0;
    }
}
