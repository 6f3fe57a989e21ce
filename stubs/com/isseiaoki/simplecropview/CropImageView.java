// A small replacement for SimpleCropView (com.isseiaoki.simplecropview), which no registry here serves:
// shows the image with a centred frame of the custom ratio, rotates, crops, scales and saves it.
package com.isseiaoki.simplecropview;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageView extends ImageView {

	public enum RotateDegrees {
		ROTATE_90D(90), ROTATE_M90D(-90);

		private final int mDegrees;

		RotateDegrees(int degrees) {
			mDegrees = degrees;
		}
	}

	// Callbacks are posted, never run inside the call that started the work.
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Paint mFramePaint = new Paint();
	private final RectF mFrame = new RectF();
	private Bitmap mBitmap;
	private int mRatioX = 1, mRatioY = 1;
	private int mMaxWidth, mMaxHeight;
	private Bitmap.CompressFormat mFormat = Bitmap.CompressFormat.PNG;
	private int mQuality = 100;

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
		mFramePaint.setStyle(Paint.Style.STROKE);
		mFramePaint.setColor(Color.WHITE);
		mFramePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
	}

	public void setCustomRatio(int ratioX, int ratioY) {
		mRatioX = ratioX;
		mRatioY = ratioY;
		invalidate();
	}

	public void setCompressFormat(Bitmap.CompressFormat format) {
		mFormat = format;
	}

	public void setOutputMaxSize(int maxWidth, int maxHeight) {
		mMaxWidth = maxWidth;
		mMaxHeight = maxHeight;
	}

	public void setCompressQuality(int quality) {
		mQuality = quality;
	}

	/**
	 * Decodes on the calling thread and only posts the callback afterwards, while the library
	 * loads on a background thread.
	 */
	public void startLoad(Uri uri, final LoadCallback callback) {
		try {
			ContentResolver resolver = getContext().getContentResolver();
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			decode(resolver, uri, opts);
			// Subsample while the short side stays at least the longest output side.
			int max = Math.max(mMaxWidth, mMaxHeight);
			opts.inSampleSize = 1;
			while (max > 0 && Math.min(opts.outWidth, opts.outHeight) / (opts.inSampleSize * 2) >= max)
				opts.inSampleSize *= 2;
			opts.inJustDecodeBounds = false;
			Bitmap bitmap = decode(resolver, uri, opts);
			if (bitmap == null)
				throw new IOException("Cannot decode " + uri);
			setBitmap(bitmap);
			post(callback, true);
		} catch (Exception e) {
			e.printStackTrace();
			post(callback, false);
		}
	}

	public void rotateImage(RotateDegrees degrees) {
		if (mBitmap == null)
			return;
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees.mDegrees);
		setBitmap(Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true));
	}

	/** Crops the frame, scales it down to the max output size and compresses it to saveUri. */
	public void startCrop(final Uri saveUri, final CropCallback cropCallback, final SaveCallback saveCallback) {
		// Cropping, scaling and writing the file all happen on the calling thread before this
		// returns; the library does that work in the background.
		Bitmap cropped;
		try {
			Rect r = cropRect(mBitmap.getWidth(), mBitmap.getHeight());
			cropped = Bitmap.createBitmap(mBitmap, r.left, r.top, r.width(), r.height());
			float scale = 1f;
			if (mMaxWidth > 0 && mMaxHeight > 0)
				scale = Math.min(scale, Math.min((float) mMaxWidth / r.width(), (float) mMaxHeight / r.height()));
			if (scale < 1f)
				cropped = Bitmap.createScaledBitmap(cropped, Math.round(r.width() * scale),
						Math.round(r.height() * scale), true);
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.post(new Runnable() {
				public void run() {
					cropCallback.onError();
				}
			});
			return;
		}
		final Bitmap result = cropped;
		mHandler.post(new Runnable() {
			public void run() {
				cropCallback.onSuccess(result);
			}
		});
		boolean saved = false;
		try {
			OutputStream out = "file".equals(saveUri.getScheme()) ? new FileOutputStream(saveUri.getPath())
					: getContext().getContentResolver().openOutputStream(saveUri);
			try {
				saved = result.compress(mFormat, mQuality, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		final boolean ok = saved;
		mHandler.post(new Runnable() {
			public void run() {
				if (ok)
					saveCallback.onSuccess(saveUri);
				else
					saveCallback.onError();
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBitmap == null)
			return;
		// The frame is always the centred, largest rect of the ratio, and with no touch handling
		// it cannot be moved or resized as the library's frame can.
		mFrame.set(cropRect(mBitmap.getWidth(), mBitmap.getHeight()));
		getImageMatrix().mapRect(mFrame);
		mFrame.offset(getPaddingLeft(), getPaddingTop());
		canvas.drawRect(mFrame, mFramePaint);
	}

	/** The largest rect of the custom ratio, centred in a width x height image. */
	private Rect cropRect(int width, int height) {
		int w = width, h = height;
		if (width * mRatioY > height * mRatioX)
			w = height * mRatioX / mRatioY;
		else
			h = width * mRatioY / mRatioX;
		int left = (width - w) / 2, top = (height - h) / 2;
		return new Rect(left, top, left + w, top + h);
	}

	private void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		setImageBitmap(bitmap);
	}

	private void post(final LoadCallback callback, final boolean ok) {
		mHandler.post(new Runnable() {
			public void run() {
				if (ok)
					callback.onSuccess();
				else
					callback.onError();
			}
		});
	}

	private static Bitmap decode(ContentResolver resolver, Uri uri, BitmapFactory.Options opts) throws IOException {
		InputStream in = resolver.openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, opts);
		} finally {
			in.close();
		}
	}
}
