/*
 * A full-screen frame layout meant to be shown as a system window using the parameters built by
 * getWindowParams. Whenever it gains focus on KitKat or later, it switches to immersive full
 * screen, hiding the status and navigation bars. The back key is routed to a callback registered
 * through setCallback, and every other key goes through normal dispatch.
 */
package com.valvania.peekpics.phonecompat.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.valvania.peekpics.R;

@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
public class WindowOverlay extends FrameLayout {
    public interface WindowOverlayCallback {
        void onBackPressed();
    }

    private WindowOverlayCallback mCallback;

    public WindowOverlay(Context context) {
        super(context);
        setBackgroundResource(R.drawable.bg_tile);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        // The flags are set again each time the window regains focus, not only on the first focus.
        if (hasWindowFocus) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE);
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean isHandled = false;

        // Back is always consumed. The callback must be set before any key event reaches this
        // view. It runs once per press, on its key-down.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) mCallback.onBackPressed();
            isHandled = true;
        } else {
            isHandled = super.dispatchKeyEvent(event);
        }

        return isHandled;
    }

    public void setCallback(WindowOverlayCallback callback) {
        mCallback = callback;
    }

    public static WindowManager.LayoutParams getWindowParams() {
        // Fills the screen as a system error window above normal app windows. It turns the screen
        // on when shown and uses a translucent pixel format so transparent areas of the tiled
        // background show through.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                PixelFormat.TRANSLUCENT);

        // Before Lollipop hardware acceleration is requested explicitly. The base flags do not
        // include that bit, so += sets it just as a bitwise OR would.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            params.flags += WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        }

        return params;
    }
}
