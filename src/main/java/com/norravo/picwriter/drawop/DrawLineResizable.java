/*
 * Shows a straight line that starts centred on the bitmap as a diagonal and is then edited by
 * touch: dragging inside its bounding box moves the whole line, dragging near an endpoint moves
 * that endpoint, and a touch down anywhere else finalizes it. update sorts each ACTION_DOWN
 * through getTouchLocation into a Mode, applies each ACTION_MOVE delta according to that Mode
 * after bounds and length checks, and resets the Mode on ACTION_UP or ACTION_CANCEL. The
 * endpoints, corner types and enclosing rectangle are shared state, so every endpoint change must
 * be followed by updateEnclosingRectangle (and by updateCornerType when one endpoint moves alone)
 * to keep drawing and hit testing consistent. writeObject and readObject store the fields in a
 * fixed order and rebuild the paints on read.
 */
package com.norravo.picwriter.drawop;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.norravo.picwriter.MainController;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;

public class DrawLineResizable implements IDrawOperation
{
    private enum CornerType
    {
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
    }

    private enum Mode
    {
        UNKNOWN, MOVE, RESIZE_COORD1, RESIZE_COORD2
    }

    private enum TouchLocation
    {
        ON_LINE, OUTSIDE, COORD1, COORD2
    }
    
    /**
     * Half-width of the square hit box around each endpoint, in bitmap units; with a smallest
     * bitmap side of 1000 it is 80.
     */
    private static final float ENDPOINT_SENSITIVITY_FRACTION = 0.08f; // 8% of image size
    /**
     * Side of each endpoint marker square and the padding given to a thin enclosing rectangle;
     * with a smallest side of 1000 it is 27.
     */
    private static final float ENDPOINT_DIM_FRACTION = 0.027f; // 2.7% of image size
    /**
     * The initial line spans this fraction of the smallest bitmap side along both axes.
     */
    private static final float INITIAL_DIMENSION_FRACTION = 0.2f; // Initial rect is 0.2 x imageDim
    private static final String TAG = "DrawLineResizable";
    /**
     * Alpha on the 0 to 255 scale for the enclosing rectangle fill, so the line stays visible
     * beneath it.
     */
    private static final int TRANSPARENCY = 50;
    private State mState;
    private float mX1;
    private float mY1;
    private float mX2;
    private float mY2;
    private int mColor;
    private float mStrokeWidth;
    private MainController mController;
    private Paint mPaint;
    private Paint mRectPaint;
    private Paint mCornerPaint;
    private float mBitmapWidth;
    private float mBitmapHeight;
    /**
     * Chosen on ACTION_DOWN and reset to UNKNOWN on ACTION_UP or ACTION_CANCEL; ACTION_MOVE
     * changes nothing while it is UNKNOWN.
     */
    private Mode mMode;
    /**
     * Last touch position; each ACTION_MOVE measures its delta from here, and -1 marks that no
     * touch has been seen yet.
     */
    private float mTouchX;
    private float mTouchY;
    private float mEndpointSensitivity;
    private float mEndpointDim;
    /**
     * Doubles as the hit area for moving the line and as the translucent box drawn while editing.
     */
    private RectF mEnclosingRectangle;
    /**
     * Which side of each endpoint its marker is drawn on, so the marker points away from the other
     * endpoint.
     */
    private CornerType mEndpoint1CornerType;
    private CornerType mEndpoint2CornerType;

    public DrawLineResizable(MainController controller)
    {
        mController = controller;
        mState = State.IN_PROGRESS;
        mColor = mController.getSettingsManager().getColor();
        mStrokeWidth = mController.getSettingsManager().getStrokeWidth();
        mBitmapWidth = mController.getBitmapWidth();
        mBitmapHeight = mController.getBitmapHeight();

        // Example with an 800 x 600 bitmap: smallest side 600, initialDimension 120, so the line
        // runs from (340, 240) to (460, 360), mEndpointDim is 16.2 and mEndpointSensitivity is 48.
        float smallestDim = Math.min(mBitmapWidth, mBitmapHeight);
        float initialDimension = smallestDim * INITIAL_DIMENSION_FRACTION;
        mX1 = (mBitmapWidth / 2.0f) - (initialDimension / 2.0f);
        mY1 = (mBitmapHeight / 2.0f) - (initialDimension / 2.0f);
        mX2 = mX1 + initialDimension;
        mY2 = mY1 + initialDimension;
        mEndpointDim = smallestDim * ENDPOINT_DIM_FRACTION;
        mEndpointSensitivity = smallestDim * ENDPOINT_SENSITIVITY_FRACTION;
        mMode = Mode.UNKNOWN;
        mTouchX = -1.0f;
        mTouchY = -1.0f;
        mEnclosingRectangle = new RectF();
        initPaints();
        // The corner types must be set before the first draw, because drawCorner switches on them
        // and a null enum in a switch throws.
        updateCornerType();
        updateEnclosingRectangle();
    }

    @Override
    public void draw(Canvas canvas)
    {
        canvas.drawLine(mX1, mY1, mX2, mY2, mPaint);
        // Markers and the enclosing rectangle appear only while editing; a finalized line draws as
        // the bare line.
        if (mState == State.IN_PROGRESS)
        {
            drawCorner(canvas, mX1, mY1, mEndpoint1CornerType);
            drawCorner(canvas, mX2, mY2, mEndpoint2CornerType);
            canvas.drawRect(mEnclosingRectangle.left, mEnclosingRectangle.top,
                            mEnclosingRectangle.right, mEnclosingRectangle.bottom, mRectPaint);
        }
    }

    @Override
    public boolean update(MotionEvent motionEvent)
    {
        boolean somethingChanged = false;
        // A finalized line ignores every further event and reports no change.
        if (mState != State.IN_PROGRESS)
        {
            return false;
        }
        else
        {
            switch (motionEvent.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    TouchLocation location = getTouchLocation(motionEvent.getX(), motionEvent.getY());
                    // Only the first ACTION_DOWN of a gesture picks a mode; another ACTION_DOWN
                    // during a drag leaves the current mode alone.
                    if (mMode == Mode.UNKNOWN)
                    {
                        // Touching outside commits the line, and this is the only ACTION_DOWN that
                        // returns true, so the caller learns the state changed.
                        if (location == TouchLocation.OUTSIDE)
                        {
                            mState = State.FINALIZED;
                            somethingChanged = true;
                            break;
                        }
                        if (location == TouchLocation.ON_LINE)
                        {
                            mMode = Mode.MOVE;
                            mTouchX = motionEvent.getX();
                            mTouchY = motionEvent.getY();
                            break;
                        }
                        else if (location == TouchLocation.COORD1)
                        {
                            mMode = Mode.RESIZE_COORD1;
                            mTouchX = motionEvent.getX();
                            mTouchY = motionEvent.getY();
                            break;
                        }
                        else if (location == TouchLocation.COORD2)
                        {
                            mMode = Mode.RESIZE_COORD2;
                            mTouchX = motionEvent.getX();
                            mTouchY = motionEvent.getY();
                            break;
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    mMode = Mode.UNKNOWN;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // The delta is taken from the previous event and the stored position is
                    // advanced even when the step is rejected below, so rejected steps are dropped
                    // rather than accumulated.
                    final float diffX = motionEvent.getX() - mTouchX;
                    final float diffY = motionEvent.getY() - mTouchY;
                    mTouchX = motionEvent.getX();
                    mTouchY = motionEvent.getY();
                    if (mMode == Mode.MOVE)
                    {
                        final float newX1 = mX1 + diffX;
                        final float newY1 = mY1 + diffY;
                        final float newX2 = mX2 + diffX;
                        final float newY2 = mY2 + diffY;
                        // The move is accepted only if both endpoints stay within the bitmap;
                        // there is no clamping, so a fast drag toward an edge can stop short of
                        // it.
                        if (isOnPicture(newX1, newY1, newX2, newY2))
                        {
                            mX1 = newX1;
                            mY1 = newY1;
                            mX2 = newX2;
                            mY2 = newY2;
                            updateEnclosingRectangle();
                            somethingChanged = true;
                        }
                    }
                    else if (mMode == Mode.RESIZE_COORD1)
                    {
                        final float newX1 = mX1 + diffX;
                        final float newY1 = mY1 + diffY;
                        // Resizing is also refused when the line would become shorter than 1.5
                        // times mEndpointDim, which keeps the two markers from piling onto each
                        // other.
                        if (isOnPicture(newX1, newY1, mX2, mY2) && !isTooShort(newX1, newY1, mX2, mY2))
                        {
                            mX1 = newX1;
                            mY1 = newY1;
                            // Dragging one endpoint past the other flips their relative position,
                            // so the marker sides are recomputed.
                            updateCornerType();
                            updateEnclosingRectangle();
                            somethingChanged = true;
                        }
                    }
                    else if (mMode == Mode.RESIZE_COORD2)
                    {
                        final float newX2 = mX2 + diffX;
                        final float newY2 = mY2 + diffY;
                        if (isOnPicture(mX1, mY1, newX2, newY2) && !isTooShort(mX1, mY1, newX2, newY2))
                        {
                            mX2 = newX2;
                            mY2 = newY2;
                            updateCornerType();
                            updateEnclosingRectangle();
                            somethingChanged = true;
                        }
                    }
                    break;
            }
        }
        return somethingChanged;
    }

    @Override
    public State getState()
    {
        return mState;
    }

    @Override
    public void setController(MainController controller)
    {
        mController = controller;
    }

    /**
     * Draws a filled square of side mEndpointDim with one corner on the endpoint; TOP_LEFT, for
     * example, spans from (x - dim, y - dim) to (x, y).
     */
    private void drawCorner(Canvas canvas, float x, float y, CornerType cornerType)
    {
        switch (cornerType)
        {
            case TOP_LEFT:
                canvas.drawRect(x - mEndpointDim, y - mEndpointDim, x, y, mCornerPaint);
                break;
            case TOP_RIGHT:
                canvas.drawRect(x, y - mEndpointDim, x + mEndpointDim, y, mCornerPaint);
                break;
            case BOTTOM_LEFT:
                canvas.drawRect(x - mEndpointDim, y, x, y + mEndpointDim, mCornerPaint);
                break;
            case BOTTOM_RIGHT:
                canvas.drawRect(x, y, x + mEndpointDim, y + mEndpointDim, mCornerPaint);
                break;
        }
    }

    /**
     * Compares squared lengths to avoid a square root; with mEndpointDim 16.2 the limit is 24.3,
     * squared 590.49, so a 20 by 10 span (500) counts as too short.
     */
    private boolean isTooShort(float newX1, float newY1, float newX2, float newY2)
    {
        float diffX = newX2 - newX1;
        float diffY = newY2 - newY1;
        float distancePow2 = (diffX * diffX) + (diffY * diffY);
        return distancePow2 < (1.5 * mEndpointDim) * (1.5 * mEndpointDim);

    }

    /**
     * Bounds are inclusive: a coordinate equal to 0 or to the bitmap width or height is still on
     * the picture.
     */
    private boolean isOnPicture(float newX1, float newY1, float newX2, float newY2)
    {
        return !(newX1 < 0 ||
                 newX2 < 0 ||
                 newY1 < 0 ||
                 newY2 < 0 ||
                 newX1 > mBitmapWidth ||
                 newX2 > mBitmapWidth ||
                 newY1 > mBitmapHeight ||
                 newY2 > mBitmapHeight);
    }

    private TouchLocation getTouchLocation(float touchX, float touchY)
    {
        // The rectangle test runs first, so a touch on the inner side of an endpoint moves the
        // line, and an endpoint is grabbed only from the part of its sensitivity square that lies
        // outside the rectangle.
        if (mEnclosingRectangle.contains(touchX, touchY))
        {
            return TouchLocation.ON_LINE;
        }
        else if (mX1 - mEndpointSensitivity < touchX && touchX < mX1 + mEndpointSensitivity &&
                 mY1 - mEndpointSensitivity < touchY && touchY < mY1 + mEndpointSensitivity)
        {
            return TouchLocation.COORD1;
        }
        else if (mX2 - mEndpointSensitivity < touchX && touchX < mX2 + mEndpointSensitivity &&
                 mY2 - mEndpointSensitivity < touchY && touchY < mY2 + mEndpointSensitivity)
        {
            return TouchLocation.COORD2;
        }
        return TouchLocation.OUTSIDE;
    }

    /**
     * Endpoint 1 takes the corner facing away from endpoint 2, with equal coordinates counting as
     * left or top; endpoint 2 takes the diagonally opposite corner, e.g. X1 < X2 and Y1 > Y2 gives
     * BOTTOM_LEFT and TOP_RIGHT.
     */
    private void updateCornerType()
    {
        if (mX1 <= mX2)
        {
            if (mY1 <= mY2)
            {
                mEndpoint1CornerType = CornerType.TOP_LEFT;
            }
            else
            {
                mEndpoint1CornerType = CornerType.BOTTOM_LEFT;
            }
        }
        else
        {
            if (mY1 <= mY2)
            {
                mEndpoint1CornerType = CornerType.TOP_RIGHT;
            }
            else
            {
                mEndpoint1CornerType = CornerType.BOTTOM_RIGHT;
            }
        }

        if (mEndpoint1CornerType == CornerType.TOP_LEFT)
        {
            mEndpoint2CornerType = CornerType.BOTTOM_RIGHT;
        }
        else if (mEndpoint1CornerType == CornerType.BOTTOM_LEFT)
        {
            mEndpoint2CornerType = CornerType.TOP_RIGHT;
        }
        else if (mEndpoint1CornerType == CornerType.TOP_RIGHT)
        {
            mEndpoint2CornerType = CornerType.BOTTOM_LEFT;
        }
        else
        {
            mEndpoint2CornerType = CornerType.TOP_LEFT;
        }
    }

    private void updateEnclosingRectangle()
    {
        float left = Math.min(mX1, mX2);
        float right = Math.max(mX1, mX2);
        float top = Math.min(mY1, mY2);
        float bottom = Math.max(mY1, mY2);
        // A nearly horizontal or vertical line gets mEndpointDim of padding on each side of the
        // thin axis, so it keeps a touchable area; a line at y = 100 with dim 16.2 spans 83.8 to
        // 116.2.
        if (right - left < mEndpointDim * 2)
        {
            left -= mEndpointDim;
            right += mEndpointDim;
        }
        if (bottom - top < mEndpointDim * 2)
        {
            top -= mEndpointDim;
            bottom += mEndpointDim;
        }
        // The existing RectF is updated in place rather than replaced.
        mEnclosingRectangle.top = top;
        mEnclosingRectangle.bottom = bottom;
        mEnclosingRectangle.right = right;
        mEnclosingRectangle.left = left;
    }

    private void initPaints()
    {
        mPaint = new Paint();
        mPaint.setColor(mColor);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setStyle(Paint.Style.FILL);
        mCornerPaint = new Paint();
        mCornerPaint.setColor(mColor);
        mCornerPaint.setStrokeWidth(mStrokeWidth);
        mCornerPaint.setStyle(Paint.Style.FILL);
        mRectPaint = new Paint();
        mRectPaint.setColor(mColor);
        mRectPaint.setStyle(Paint.Style.FILL);
        // Alpha is set after the colour because setColor also sets the alpha from the colour
        // value.
        mRectPaint.setAlpha(TRANSPARENCY);
    }

    /**
     * The write order must match readObject exactly; enums go out as ordinals, so reordering their
     * constants changes what saved data means, and the controller and paints are not written.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeFloat(mX1);
        out.writeFloat(mY1);
        out.writeFloat(mX2);
        out.writeFloat(mY2);
        out.writeInt(mState.ordinal());
        out.writeInt(mColor);
        out.writeFloat(mStrokeWidth);
        out.writeInt(mMode.ordinal());
        out.writeFloat(mTouchX);
        out.writeFloat(mTouchY);
        out.writeInt(mEndpoint1CornerType.ordinal());
        out.writeInt(mEndpoint2CornerType.ordinal());
        out.writeFloat(mEndpointDim);
        out.writeFloat(mEndpointSensitivity);
        out.writeFloat(mBitmapWidth);
        out.writeFloat(mBitmapHeight);
        out.writeFloat(mEnclosingRectangle.left);
        out.writeFloat(mEnclosingRectangle.top);
        out.writeFloat(mEnclosingRectangle.right);
        out.writeFloat(mEnclosingRectangle.bottom);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        mX1 = in.readFloat();
        mY1 = in.readFloat();
        mX2 = in.readFloat();
        mY2 = in.readFloat();
        // A stored ordinal outside the enum's range makes the array lookup throw.
        mState = State.values()[in.readInt()];
        mColor = in.readInt();
        mStrokeWidth = in.readFloat();
        mMode = Mode.values()[in.readInt()];
        mTouchX = in.readFloat();
        mTouchY = in.readFloat();
        mEndpoint1CornerType = CornerType.values()[in.readInt()];
        mEndpoint2CornerType = CornerType.values()[in.readInt()];
        mEndpointDim = in.readFloat();
        mEndpointSensitivity = in.readFloat();
        mBitmapWidth = in.readFloat();
        mBitmapHeight = in.readFloat();
        // A new RectF is needed because deserialization does not run the constructor; mController
        // likewise stays null until setController is called.
        mEnclosingRectangle = new RectF();
        mEnclosingRectangle.left = in.readFloat();
        mEnclosingRectangle.top = in.readFloat();
        mEnclosingRectangle.right = in.readFloat();
        mEnclosingRectangle.bottom = in.readFloat();
        // The paints are rebuilt from the restored colour and stroke width.
        initPaints();
    }

    /**
     * Data without this class's fields is rejected rather than left half-built.
     */
    private void readObjectNoData() throws ObjectStreamException
    {
        throw new InvalidObjectException("Could not read DrawLineResizable");
    }
}
