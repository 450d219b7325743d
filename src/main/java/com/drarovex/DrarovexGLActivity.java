/*
 * Passes the activity's work to native code. onCreate keeps the screen on and calls the native run
 * method, and lifecycle, key, activity-result and surface callbacks are all native or forward to
 * native methods.
 */
package com.drarovex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

public class DrarovexGLActivity extends Activity implements SurfaceHolder.Callback {
    @Override
    protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
        // The flag is added before run, which executes synchronously inside onCreate.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        run();
    }

    public native void run();

    @Override
    public void onDestroy() {
        // In all four lifecycle overrides the native hook runs before the superclass call, so
        // native code sees each event before the framework handles it.
        nativeOnDestroy();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        nativeOnResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        nativeOnPause();
        super.onPause();
    }

    @Override
    public void onLowMemory() {
        nativeOnLowMemory();
        super.onLowMemory();
    }
        
    @Override
    public native boolean onKeyUp(int keyCode, KeyEvent event);
        
    @Override
    public native boolean onKeyDown(int keyCode, KeyEvent event);

    @Override
    protected native void onActivityResult(int requestCode, int resultCode, Intent data);

    @Override
    public native void surfaceChanged(SurfaceHolder holder, int format, int width, int height);
    
    @Override
    public native void surfaceCreated(SurfaceHolder holder);

    @Override
    public native void surfaceDestroyed(SurfaceHolder holder);

    public native void nativeOnDestroy();

    public native void nativeOnResume();

    public native void nativeOnPause();

    public native void nativeOnLowMemory();

}
