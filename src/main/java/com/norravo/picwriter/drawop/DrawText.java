/*
 * Places a block of text on the bitmap inside a box the user can move and resize by touch, cutting
 * the text short with an ellipsis when it no longer fits. The constructor measures the text with
 * StaticLayout to pick a starting box, centres it, keeps it on the bitmap, and hands geometry,
 * minimum sizes and bitmap bounds to a MotionEventProcessor. Each update copies the processor's
 * box back and recomputes mLastCharIndex, the cut-off point that draw uses. The translucent box
 * and corner handles are drawn until the state becomes FINALIZED. Custom serialization saves the
 * measured values, so no Context is needed on read, and setController must supply the controller
 * again.
 */
package com.norravo.picwriter.drawop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;

import com.norravo.picwriter.MainController;
import com.norravo.picwriter.MotionEventProcessor;
import com.norravo.picwriter.utils.Logger;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;

public class DrawText implements IDrawOperation {

    private static final String TAG = "DrawText";

    /**
     * Every layout here uses this same multiplier and extra spacing, so the heights measured in
     * different methods agree.
     */
    private static final float SPACING_MULT = 1;
    private static final float SPACING_ADD  = 0;
    private static final int TRANSPARENCY = 50;
    private static final float CORNER_DIM_FRACTION = 0.027f;
    private static final float CORNER_SENSITIVITY_FRACTION = 0.08f;

    private MainController mController;
    private TextPaint mTextPaint;
    private Paint mRectPaint;
    private Paint mCornerPaint;

    private String mText;
    private float mOriginX;
    private float mOriginY;
    private float mWidth;
    private float mHeight;
    private float mMinWidth;
    private float mMinHeight;
    private int mColor;
    private IDrawOperation.State mState;
    private float mScale;
    private int mLastCharIndex;
    private float mHeightOfOneLine;
    private float mTextSize;
    private float mBitmapWidth;
    private float mBitmapHeight;

    private MotionEventProcessor mMotionEventProcessor;
    private float mCornerDim;

    public DrawText(MainController controller, String text, Context context) {

        mController = controller;
        mBitmapWidth = mController.getBitmapWidth();
        mBitmapHeight = mController.getBitmapHeight();
        mColor = mController.getSettingsManager().getColor();
        mState = IDrawOperation.State.IN_PROGRESS;
        mScale = context.getResources().getDisplayMetrics().density;
        mText = text;
        mTextSize = mController.getSettingsManager().getTextSize();
        // initPaints must run before getHeightOfOneLine because the layout measures with
        // mTextPaint, which in turn needs mColor and mTextSize assigned first.
        initPaints();
        mHeightOfOneLine = getHeightOfOneLine();

        // Start with the entire text visible.
        mLastCharIndex = mText.length();

        // Minimum size is two lines' height and 1/8 of the bitmap width.
        mMinHeight = 2f * mHeightOfOneLine;
        // For an 800 by 600 bitmap, the box starts 200 wide and may not shrink below 100.
        mMinWidth = mBitmapWidth / 8f;

        // Start with a quarter of the bitmap width and try the height with the whole text.
        mWidth = mBitmapWidth / 4f;
        // getInitialHeight lays out at mWidth, so the width has to be assigned first.
        mHeight = getInitialHeight();
        if (mHeight < mMinHeight) mHeight = mMinHeight;

        // Center it. For an 800 px high bitmap, the height must be at most 800 to pass the check
        // below.
        mOriginX = (mBitmapWidth - mWidth) / 2;
        mOriginY = (mBitmapHeight - mHeight) / 2;

        // If it's off the bitmap, shrink it to three lines' height.
        if (!isBoundsOnPicture(mOriginX, mOriginY, mWidth, mHeight)) {
            // Example: with a 600 high bitmap and a 700 tall layout, mOriginY is -50, which fails
            // the bounds check and reaches this branch. adjustTextToHeight then cuts the text to
            // what fits in three lines.
            mHeight = 3f * mHeightOfOneLine; // some growing space
            mOriginY = (mBitmapHeight - mHeight) / 2;
            adjustTextToHeight();
        }

        // Handle size and touch radius scale with the smaller bitmap side.
        float minDim = Math.min(mBitmapWidth, mBitmapHeight);
        mCornerDim = minDim * CORNER_DIM_FRACTION;
        float cornerSensitivity = minDim * CORNER_SENSITIVITY_FRACTION;
        mMotionEventProcessor = new MotionEventProcessor();
        mMotionEventProcessor.initialize(mOriginX, mOriginY, mWidth, mHeight,
                mMinWidth, mMinHeight, mBitmapWidth, mBitmapHeight, cornerSensitivity);
    }

    @Override
    public void draw(Canvas canvas) {
        StaticLayout sl;
        String textToDraw;

        // Truncate with an ellipsis when the text doesn't fit; with fewer than 3 chars left,
        // draw just the ellipsis.
        if (mLastCharIndex < mText.length()) {
            // With a 20-char text and mLastCharIndex 10, the result is the first 7 chars plus
            // "...", 10 chars in all. The layout range 0 to mLastCharIndex below then spans the
            // whole string. If mLastCharIndex is below 3, the substring throws and the fallback
            // stays.
            textToDraw = "...";
            try {
                textToDraw = mText.substring(0, mLastCharIndex - 3) + "...";
            } catch(IndexOutOfBoundsException ignored) {}
        }
        else {
            textToDraw = mText;
        }
        // The layout wraps at the box width, and the end index limits it to the first
        // mLastCharIndex characters of textToDraw.
        sl = new StaticLayout(textToDraw, 0, mLastCharIndex, mTextPaint, (int) mWidth,
                Layout.Alignment.ALIGN_NORMAL, SPACING_MULT, SPACING_ADD, false);
        canvas.save();
        // StaticLayout draws from (0, 0), so the canvas is shifted to the box origin. It is
        // restored afterwards so the rectangles below use bitmap coordinates.
        canvas.translate(mOriginX, mOriginY);
        sl.draw(canvas);
        canvas.restore();

        if (mState != State.FINALIZED) {
            // mRectPaint fills with alpha 50, giving a translucent box over the text.
            canvas.drawRect(mOriginX, mOriginY, mOriginX + mWidth, mOriginY + mHeight, mRectPaint);

            // Draw the existing corners.
            canvas.drawRect(mOriginX - mCornerDim, mOriginY - mCornerDim, mOriginX, mOriginY,
                    mCornerPaint);
            canvas.drawRect(mOriginX + mWidth, mOriginY - mCornerDim,
                    mOriginX + mWidth + mCornerDim, mOriginY, mCornerPaint);
            canvas.drawRect(mOriginX - mCornerDim, mOriginY + mHeight, mOriginX,
                    mOriginY + mHeight + mCornerDim, mCornerPaint);
            canvas.drawRect(mOriginX + mWidth, mOriginY + mHeight, mOriginX + mWidth + mCornerDim,
                    mOriginY + mHeight + mCornerDim, mCornerPaint);
        }
    }

    @Override
    public boolean update(MotionEvent event) {
        boolean changed = false;

        if (mState == State.IN_PROGRESS) {

            mMotionEventProcessor.process(event);
            float x = mMotionEventProcessor.getX();
            float y = mMotionEventProcessor.getY();
            float width = mMotionEventProcessor.getWidth();
            float height = mMotionEventProcessor.getHeight();

            // Exact float comparison against the processor's box decides whether anything moved.
            if (x != mOriginX || y != mOriginY || width != mWidth || height != mHeight) {
                changed = true;
            }

            if (changed) {
                mOriginX = x;
                mOriginY = y;
                mWidth = width;
                mHeight = height;

                // A new width or height changes the line wrapping, so the cut-off point is
                // recomputed for every geometry change.
                adjustTextToHeight();
            }

            // After FINALIZED, draw shows only the text, and further events are ignored.
            if (!mMotionEventProcessor.isActive()) {
                mState = State.FINALIZED;
                // Force a redraw to use the final paint.
                changed = true;
            }
        }

        return changed;
    }

    @Override
    public IDrawOperation.State getState() {
        return mState;
    }

    @Override
    public void setController(MainController controller) {
        mController = controller;
    }

    /**
     * If the laid-out text is taller than the box, this keeps the whole
     * lines before the line at index (mHeight + lineHeight - 1) / lineHeight - 1. With a line
     * height of 20 and mHeight 50, that is 69/20 = 3, minus 1, giving index 2, so lines 0 and 1
     * are kept.
     */
    private void adjustTextToHeight() {
        // Lays out the whole text at the current box width, truncated to whole pixels, to see how
        // tall it would be.
        StaticLayout sl = new StaticLayout(mText, mTextPaint, (int) mWidth,
                Layout.Alignment.ALIGN_NORMAL, SPACING_MULT, SPACING_ADD, false);
        final int layoutHeight = sl.getHeight();
        // If the text fits, nothing is cut. This also restores the full text after the box grows.
        if (layoutHeight <= mHeight) {
            mLastCharIndex = mText.length();
            return;
        }
        final int numLinesToTruncateAt = (int) ((mHeight + mHeightOfOneLine - 1) /
                mHeightOfOneLine) - 1;
        // getLineStart gives the character offset where that line begins, so the kept text ends
        // just before it.
        mLastCharIndex = sl.getLineStart(numLinesToTruncateAt);
    }

    private float getHeightOfOneLine() {
        // Laid out at the full bitmap width to keep the line count small. Height and numLines are
        // ints, so the division drops the remainder before conversion; for example, 95 over 4
        // gives 23.
        StaticLayout sl = new StaticLayout(mText, mTextPaint, (int) mBitmapWidth,
                Layout.Alignment.ALIGN_NORMAL, SPACING_MULT, SPACING_ADD, false);
        final int numLines = sl.getLineCount();
        final int height = sl.getHeight();
        return height / numLines;
    }

    private float getInitialHeight() {
        // Height of the whole text when wrapped at the current mWidth.
        StaticLayout sl = new StaticLayout(mText, mTextPaint, (int) mWidth,
                Layout.Alignment.ALIGN_NORMAL, SPACING_MULT, SPACING_ADD, false);
        return sl.getHeight();
    }

    private float getTextSize() {
        final int NUM_CHARS_FOR_INITIAL_SIZE = 35;
        // Picks a size at which one "W" is 1/35 of the bitmap width by scaling the default paint
        // size by the ratio of target width to measured width. For example, a 700 wide bitmap
        // gives a target of 20, and a default size of 12 whose "W" measures 10 gives 24.
        float targetWidth = mBitmapWidth / NUM_CHARS_FOR_INITIAL_SIZE;
        TextPaint paint = new TextPaint();
        float result = targetWidth * (paint.getTextSize() / paint.measureText("W"));
        Logger.d(TAG, String.format(">>>>> bitmapWidth[%f] targetWidth[%f] size[%f]", mBitmapWidth,
                targetWidth, result));
        return result;
    }

    private boolean isBoundsOnPicture(float x, float y, float width, float height) {
        // Any edge beyond the bitmap fails the check, while an edge lying exactly on the border
        // passes.
        if (x < 0) return false;
        if (y < 0) return false;
        if (x + width > mBitmapWidth) return false;
        if (y + height > mBitmapHeight) return false;
        return true;
    }

    private void initPaints() {
        mTextPaint = new TextPaint();
        mTextPaint.setColor(mColor);
        mTextPaint.setTextSize(mTextSize);

        mRectPaint = new Paint();
        mRectPaint.setColor(mColor);
        mRectPaint.setStyle(Paint.Style.FILL);
        // setAlpha comes after setColor because setColor replaces the alpha along with the color.
        mRectPaint.setAlpha(TRANSPARENCY);

        mCornerPaint = new Paint();
        mCornerPaint.setColor(mColor);
        mCornerPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * The write order must match readObject exactly, and the controller and paints are not stored.
     * mText goes through writeUTF, which throws for strings whose modified UTF-8 form exceeds
     * 65535 bytes.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.writeInt(mColor);
        stream.writeInt(mState.ordinal());
        stream.writeUTF(mText);
        stream.writeInt(mLastCharIndex);
        stream.writeFloat(mScale);
        stream.writeFloat(mBitmapWidth);
        stream.writeFloat(mBitmapHeight);
        stream.writeFloat(mOriginX);
        stream.writeFloat(mOriginY);
        stream.writeFloat(mWidth);
        stream.writeFloat(mHeight);
        stream.writeFloat(mMinWidth);
        stream.writeFloat(mMinHeight);
        stream.writeFloat(mHeightOfOneLine);
        stream.writeFloat(mTextSize);
        stream.writeFloat(mCornerDim);
        stream.writeObject(mMotionEventProcessor);
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        mColor = stream.readInt();
        // The state is restored by ordinal, so reordering the State enum would map stored data to
        // a different constant.
        mState = IDrawOperation.State.values()[stream.readInt()];
        mText = stream.readUTF();
        mLastCharIndex = stream.readInt();
        mScale = stream.readFloat();
        mBitmapWidth = stream.readFloat();
        mBitmapHeight = stream.readFloat();

        mOriginX = stream.readFloat();
        mOriginY = stream.readFloat();
        mWidth = stream.readFloat();
        mHeight = stream.readFloat();
        mMinWidth = stream.readFloat();
        mMinHeight = stream.readFloat();
        mHeightOfOneLine = stream.readFloat();
        mTextSize = stream.readFloat();
        mCornerDim = stream.readFloat();
        mMotionEventProcessor = (MotionEventProcessor) stream.readObject();

        // Paints are rebuilt from the restored color and text size. No Context is needed, because
        // the line height was stored instead of being measured again.
        initPaints();
    }

    /**
     * Called when the stream holds no data for this class. The object is rejected instead of being
     * left with default field values.
     */
    private void readObjectNoData() throws ObjectStreamException {
        throw new InvalidObjectException("Could not read DrawText");
    }

}
