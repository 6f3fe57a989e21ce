/*
 * Builds frosted-glass backgrounds for a list of views from a snapshot of an ImageView. applyBlur
 * captures the image view's drawing cache and hands it to DoBlur, which, off the UI thread, draws
 * a downscaled slice of the snapshot for each view, blurs it with FastBlur, scales it back up and
 * paints it as a shadowed, rounded, whitened card. onPostExecute then sets each result as the
 * background of the matching view in list order and calls the callback. Sizes come from
 * getMeasuredWidth/Height, so the views must already be measured.
 */
package com.valvania.peekpics.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.List;

public class BlurTask {
    /**
     * Pairs a view with a flag; when the flag is set the view is cast to ViewGroup and its
     * ImageButton children get their own circles.
     */
    public static class ViewItem {
        final View mView;

        final boolean mNeedClip;

        public ViewItem(View view, boolean needClip) {
            this.mView = view;
            this.mNeedClip = needClip;
        }
    }

    public interface Callback {
        public void onComplete();
    }

    public static void applyBlur(Context context, ImageView imageView, List<ViewItem> viewList, Callback callback) {
        imageView.buildDrawingCache();
        Bitmap bmp = imageView.getDrawingCache();

        // With no drawable in the image view, a half-transparent white wash is painted over the
        // captured bitmap so the blur has a light base.
        if (imageView.getDrawable() == null) {
            Canvas canvas = new Canvas(bmp);
            canvas.drawColor(Color.argb(127, 255, 255, 255));
        }

        // The view list and callback are held by the task until onPostExecute uses them.
        new DoBlur(context, viewList, callback).execute(bmp);
    }

    private static class DoBlur extends AsyncTask<Bitmap, Void, Drawable[]> {
        private Context mContext;
        private final Callback mCallback;

        private List<ViewItem> mViewList;

        public DoBlur(Context context, List<ViewItem> viewList, Callback callback) {
            super();
            mContext = context;
            mViewList = viewList;
            mCallback = callback;
        }

        @Override
        protected Drawable[] doInBackground(Bitmap... bitmaps) {
            // The radius applies to the 1/8-size bitmap, so on screen the blur spreads about 2 × 8
            // = 16 px.
            final float BLUR_RADIUS = 2f;
            final float SCALE_FACTOR = 8f;

            Bitmap backgroundBitmap = bitmaps[0];
            Drawable[] backgroundList = new Drawable[mViewList.size()];
            for (int idx = 0; idx < mViewList.size(); idx++) {
                View view = mViewList.get(idx).mView;
                boolean needClip = mViewList.get(idx).mNeedClip;

                int backgroundWidth = view.getMeasuredWidth();
                int backgroundHeight = view.getMeasuredHeight();

                // The work bitmap is 1/8 of the view size, truncated: an 800×240 view gives
                // 100×30. A view under 8 px in either dimension gives a 0 size, and createBitmap
                // throws for that.
                Bitmap overlay = Bitmap.createBitmap((int) (backgroundWidth / SCALE_FACTOR), (int) (backgroundHeight / SCALE_FACTOR), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(overlay);

                // The translate runs before the scale, so the parent's offset is divided by
                // SCALE_FACTOR; with a parent top of 400 the canvas shifts up 50, bringing the
                // part of the snapshot behind the parent to the origin.
                View container = (View) view.getParent();
                int hOffset = container.getLeft();
                int vOffset = container.getTop();
                canvas.translate(-hOffset / SCALE_FACTOR, -vOffset / SCALE_FACTOR);

                // Scale the Canvas
                // The size of the results bitmap will be the size of the Canvas being drawn onto (in this case a scaled down instance of the final view)
                canvas.scale(1 / SCALE_FACTOR, 1 / SCALE_FACTOR);
                Paint paint = new Paint();
                // Bitmap filtering smooths the downscale, which keeps the blurred result from
                // showing blocky pixels.
                paint.setFlags(Paint.FILTER_BITMAP_FLAG);
                canvas.drawBitmap(backgroundBitmap, 0, 0, paint);

                overlay = FastBlur.doBlur(overlay, (int) BLUR_RADIUS, true);

                // Converts dp to px: at density 3 the shadow radius is 6 px, the offset 3 px and
                // the corner radius 12 px.
                float density = mContext.getResources().getDisplayMetrics().density;
                int radiusPx = (int) (2f * density);
                float dxPx = 1f * density;
                float dyPx = 1f * density;
                int roundPx = (int) (4f * density);

                // Scaling back up with filtering spreads the blur further over the full view size.
                Bitmap overlayBitmap = Bitmap.createScaledBitmap(overlay, backgroundWidth, backgroundHeight, true);
                Bitmap shadowBitmap = Bitmap.createBitmap(backgroundWidth, backgroundHeight, Bitmap.Config.ARGB_8888);
                Canvas shadowCanvas = new Canvas(shadowBitmap);
                Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                shadowPaint.setColor(Color.argb(128, 0, 0, 0));
                shadowPaint.setShadowLayer(radiusPx, 0, 0, Color.argb(128, 0, 0, 0));

                // The shadow shape is inset by radiusPx on every side so its soft edge stays
                // inside the bitmap.
                RectF shadowRect = new RectF(radiusPx, radiusPx, backgroundWidth - radiusPx, backgroundHeight - radiusPx);
                shadowCanvas.drawRoundRect(shadowRect, roundPx, roundPx, shadowPaint);

                paint.reset();
                paint.setAntiAlias(true);
                BitmapShader shader = new BitmapShader(overlayBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                paint.setShader(shader);
                paint.setColorFilter(new PorterDuffColorFilter(Color.argb(160, 255, 255, 255), PorterDuff.Mode.SRC_ATOP));
                // The card starts dx/dy from the top-left and stops radiusPx short of the right
                // and bottom edges. SRC_ATOP lays white at alpha 160 over the blurred image while
                // keeping the image's alpha, which lightens the card.
                RectF rect = new RectF(dxPx, dyPx, backgroundWidth - radiusPx, backgroundHeight - radiusPx);
                shadowCanvas.drawRoundRect(rect, roundPx, roundPx, paint);

                if (needClip) {
                    // The shader is still set, so the circles show the blurred image under a
                    // weaker white wash (alpha 100 against 160), making them less whitened than
                    // the card.
                    paint.setColorFilter(new PorterDuffColorFilter(Color.argb(100, 255, 255, 255), PorterDuff.Mode.SRC_ATOP));

                    ViewGroup layout = (ViewGroup) view;
                    for (int i = 0; i < layout.getChildCount(); i++) {
                        View v = layout.getChildAt(i);
                        if (v instanceof ImageButton) { // only ImageButton needed
                            // Half the width is used as both the radius and the center offset, so
                            // the circle fits a square button.
                            int radius = v.getWidth() / 2;
                            shadowCanvas.drawCircle(v.getLeft() + radius, v.getTop() + radius, radius, paint);
                        }
                    }
                }

                // Passing Resources gives the drawable the display density, so it is not rescaled
                // when used as a background.
                backgroundList[idx] = new BitmapDrawable(mContext.getResources(), shadowBitmap);
            }

            return backgroundList;
        }

        @Override
        protected void onPostExecute(Drawable[] resultDrawables) {
            // Results are matched to views by index, so the list must keep the same size and order
            // between doInBackground and here.
            for (int idx = 0; idx < mViewList.size(); idx++) {
                mViewList.get(idx).mView.setBackground(resultDrawables[idx]);
            }
            // Runs only after every background is set; the callback must not be null.
            mCallback.onComplete();
        }
    }
}
