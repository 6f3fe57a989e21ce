/*
 * A full-screen FrameLayout with a tiled background, meant to be shown as its own window.
 * dispatchKeyEvent takes every back key for itself and reports each press to a
 * WindowOverlayCallback set through setCallback. Every other key goes through normal dispatch.
 * getWindowParams supplies the WindowManager.LayoutParams for adding the view as a window.
 * hideSystemUI puts the status and navigation bars into immersive hiding on KitKat and later.
 */
package com.valvania.peekpics.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.valvania.peekpics.R;

public class WindowOverlay extends FrameLayout {
    //---------------------
    //------------------ Variable
    //---------------------
    private WindowOverlayCallback mCallback;


    //---------------------
    //------------------ Constructors
    //---------------------
    public WindowOverlay(Context context) {
        super(context);
        this.setBackgroundResource(R.drawable.bg_tile);
    }


    //---------------------
    //------------------ Event Handler
    //---------------------
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean done = false;
        // The back key is always consumed here and never reaches super, so a callback must be set
        // before any key event arrives. The callback runs once per press, on its key-down.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            done = true;
            if (event.getAction() == KeyEvent.ACTION_DOWN) mCallback.onBackPressed();
        }
        else {
            // Keys other than back keep the normal FrameLayout dispatch and its result.
            done = super.dispatchKeyEvent(event);
        }
        return done;
    }


    //---------------------
    //------------------ Public methods
    //---------------------
    public void setCallback(WindowOverlayCallback callback) {
        mCallback = callback;
    }

    /**
     * Fills the screen in both directions with a system-level window type, wakes the screen, goes
     * full screen and lays out over the whole display; the translucent pixel format lets
     * transparent areas show what lies beneath.
     */
    public static WindowManager.LayoutParams getWindowParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        // Below Lollipop the hardware-acceleration flag is added on top of the base flags.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            params.flags = params.flags + WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        }
        return params;
    }


    //---------------------
    //------------------ Interface Callback
    //---------------------
    public interface WindowOverlayCallback {
        public void onBackPressed();
    }


    //---------------------
    //------------------ Hide system navigation and status bar for KitKat and up
    //---------------------
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void hideSystemUI(View view) {
        //Hide navigation and status bars
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Immersive mode keeps both bars hidden while the user interacts, until an edge swipe
            // reveals them; the stable, layout-fullscreen and layout-hide-navigation flags keep
            // the content laid out as if the bars were absent, so it does not jump when they
            // appear.
            view.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }
}
