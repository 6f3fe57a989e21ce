/*
 * Custom view that draws ten concentric white ring strokes around a point, clipped to a wide oval
 * near the top. init must be called before the first draw, since onDraw uses the paint, oval and
 * centre it creates. setAttrs stores a value, expected from 0 to 255, that grows the rings and
 * fades them; it does not trigger a redraw.
 */
package com.valvania.peekpics.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class MyImageView extends View {

    private final int SIDE = 200;
    private final int MAX_ITERATION_COUNT = 10;
    private final int MAX_STEPS = 255;
 
    RectF rectOval;
    
    Path clip = new Path();
     
    int offset;
    int step;
    int width;
    int value;
    float den, div;
     
    Point center;
     
    Paint paint;    
     
     
    public MyImageView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }
     
    public void init(int offset, int width, float y, float density) {
         
        den = density;
        this.offset = offset;
        this.width = width;
         
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(offset);
        paint.setColor(Color.WHITE);
 
        center = new Point(width / 2, (int) y);  // x, y for the circle to go through
        // The oval extends SIDE dp past each side of the view, is 2 × SIDE dp tall and starts
        // offset pixels from the top.
        rectOval = new RectF( 
            - den * SIDE, offset,
            width + den * SIDE, den * SIDE * 2 + offset);
 
        // div maps value onto the width, so value 255 would give a radius of about the full width.
        // step spaces the ten rings so they reach inward across half the width.
        div = width / (float) MAX_STEPS;
        step = width / 2 / MAX_ITERATION_COUNT;
    }
     
    public void setAttrs(int value) {
        this.value = value;
    }
     
    @Override
    protected void onDraw(Canvas canvas) {
        clip.reset();
        clip.addOval(rectOval, android.graphics.Path.Direction.CW);
        canvas.clipPath(clip);
         
        for (int i = 0; i < MAX_ITERATION_COUNT; i++) {
             
            int alpha = MAX_STEPS - value;
            // value/2 is integer division, so odd values round down. Example: value 101 and width
            // 510 give div 2 and radius 50 × 2 = 100. With step 25, the rings are drawn at 100,
            // 75, 50 and so on.
            float radius = (value/2) * div;
             
            this.paint.setAlpha(alpha);
            canvas.drawCircle(center.x, center.y, radius - (i * this.step), this.paint);
        }
    }
}
