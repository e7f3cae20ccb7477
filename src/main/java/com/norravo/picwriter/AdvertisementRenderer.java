package com.norravo.picwriter;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Draws a short line naming the app in the bottom right corner of a canvas, sized to it, white on
 * a dark band so that it stays readable on any picture.
 */
public class AdvertisementRenderer {
    private static final String TEXT = "Made with PicWriter";
    private static final float TEXT_SIZE_FRACTION = 0.03f;

    private Paint mTextPaint;
    private Paint mBandPaint;

    public AdvertisementRenderer() {
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        mBandPaint = new Paint();
        mBandPaint.setColor(0x99000000);
    }

    public void render(Canvas aCanvas) {
        int aWidth = aCanvas.getWidth();
        int aHeight = aCanvas.getHeight();
        float aTextSize = Math.max(Math.min(aWidth, aHeight) * TEXT_SIZE_FRACTION, 8f);
        mTextPaint.setTextSize(aTextSize);
        float aMargin = aTextSize / 2;
        float aTextWidth = mTextPaint.measureText(TEXT);
        aCanvas.drawRect(aWidth - aTextWidth - 2 * aMargin, aHeight - aTextSize - 2 * aMargin, aWidth, aHeight,
                mBandPaint);
        aCanvas.drawText(TEXT, aWidth - aMargin, aHeight - aMargin - mTextPaint.descent(), mTextPaint);
    }
}
