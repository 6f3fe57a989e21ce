package com.valvania.peekpics.helper;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Small view animations of the call screens. A duration of -1 means DEFAULT_DURATION.
 */
public class AnimUtils {
	public static final int DEFAULT_DURATION = 300;

	private static int duration(int durationMs) {
		return durationMs == -1 ? DEFAULT_DURATION : durationMs;
	}

	/**
	 * Makes the view VISIBLE and fades it from transparent to opaque.
	 */
	public static void fadeIn(View v, int durationMs) {
		v.animate().cancel();
		v.setAlpha(0f);
		v.setVisibility(View.VISIBLE);
		v.animate().alpha(1f).setDuration(duration(durationMs)).start();
	}

	/**
	 * Fades the view to transparent, then makes it GONE.
	 */
	public static void fadeOut(final View v, int durationMs) {
		v.animate().cancel();
		v.animate().alpha(0f).setDuration(duration(durationMs)).withEndAction(new Runnable() {
			@Override
			public void run() {
				v.setVisibility(View.GONE);
			}
		}).start();
	}

	/**
	 * Press feedback of themed buttons: layer 1 of the button's LayerDrawable (the active state,
	 * hidden by Function.hideActive) fades in when pressed and out when released. Other drawables
	 * are left alone.
	 */
	public static void pressedAnim(ImageButton b, boolean pressed) {
		Drawable d = b.getDrawable();
		if (!(d instanceof LayerDrawable)) {
			return;
		}
		final Drawable active = ((LayerDrawable) d.mutate()).getDrawable(1);
		ValueAnimator anim = pressed ? ValueAnimator.ofInt(0, 255) : ValueAnimator.ofInt(255, 0);
		anim.setDuration(150);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				active.setAlpha((Integer) animation.getAnimatedValue());
			}
		});
		anim.start();
	}

	/**
	 * Pulsing glow around the text in its own colour, repeated until the view's animation is
	 * cleared (clearAnimation).
	 */
	public static void textGlowAnim(Context c, final TextView tv) {
		final float maxRadius = 8f * c.getResources().getDisplayMetrics().density;
		Animation glow = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				tv.setShadowLayer(1f + maxRadius * interpolatedTime, 0, 0, tv.getCurrentTextColor());
			}
		};
		glow.setDuration(800);
		glow.setRepeatMode(Animation.REVERSE);
		glow.setRepeatCount(Animation.INFINITE);
		tv.startAnimation(glow);
	}

	/**
	 * Rotates the view about its centre from fromDeg to toDeg and keeps the end angle until
	 * clearAnimation.
	 */
	public static void animate(View v, float fromDeg, float toDeg, int durationMs) {
		RotateAnimation rotate = new RotateAnimation(fromDeg, toDeg,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(durationMs);
		rotate.setFillAfter(true);
		v.startAnimation(rotate);
	}
}
