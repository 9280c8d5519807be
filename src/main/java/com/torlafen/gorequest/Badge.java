/*
 * Draws a red circle with a white bold count centred on it, at a stored position and radius.
 * setPosition and setCount store their values and request a redraw, and onDraw reads those values;
 * the view stays hidden until setCount receives a positive number.
 */
package com.torlafen.gorequest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class Badge extends View {
    private final Paint mPaint;
    private int x, y, r;
    private String text;

    public Badge(Context context, int size) {
        super(context);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        r = 20;
        this.setVisibility(View.GONE);
        text = "";
        r = size;
    }
    public void setPosition(int x,int y) {
        this.x = x;
        this.y = y;
        invalidate();
    }
    public void setCount(int count) {
        text = String.valueOf(count);
        this.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        invalidate();
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setColor(0xfff00000);
        canvas.drawCircle (x, y, r, mPaint);
        mPaint.setFakeBoldText(true);
        float numSize = r * 1.5f;
        // Text size is 1.5 times the radius, and the baseline sits half a radius (integer
        // division) plus 2 below the centre: r = 20 gives size 30 at y + 12. Counts of three or
        // more digits shrink to size 24 and rise by 2 px.
        float yPos = y + (r / 2) + 2;
        if (text.length() > 2) {
            numSize *= .80f;
            yPos -= 2;
        }
        mPaint.setTextSize(numSize);
        mPaint.setColor(0xffffffff);
        canvas.drawText(text, x, yPos , mPaint);
    }
}
