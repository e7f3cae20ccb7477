/*
 * Places an adjustable circle on the bitmap: it starts as a square bounding box centered on the
 * bitmap, and touch events are handed to a MotionEventProcessor whose resulting position and size
 * are copied back into the box. While IN_PROGRESS, draw shows the box as a translucent fill with
 * four corner squares as handles, and it always draws the circle or ellipse inscribed in the box.
 * When the processor reports it is no longer active, the operation becomes FINALIZED and stops
 * taking events. Geometry, state, color, stroke width, corner size and the processor are
 * serialized; the paints and the oval rectangle are rebuilt on reading.
 */
package com.norravo.picwriter.drawop;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.norravo.picwriter.MainController;
import com.norravo.picwriter.MotionEventProcessor;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;

public class DrawCircleResizable implements IDrawOperation {

    private final static String TAG = "DrawCircleResizable";

    private final static int TRANSPARENCY = 50;
    private final static float INITIAL_DIMENSION_FRACTION = 0.2f;
    private final static float MIN_DIMENSION_FRACTION = 0.1f;
    private final static float CORNER_DIM_FRACTION = 0.027f;
    private final static float CORNER_SENSITIVITY_FRACTION = 0.08f;

    /**
     * Unlike the other draw operations this one starts IN_PROGRESS, since the shape exists before
     * any touch. Example with a 1000 by 600 bitmap: the minimum dimension is 600, so the box is
     * 120 by 120 with its top-left at (440, 240). The corner squares are 16.2 wide, the box may
     * not shrink below 60, and the corner sensitivity is 48.
     */
    public DrawCircleResizable(MainController inController) {
        mController = inController;
        mState = State.IN_PROGRESS;

        mColor = mController.getSettingsManager().getColor();
        mStrokeWidth = mController.getSettingsManager().getStrokeWidth();

        float aBitmapWidth = mController.getBitmapWidth();
        float aBitmapHeight = mController.getBitmapHeight();
        float aBitmapMinDim = Math.min(aBitmapWidth, aBitmapHeight);

        // Initialize circle dimensions to a square of 20 % of min bitmap dimension
        float aDimension = aBitmapMinDim * INITIAL_DIMENSION_FRACTION;
        mWidth = aDimension;
        mHeight = aDimension;

        // Initialize circle center at bitmap center
        mX = (aBitmapWidth / 2) - (aDimension / 2);
        mY = (aBitmapHeight / 2) - (aDimension / 2);

        mCornerDim = aBitmapMinDim * CORNER_DIM_FRACTION;

        // Min circle dimension is 10 % of min bitmap dimension
        float aMinDim = aBitmapMinDim * MIN_DIMENSION_FRACTION;
        float aCornerSensitivity = aBitmapMinDim * CORNER_SENSITIVITY_FRACTION;

        // Initialize motion event processor
        mMotionEventProcessor = new MotionEventProcessor();
        // The processor receives the box, the minimum width and height, the bitmap size and the
        // corner sensitivity. After each event, update reads the geometry back from it.
        mMotionEventProcessor.initialize(mX,
                                         mY,
                                         mWidth,
                                         mHeight,
                                         aMinDim,
                                         aMinDim,
                                         aBitmapWidth,
                                         aBitmapHeight,
                                         aCornerSensitivity);

        // Reused by every draw call; its bounds are overwritten from the box each time.
        mCircleRect = new RectF();

        initPaints();
    }

    @Override
    public void draw(Canvas inCanvas) {
        if(mState == State.IN_PROGRESS) {
            // Draw the rectangle surrounding the circle for selection
            inCanvas.drawRect(mX, mY, mX + mWidth, mY + mHeight, mRectPaint);

            // Draw top left corner
            inCanvas.drawRect(mX - mCornerDim, mY - mCornerDim, mX, mY, mCornerPaint);

            // Draw top right corner
            inCanvas.drawRect(mX + mWidth, mY - mCornerDim, mX + mWidth + mCornerDim, mY, mCornerPaint);

            // Draw bottom left corner
            inCanvas.drawRect(mX - mCornerDim, mY + mHeight, mX, mY + mHeight + mCornerDim, mCornerPaint);

            // Draw bottom right corner
            inCanvas.drawRect(mX + mWidth, mY + mHeight, mX + mWidth + mCornerDim, mY + mHeight + mCornerDim, mCornerPaint);
        }

        // Draw the actual circle
        mCircleRect.left = mX;
        mCircleRect.top = mY;
        mCircleRect.right = mX + mWidth;
        mCircleRect.bottom = mY + mHeight;
        // If width and height differ, drawOval draws an ellipse rather than a circle.
        inCanvas.drawOval(mCircleRect, mCirclePaint);
    }

    @Override
    public boolean update(MotionEvent inMotionEvent) {
        // If this operation is finalized, nothing to process
        boolean hasUpdatedState = false;

        if(mState == State.IN_PROGRESS) {

            mMotionEventProcessor.process(inMotionEvent);

            float aNewX = mMotionEventProcessor.getX();
            float aNewY = mMotionEventProcessor.getY();
            float aNewWidth = mMotionEventProcessor.getWidth();
            float aNewHeight = mMotionEventProcessor.getHeight();

            // The fields stay unchanged unless the processor moved or resized the box, so the
            // return value tells the caller whether to redraw.
            if((aNewX != mX) || (aNewY != mY) || (aNewWidth != mWidth) || (aNewHeight != mHeight)) {

                hasUpdatedState = true;
            }

            if(hasUpdatedState) {
                mX = aNewX;
                mY = aNewY;
                mWidth = aNewWidth;
                mHeight = aNewHeight;
            }

            // Finalizing also reports a change even when the box did not move, so the caller
            // redraws the shape without the selection box and handles.
            if(!mMotionEventProcessor.isActive()) {
                mState = State.FINALIZED;
                hasUpdatedState = true;
            }
        }

        return hasUpdatedState;
    }

    @Override
    public State getState() {
        return mState;
    }

    @Override
    public void setController(MainController inController) {
        mController = inController;
    }

    private void initPaints() {
        // Rectangle paint, fill the rectangle that can be used as handle to move/resize
        mRectPaint = new Paint();
        mRectPaint.setColor(mColor);
        // setAlpha must come after setColor because setColor also sets the alpha; 50 out of 255
        // leaves the fill mostly transparent.
        mRectPaint.setAlpha(TRANSPARENCY);
        mRectPaint.setStyle(Paint.Style.FILL);

        // Corner paint, fill the corner rectangle to indicate sensitive to surrounding
        mCornerPaint = new Paint();
        mCornerPaint.setColor(mColor);
        mCornerPaint.setStyle(Paint.Style.FILL);

        // Circle paint, draw only circle border
        mCirclePaint = new Paint();
        mCirclePaint.setColor(mColor);
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStrokeWidth(mStrokeWidth);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // The following order of writing is important, should be followed in readObject function
        out.writeFloat(mX);
        out.writeFloat(mY);
        out.writeFloat(mWidth);
        out.writeFloat(mHeight);
        out.writeInt(mState.ordinal());
        out.writeInt(mColor);
        out.writeFloat(mStrokeWidth);
        out.writeFloat(mCornerDim);
        // The processor is written as a nested object, so MotionEventProcessor must itself be
        // serializable. The paints, the oval rectangle and the controller are not written.
        out.writeObject(mMotionEventProcessor);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The following order of reading is important, should be same as what was followed in corresponding writeObject
        mX = in.readFloat();
        mY = in.readFloat();
        mWidth = in.readFloat();
        mHeight = in.readFloat();
        mState = IDrawOperation.State.values()[in.readInt()];
        mColor = in.readInt();
        mStrokeWidth = in.readFloat();
        mCornerDim = in.readFloat();
        mMotionEventProcessor = (MotionEventProcessor)in.readObject();
        mCircleRect = new RectF();

        // The paints depend on the restored color and stroke width, so they are built only after
        // those are read.
        initPaints();
    }

    private void readObjectNoData() throws ObjectStreamException  {
        throw new InvalidObjectException("Could not read DrawCircleResizable");
    }

    private MainController mController;

    private State mState;
    private Paint mCornerPaint;
    private Paint mRectPaint;
    private Paint mCirclePaint;
    private int mColor;
    private float mStrokeWidth;
    private float mCornerDim;

    private float mX;
    private float mY;
    private float mHeight;
    private float mWidth;
    private RectF mCircleRect;

    private MotionEventProcessor mMotionEventProcessor;
}
