// A small replacement for the flask colour picker (com.flask.colorpicker), which no registry here serves:
// a grid of colour swatches (a grey row, then rows of `density` hues) over a strip showing the chosen colour.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {

	public enum WHEEL_TYPE {
		FLOWER, CIRCLE
	}

	// Saturation and value of the hue rows.
	private static final float[][] SHADES = {{0.4f, 1f}, {0.8f, 1f}, {1f, 0.8f}, {1f, 0.5f}};
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mColumns = 10;
	private WHEEL_TYPE mType = WHEEL_TYPE.FLOWER;
	private int mSelectedColor = Color.WHITE;
	private OnColorSelectedListener mListener;

	public ColorPickerView(Context context) {
		super(context);
	}

	public void setDensity(int density) {
		mColumns = Math.max(2, density);
		requestLayout();
	}

	/**
	 * Here FLOWER and CIRCLE only switch each swatch between a square and a circle, while in the
	 * library they choose how the colour wheel is drawn.
	 */
	public void setWheelType(WHEEL_TYPE type) {
		mType = type;
		invalidate();
	}

	public void setSelectedColor(int color) {
		mSelectedColor = color;
		invalidate();
	}

	public int getSelectedColor() {
		return mSelectedColor;
	}

	public void setOnColorSelectedListener(OnColorSelectedListener listener) {
		mListener = listener;
	}

	/** The swatch colour in row (0 = greys from white to black), column. */
	private int colorAt(int row, int column) {
		if (row == 0)
			return Color.HSVToColor(new float[]{0f, 0f, 1f - (float) column / (mColumns - 1)});
		float[] shade = SHADES[row - 1];
		return Color.HSVToColor(new float[]{360f * column / mColumns, shade[0], shade[1]});
	}

	private float cellSize() {
		return (float) (getWidth() - getPaddingLeft() - getPaddingRight()) / mColumns;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// One square cell per swatch and one more row for the chosen colour.
		int inner = width - getPaddingLeft() - getPaddingRight();
		setMeasuredDimension(width, inner * (SHADES.length + 2) / mColumns + getPaddingTop() + getPaddingBottom());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cell = cellSize();
		canvas.translate(getPaddingLeft(), getPaddingTop());
		int rows = SHADES.length + 1;
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < mColumns; column++) {
				int color = colorAt(row, column);
				float cx = (column + 0.5f) * cell, cy = (row + 0.5f) * cell, r = cell * 0.4f;
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setColor(color);
				if (mType == WHEEL_TYPE.CIRCLE)
					canvas.drawCircle(cx, cy, r, mPaint);
				else
					canvas.drawRect(cx - r, cy - r, cx + r, cy + r, mPaint);
				if (color == mSelectedColor) {
					mPaint.setStyle(Paint.Style.STROKE);
					mPaint.setStrokeWidth(cell * 0.08f);
					mPaint.setColor(Color.GRAY);
					canvas.drawCircle(cx, cy, cell * 0.47f, mPaint);
				}
			}
		}
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mSelectedColor);
		canvas.drawRect(cell * 0.1f, rows * cell + cell * 0.1f, mColumns * cell - cell * 0.1f, (rows + 1) * cell - cell * 0.1f, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			float cell = cellSize();
			int row = (int) Math.floor((event.getY() - getPaddingTop()) / cell);
			int column = (int) Math.floor((event.getX() - getPaddingLeft()) / cell);
			if (row >= 0 && row <= SHADES.length && column >= 0 && column < mColumns) {
				setSelectedColor(colorAt(row, column));
				if (mListener != null)
					mListener.onColorSelected(mSelectedColor);
			}
		}
		return true;
	}
}
