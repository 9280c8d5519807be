/*
 * Button that paints a red circle of radius 20 at (10, 10) over its normal drawing, with the badge
 * count in white bold text of size 20. The count starts at 0 in every constructor.
 */
package com.torlafen.gorequest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

 public class BadgeButton extends Button {
    private Paint mPaint;
    private int badgeCount;
    private int badgeX = 10;
    private int badgeY = 10;
    private final int badgeR = 20;

    public BadgeButton(Context context) {
        super(context);
        badgeCount = 0;
        mPaint = new Paint();
    }

    public BadgeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        badgeCount = 0;
        mPaint = new Paint();
    }
    public BadgeButton(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        badgeCount = 0;
        mPaint = new Paint();
    }
    /**
     * super.onDraw runs first so the badge is painted over the button's own background and label.
     * The text starts 5 px left of the circle's centre, with its baseline 7 px below it.
     */
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mPaint.setColor(0xfff00000);
        canvas.drawCircle (badgeX, badgeY, badgeR, mPaint);
        mPaint.setFakeBoldText(true);
        mPaint.setTextSize(20.0f);
        mPaint.setColor(0xffffffff);
        canvas.drawText(String.valueOf(this.badgeCount), badgeX - 5, badgeY + 10 - 3 , mPaint);
    }
}
