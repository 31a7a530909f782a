/*
 * Draws a crosshair over the whole view: a circle centred in the view, a full horizontal line and
 * a full vertical line through the centre. Each shape is drawn twice, first as a wide translucent
 * yellow stroke and then as a thin red stroke on top of it.
 */
package com.selriria.library.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CrossHair extends View
{
    final private static String TAG = CrossHair.class.toString();

    public CrossHair(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        final Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        final Paint paint2 = new Paint();
        paint2.setColor(Color.YELLOW);
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setStrokeWidth(7);
        paint2.setAlpha(180);
        final float width = getMeasuredWidth();
        final float height = getMeasuredHeight();
        paint.setAntiAlias(true);
        final float cx = width / 2;
        final float cy = height / 2;

        final float frac = 0.7f;
        // The radius is taken from the width only. For example, a view 200 pixels wide gets a
        // radius of 0.7 * 200 / 2 = 70.
        final float radius = frac * width / 2;
        // The yellow outline is drawn before the red line, so the red line stays visible on top of
        // it.
        canvas.drawCircle(cx, cy, radius, paint2);
        canvas.drawCircle(cx, cy, radius, paint);
        // Anti-aliasing is used only for the circle; the straight lines below are drawn without
        // it.
        paint.setAntiAlias(false);

        // the wide outline is shifted by one pixel so the thin line sits centred on it
        final float adjx = +1.0f;
        final float cx2 = cx+adjx;

        final float tx1=2;
        final float tx2=width;
        canvas.drawLine(tx1, cy, tx2, cy, paint2);
        canvas.drawLine(cx2, 0, cx2, height, paint2);

        canvas.drawLine(0, cy, width, cy, paint);
        canvas.drawLine(cx, 0, cx, height, paint);
    }
}
