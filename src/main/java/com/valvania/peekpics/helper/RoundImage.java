package com.valvania.peekpics.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap as a circle (an oval when the bounds are not square). The intrinsic size is the
 * bitmap's size.
 */
public class RoundImage extends Drawable {
	private final Bitmap mBitmap;
	private final Paint mPaint;
	private final RectF mRect = new RectF();

	public RoundImage(Bitmap bitmap) {
		mBitmap = bitmap;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		mPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
	}

	@Override
	public void draw(Canvas canvas) {
		mRect.set(getBounds());
		// The shader is in bitmap coordinates, so it is moved and scaled onto the bounds.
		canvas.save();
		canvas.translate(mRect.left, mRect.top);
		canvas.scale(mRect.width() / mBitmap.getWidth(), mRect.height() / mBitmap.getHeight());
		canvas.drawOval(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), mPaint);
		canvas.restore();
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public int getIntrinsicWidth() {
		return mBitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mBitmap.getHeight();
	}
}
