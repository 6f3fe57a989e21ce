package com.valvania.peekpics.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

public class BitmapUtils {

	/**
	 * Returns the bitmap with a soft black shadow offset by dx, dy and blurred by blur. With
	 * inDp the three values are taken in dp, else in pixels. A null bitmap gives null.
	 */
	public static Drawable dropShadow(Context context, Bitmap src, int dx, int dy, float blur, boolean inDp) {
		if (src == null) {
			return null;
		}
		float scale = inDp ? context.getResources().getDisplayMetrics().density : 1f;
		float sx = dx * scale;
		float sy = dy * scale;
		float radius = blur * scale;
		// The margin keeps the shadow inside the result on every side.
		int margin = (int) Math.ceil(radius + Math.max(Math.abs(sx), Math.abs(sy)));
		Bitmap out = Bitmap.createBitmap(src.getWidth() + 2 * margin, src.getHeight() + 2 * margin,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);

		Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadow.setColorFilter(new PorterDuffColorFilter(Color.argb(128, 0, 0, 0), PorterDuff.Mode.SRC_IN));
		if (radius > 0) {
			shadow.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
		}
		canvas.drawBitmap(src, margin + sx, margin + sy, shadow);
		canvas.drawBitmap(src, margin, margin, null);
		return new BitmapDrawable(context.getResources(), out);
	}

	/**
	 * Draws a frame with rounded corners (radius) onto the target's background, keeping the
	 * current background under it. The frame surrounds the w x h area at x, y; with w or h 0 it
	 * surrounds the whole view. dashed draws it with dashes of the radius' length. A target not
	 * laid out yet is left alone.
	 */
	public static void drawFrame(Context context, View target, int w, int h, int x, int y, int strokeWidth,
			int color, int radius, boolean dashed) {
		if (target == null || target.getWidth() == 0 || target.getHeight() == 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(target.getWidth(), target.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Drawable background = target.getBackground();
		if (background != null) {
			background.setBounds(0, 0, target.getWidth(), target.getHeight());
			background.draw(canvas);
		}

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(color);
		if (dashed) {
			paint.setPathEffect(new DashPathEffect(new float[]{radius, radius}, 0));
		}
		// The stroke is centred on the line, so the rectangle is inset by half of it.
		float half = strokeWidth / 2f;
		RectF rect = (w == 0 || h == 0)
				? new RectF(half, half, target.getWidth() - half, target.getHeight() - half)
				: new RectF(x - half, y - half, x + w + half, y + h + half);
		canvas.drawRoundRect(rect, radius, radius, paint);
		target.setBackground(new BitmapDrawable(context.getResources(), bitmap));
	}
}
