/*
 * Places a rectangle centred on the bitmap and lets touch input move and resize it until the
 * gesture processor stops being active, after which the shape is frozen. The constructor derives
 * every size from the smaller bitmap side and hands the starting box, minimum sizes and bitmap
 * bounds to a MotionEventProcessor. update feeds each MotionEvent through that processor and
 * copies back the resulting box, which draw renders. Custom serialization stores geometry, state,
 * color, stroke and the processor, and rebuilds the paints on read, while the controller has to be
 * supplied again through setController.
 */
package com.norravo.picwriter.drawop;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.norravo.picwriter.MainController;
import com.norravo.picwriter.MotionEventProcessor;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;

/**
 * A resizable rectangle
 */
public class DrawRectangleResizable implements IDrawOperation {

    private static final String TAG = "DrawRectangleResizable";

    /**
     * These fractions are applied to the smaller bitmap side, so sizes scale with the picture in
     * either orientation.
     */
    private static final float INITIAL_DIMENSION_FRACTION = 1 / 5f;
    private static final float MIN_DIMENSION_FRACTION = 1 / 10f;
    private static final float CORNER_SENSITIVITY_FRACTION = 0.08f;
    private static final int OPAQUE = 255;
    private static final int TRANSPARENCY = 50;
    private static final float CORNER_DIM_FRACTION = 0.027f;

    private MainController mController;
    private float mX;
    private float mY;
    private float mWidth;
    private float mHeight;
    private float mCornerDim;
    private IDrawOperation.State mState;
    private float mStrokeWidth;
    private int mColor;
    private MotionEventProcessor mMotionEventProcessor;
    private Paint mRectPaint;
    private Paint mCornerPaint;

    /**
     * For a 1000 by 600 bitmap, minDim is 600, giving a 120 square at (440, 240), corner handles
     * of 16.2, a minimum side of 60 and a corner sensitivity of 48.
     */
    public DrawRectangleResizable(MainController controller) {
        mController = controller;
        mState = IDrawOperation.State.IN_PROGRESS;
        mColor = mController.getSettingsManager().getColor();
        mStrokeWidth = mController.getSettingsManager().getStrokeWidth();
        float width = mController.getBitmapWidth();
        float height = mController.getBitmapHeight();
        float minDim = Math.min(width, height);
        float rectWidth = minDim * INITIAL_DIMENSION_FRACTION;
        mWidth = rectWidth;
        mHeight = rectWidth;
        mX = width / 2 - rectWidth / 2;
        mY = height / 2 - rectWidth / 2;
        mCornerDim = minDim * CORNER_DIM_FRACTION;
        float minWidth = minDim * MIN_DIMENSION_FRACTION;
        float minHeight = minWidth;
        float cornerSensitivity = minDim * CORNER_SENSITIVITY_FRACTION;
        mMotionEventProcessor = new MotionEventProcessor();
        mMotionEventProcessor.initialize(mX, mY, mWidth, mHeight, minWidth, minHeight, width, height, cornerSensitivity);
        // Paints are built last because they read mColor and mStrokeWidth, which are assigned
        // above.
        initPaints();
    }

    @Override
    public void draw(Canvas canvas) {

        // If we're still drawing, draw a rect with transparent fill and opaque borders.
        if (mState == State.IN_PROGRESS) {
            // Both passes share mRectPaint, so alpha and style are set before each drawRect, and
            // the stroke settings applied last are what a finalized shape uses on later calls.
            mRectPaint.setAlpha(TRANSPARENCY);
            mRectPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(mX, mY, mX + mWidth, mY + mHeight, mRectPaint);

            // Draw the existing corners.
            canvas.drawRect(mX - mCornerDim, mY - mCornerDim, mX, mY, mCornerPaint);
            // Like the top-left handle, each handle is a square of side mCornerDim placed outside
            // its corner, sharing only that corner point with the rectangle.
            canvas.drawRect(mX + mWidth, mY - mCornerDim, mX + mWidth + mCornerDim, mY, mCornerPaint);
            canvas.drawRect(mX - mCornerDim, mY + mHeight, mX, mY + mHeight + mCornerDim, mCornerPaint);
            canvas.drawRect(mX + mWidth, mY + mHeight, mX + mWidth + mCornerDim, mY + mHeight +
                    mCornerDim, mCornerPaint);
        }
        // Set paint for final drawing.
        mRectPaint.setAlpha(OPAQUE);
        // Setting alpha to OPAQUE overrides the alpha of the chosen color, so the outline is fully
        // opaque.
        mRectPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(mX, mY, mX + mWidth, mY + mHeight, mRectPaint);
    }

    @Override
    public boolean update(MotionEvent event) {
        boolean changed = false;

        if (mState == State.IN_PROGRESS) {

            // The processor holds its own copy of the box. Its getters are read after each event
            // and compared with the fields using exact float equality.
            mMotionEventProcessor.process(event);
            float x = mMotionEventProcessor.getX();
            float y = mMotionEventProcessor.getY();
            float width = mMotionEventProcessor.getWidth();
            float height = mMotionEventProcessor.getHeight();

            if (x != mX || y != mY || width != mWidth || height != mHeight) {
                changed = true;
            }

            if (changed) {
                mX = x;
                mY = y;
                mWidth = width;
                mHeight = height;
            }

            // Once this sets FINALIZED, later calls skip all work and return false.
            if (!mMotionEventProcessor.isActive()) {
                mState = State.FINALIZED;
                // Force a redraw to use the final paint.
                changed = true;
            }

        }

        return changed;
    }

    @Override
    public State getState() {
        return mState;
    }

    @Override
    public void setController(MainController controller) {
        mController = controller;
    }

    private void initPaints() {
        mRectPaint = new Paint();
        mRectPaint.setColor(mColor);
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setStrokeWidth(mStrokeWidth);

        mCornerPaint = new Paint();
        mCornerPaint.setColor(mColor);
        mCornerPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Fields are written in a fixed order that readObject must read back identically. The
     * controller and paints are not written.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.writeFloat(mX);
        stream.writeFloat(mY);
        stream.writeFloat(mWidth);
        stream.writeFloat(mHeight);
        stream.writeInt(mState.ordinal());
        stream.writeInt(mColor);
        stream.writeFloat(mStrokeWidth);
        stream.writeFloat(mCornerDim);
        stream.writeObject(mMotionEventProcessor);
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        mX = stream.readFloat();
        mY = stream.readFloat();
        mWidth = stream.readFloat();
        mHeight = stream.readFloat();
        // The state is restored by ordinal, so reordering the State enum would map stored data to
        // a different constant.
        mState = IDrawOperation.State.values()[stream.readInt()];
        mColor = stream.readInt();
        mStrokeWidth = stream.readFloat();
        mCornerDim = stream.readFloat();
        mMotionEventProcessor = (MotionEventProcessor) stream.readObject();
        // Paints are rebuilt from the restored color and stroke width, and mController stays null
        // until setController is called.
        initPaints();
    }

    /**
     * Called when the stream holds no data for this class. The object is rejected instead of being
     * left with default field values.
     */
    private void readObjectNoData() throws ObjectStreamException {
        throw new InvalidObjectException("Could not read DrawRectangleResizable");
    }

}
