/*
 * Drives DrarovexGLActivity through its whole life cycle and calls its key, activity result,
 * surface and low-memory callbacks directly. The only checks are the keep-screen-on window flag
 * and the return value of the key handlers; everything else passes if nothing throws.
 */
package com.drarovex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DrarovexGLActivityTest {
    @Test
    public void forwardsLifeCycleKeysResultsAndSurfaceToNativeCode() {
        ActivityController<DrarovexGLActivity> controller =
                Robolectric.buildActivity(DrarovexGLActivity.class).create().start().resume();
        DrarovexGLActivity activity = controller.get();
        // FLAG_KEEP_SCREEN_ON must already be set once the activity has been created and resumed.
        assertNotEquals(0, activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE);
        // Both key handlers return false for the space key, so the key is not reported as
        // consumed.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_SPACE, key));
        assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_SPACE, key));
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        // The surface callbacks get a null holder; 640 by 480 RGBA_8888 is just a size and format
        // to pass on.
        activity.surfaceCreated(null);
        activity.surfaceChanged(null, PixelFormat.RGBA_8888, 640, 480);
        activity.surfaceDestroyed(null);
        activity.onLowMemory();
        controller.pause().stop().destroy();
    }
}
