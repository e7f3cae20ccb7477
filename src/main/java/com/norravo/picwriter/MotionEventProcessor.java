/*
 * Decides, touch by touch, whether a gesture drags or resizes a rectangular area over a bitmap or
 * should be left to other handling, and tracks the area's top-left corner and size. initialize
 * must run first; until then process ignores every event. An ACTION_DOWN chooses a Mode through
 * getTouchLocation. Each ACTION_MOVE applies the finger's delta for that mode and keeps the result
 * only if isBoundsOnPicture and isAreaTooSmall accept it, while ACTION_UP or ACTION_CANCEL resets
 * the mode. A down outside the area turns the processor inactive, and writeObject and readObject
 * persist every field in one fixed order.
 */
package com.norravo.picwriter;

import android.view.MotionEvent;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Used in order to determine for MotionEvent's if they are either for moving or resizing an area
 * or for handling/passing through into an EditText.<br><br>
 *
 * If the MotionEventProcessor is initialized already at the moment when the
 * ACTION_DOWN event is processed, and it knows that the event is on the area to handle
 * (moving/resizing) then all subsequent events (ACTION_MOVE, ACTION_UP etc.) are considered
 * handling-events for moving or resizing. The MotionEvents are then processed and the area's
 * position and size are updated accordingly. Anyway, the MotionEventProcessor does not update any
 * UI elements, although it keeps track of the X/Y position of the area's top-left corner. There are
 * getters for X/Y/width/height.<br><br>
 *
 * If an ACTION_DOWN event is processed outside of the area to handle, then the
 * MotionEventProcessor becomes inactive and ignores all further events. From then on,
 * isActive() can be used to query if the subsequent events should be passed through into an
 * EditText.<br><br>
 *
 * Size limits to the minimum height/width of the area can be put in place with this class. During
 * move or resize operations, areas out of the bitmap are disallowed.
 */
public class MotionEventProcessor implements Serializable {
    private static final String TAG = "MotionEventProcessor";

    /**
     * Guards process; it is set only by initialize or readObject.
     */
    private boolean  mIsInitialized = false;
    /**
     * Cleared by a touch-down outside the area; process never sets it back to true, so after that
     * every further event is ignored.
     */
    private boolean  mIsActive      = true;
    /**
     * Current gesture; it is UNKNOWN between gestures, and a new ACTION_DOWN is only evaluated
     * while it is UNKNOWN.
     */
    private Mode     mMode          = Mode.UNKNOWN;
    /**
     * Area's top-left corner and size, in the same coordinates as the events passed to process;
     * the bounds checks compare them with mBitmapWidth and mBitmapHeight.
     */
    private float    mX;
    private float    mY;
    private float    mWidth;
    private float    mHeight;
    private float    mMinWidth;
    private float    mMinHeight;
    private float    mBitmapWidth;
    private float    mBitmapHeight;
    /**
     * Half the side of the square around each corner that counts as a resize grab; see
     * getTouchLocation.
     */
    private float    mCornerTouchDim;
    /**
     * Last seen touch position; each ACTION_MOVE measures its delta from here and then overwrites
     * it, so deltas are incremental rather than measured from the down point.
     */
    private float    mTouchX;
    private float    mTouchY;



    /**
     * Stores geometry and limits and enables processing; mIsActive and mMode are left as they are,
     * so a processor that was already deactivated stays inactive after this call.
     */
    public void initialize(float aX, float aY, float aWidth, float aHeight,
                           float aMinWidth, float aMinHeight,
                           float aBitmapWidth, float aBitmapHeight,
                           float aCornerTouchDim) {
        mX              = aX;
        mY              = aY;
        mWidth          = aWidth;
        mHeight         = aHeight;
        mMinWidth       = aMinWidth;
        mMinHeight      = aMinHeight;
        mBitmapWidth    = aBitmapWidth;
        mBitmapHeight   = aBitmapHeight;
        mCornerTouchDim = aCornerTouchDim;
        mIsInitialized  = true;
    }



    /**
     * Inside the area the gesture moves it; near a corner it resizes it; anywhere else the
     * processor deactivates for good. ACTION_CANCEL ends the gesture like ACTION_UP; pointer
     * actions fall through to the default case and change nothing.
     */
    public void process(MotionEvent aMotionEvent) {
        // Before initialize, events are dropped without deactivating, so after a later initialize
        // the next ACTION_DOWN is still evaluated.
        if (!mIsInitialized
            ||
            !mIsActive) {
            return;
        }

        switch (aMotionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                TouchLocation aTouchLocation =
                        getTouchLocation(aMotionEvent.getX(), aMotionEvent.getY());
                // A second ACTION_DOWN that arrives while a gesture is still in progress is
                // ignored, and the current mode is kept.
                if (mMode == Mode.UNKNOWN) {
                    // Deactivating here is what tells callers, through isActive, to pass this
                    // event and later ones on.
                    if (aTouchLocation == TouchLocation.OUTSIDE) {
                        mIsActive = false;
                        break;
                    }

                    // Each grab records the down position as the base for the first move delta.
                    if (aTouchLocation == TouchLocation.INSIDE) {
                        mMode = Mode.MOVE;
                        mTouchX = aMotionEvent.getX();
                        mTouchY = aMotionEvent.getY();
                    } else if (aTouchLocation == TouchLocation.TOP_LEFT) {
                        mMode = Mode.RESIZE_TOP_LEFT;
                        mTouchX = aMotionEvent.getX();
                        mTouchY = aMotionEvent.getY();
                    } else if (aTouchLocation == TouchLocation.TOP_RIGHT) {
                        mMode = Mode.RESIZE_TOP_RIGHT;
                        mTouchX = aMotionEvent.getX();
                        mTouchY = aMotionEvent.getY();
                    } else if (aTouchLocation == TouchLocation.BOTTOM_LEFT) {
                        mMode   = Mode.RESIZE_BOTTOM_LEFT;
                        mTouchX = aMotionEvent.getX();
                        mTouchY = aMotionEvent.getY();
                    } else if (aTouchLocation == TouchLocation.BOTTOM_RIGHT) {
                        mMode   = Mode.RESIZE_BOTTOM_RIGHT;
                        mTouchX = aMotionEvent.getX();
                        mTouchY = aMotionEvent.getY();
                    }
                }
                break;


            case MotionEvent.ACTION_MOVE:
                // Example: down at (50,40) and a move to (53,38) give a delta of (3,-2); the next
                // move is then measured from (53,38).
                float aMovedX  = aMotionEvent.getX() - mTouchX;
                float aMovedY  = aMotionEvent.getY() - mTouchY;
                // The base advances even when the change below is rejected or the mode is UNKNOWN,
                // so deltas made while the area is blocked at an edge are not replayed when the
                // finger comes back.
                mTouchX = aMotionEvent.getX();
                mTouchY = aMotionEvent.getY();
                if (mMode == Mode.MOVE) {
                    float aNewX = mX + aMovedX;
                    float aNewY = mY + aMovedY;
                    // A move that would cross any bitmap edge is dropped whole rather than
                    // clamped, so the area never shifts part of the way toward the edge.
                    if (isBoundsOnPicture(aNewX, aNewY, mWidth, mHeight)) {
                        mX = aNewX;
                        mY = aNewY;
                    }
                } else if (mMode == Mode.RESIZE_TOP_LEFT) {
                    // The bottom-right corner stays fixed: with x 10, width 100 and a delta of 5,
                    // x becomes 15 and width 95, so the right edge remains at 110.
                    float aNewX      = mX      + aMovedX;
                    float aNewY      = mY      + aMovedY;
                    float aNewWidth  = mWidth  - aMovedX;
                    float aNewHeight = mHeight - aMovedY;
                    if (isBoundsOnPicture(aNewX, aNewY, aNewWidth, aNewHeight)
                        &&
                        !isAreaTooSmall(aNewWidth, aNewHeight)) {
                        mX      = aNewX;
                        mY      = aNewY;
                        mWidth  = aNewWidth;
                        mHeight = aNewHeight;
                    }
                } else if (mMode == Mode.RESIZE_TOP_RIGHT) {
                    // The left and bottom edges stay fixed, so x is unchanged while the top edge
                    // and the right edge follow the finger.
                    float aNewY      = mY      + aMovedY;
                    float aNewWidth  = mWidth  + aMovedX;
                    float aNewHeight = mHeight - aMovedY;
                    if (isBoundsOnPicture(mX, aNewY, aNewWidth, aNewHeight)
                        &&
                        !isAreaTooSmall(aNewWidth, aNewHeight)) {
                        mY      = aNewY;
                        mWidth  = aNewWidth;
                        mHeight = aNewHeight;
                    }
                } else if (mMode == Mode.RESIZE_BOTTOM_LEFT) {
                    // The right and top edges stay fixed, so y is unchanged while the left edge
                    // and the bottom edge follow the finger.
                    float aNewX      = mX      + aMovedX;
                    float aNewWidth  = mWidth  - aMovedX;
                    float aNewHeight = mHeight + aMovedY;
                    if (isBoundsOnPicture(aNewX, mY, aNewWidth, aNewHeight)
                        &&
                        !isAreaTooSmall(aNewWidth, aNewHeight)) {
                        mX = aNewX;
                        mWidth  = aNewWidth;
                        mHeight = aNewHeight;
                    }
                } else if (mMode == Mode.RESIZE_BOTTOM_RIGHT) {
                    // The top-left corner stays fixed, so only width and height change, and the
                    // bounds check runs at the current x and y.
                    float aNewWidth  = mWidth  + aMovedX;
                    float aNewHeight = mHeight + aMovedY;
                    if (isBoundsOnPicture(mX, mY, aNewWidth, aNewHeight)
                        &&
                        !isAreaTooSmall(aNewWidth, aNewHeight)) {
                        mWidth = aNewWidth;
                        mHeight = aNewHeight;
                    }
                }
                break;


            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Ending the gesture clears the mode so that the next ACTION_DOWN picks a new one;
                // mIsActive is left untouched.
                mMode = Mode.UNKNOWN;
                break;


            default:
                break;
        }
    }



    public float getX() {
        return mX;
    }



    public float getY() {
        return mY;
    }



    public float getWidth() {
        return mWidth;
    }



    public float getHeight() {
        return mHeight;
    }



    public boolean isActive() {
        return mIsActive;
    }



    /**
     * Classifies a point against the area in a fixed order: the strict interior first, then four
     * squares of side 2 * mCornerTouchDim centred on the corners, top-left, top-right,
     * bottom-left, bottom-right. Because the interior wins, a corner grab only happens on the part
     * of a corner square on or outside the area's edges. Example: for an area at (10,10) of size
     * 100x50 with a corner size of 8, (12,12) is INSIDE, (5,7) is TOP_LEFT and (60,5) is OUTSIDE.
     */
    private TouchLocation getTouchLocation(float aTouchX, float aTouchY) {
        float aTopLeftX     = mX;
        float aTopLeftY     = mY;
        float aTopRightX    = mX + mWidth;
        float aTopRightY    = mY;
        float aBottomLeftX  = mX;
        float aBottomLeftY  = mY + mHeight;
        float aBottomRightX = mX + mWidth;
        float aBottomRightY = mY + mHeight;

        // Strict comparisons treat a touch exactly on an edge as outside the interior, where it
        // becomes a corner grab or OUTSIDE.
        if (mX < aTouchX
            &&
            aTouchX < mX + mWidth
            &&
            mY < aTouchY
            &&
            aTouchY < mY + mHeight) {
            return TouchLocation.INSIDE;
        }

        // When the area is smaller than the corner squares, the squares overlap and the earlier
        // check in this order wins.
        if (aTopLeftX - mCornerTouchDim < aTouchX
            &&
            aTouchX < aTopLeftX + mCornerTouchDim
            &&
            aTopLeftY - mCornerTouchDim < aTouchY
            &&
            aTouchY < aTopLeftY + mCornerTouchDim) {
            return TouchLocation.TOP_LEFT;
        }

        if (aTopRightX - mCornerTouchDim < aTouchX
            &&
            aTouchX < aTopRightX + mCornerTouchDim
            &&
            aTopRightY - mCornerTouchDim < aTouchY
            &&
            aTouchY < aTopRightY + mCornerTouchDim) {
            return TouchLocation.TOP_RIGHT;
        }

        if (aBottomLeftX - mCornerTouchDim < aTouchX
            &&
            aTouchX < aBottomLeftX + mCornerTouchDim
            &&
            aBottomLeftY - mCornerTouchDim < aTouchY
            &&
            aTouchY < aBottomLeftY + mCornerTouchDim) {
            return TouchLocation.BOTTOM_LEFT;
        }

        if (aBottomRightX - mCornerTouchDim < aTouchX
            &&
            aTouchX < aBottomRightX + mCornerTouchDim
            &&
            aBottomRightY - mCornerTouchDim < aTouchY
            &&
            aTouchY < aBottomRightY + mCornerTouchDim) {
            return TouchLocation.BOTTOM_RIGHT;
        }

        return TouchLocation.OUTSIDE;
    }



    private boolean isBoundsOnPicture(float aX,
                                      float aY,
                                      float aWidth,
                                      float aHeight) {
        // Edges may lie exactly on the bitmap border: x 0 with x plus width equal to mBitmapWidth
        // passes.
        if (aX < 0f
            ||
            aY < 0f
            ||
            aX + aWidth  > mBitmapWidth
            ||
            aY + aHeight > mBitmapHeight) {
            return false;
        }

        return true;
    }



    /**
     * Equality is allowed, so the area can shrink to exactly mMinWidth by mMinHeight; a resize
     * that turns the area inside out gives a negative size, which this rejects as long as the
     * minimums are not negative.
     */
    private boolean isAreaTooSmall(float aWidth, float aHeight) {
        if (aWidth  < mMinWidth
            ||
            aHeight < mMinHeight) {
            return true;
        }

        return false;
    }



    /**
     * Writes the two flags as ints and the mode by ordinal, then the floats; readObject must read
     * in exactly this order, and reordering Mode's constants changes what stored ordinals mean.
     */
    private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
        aOutputStream.writeInt(mIsInitialized   ? 1 : 0);
        aOutputStream.writeInt(mIsActive        ? 1 : 0);
        aOutputStream.writeInt(mMode.ordinal());
        aOutputStream.writeFloat(mX);
        aOutputStream.writeFloat(mY);
        aOutputStream.writeFloat(mWidth);
        aOutputStream.writeFloat(mHeight);
        aOutputStream.writeFloat(mMinWidth);
        aOutputStream.writeFloat(mMinHeight);
        aOutputStream.writeFloat(mBitmapWidth);
        aOutputStream.writeFloat(mBitmapHeight);
        aOutputStream.writeFloat(mCornerTouchDim);
        aOutputStream.writeFloat(mTouchX);
        aOutputStream.writeFloat(mTouchY);
    }



    private void readObject(ObjectInputStream aInputStream) throws IOException,
                                                                   ClassNotFoundException {
        // Any stored value other than 1 restores as false.
        mIsInitialized  = aInputStream.readInt() == 1;
        mIsActive       = aInputStream.readInt() == 1;
        // An ordinal beyond the range of Mode makes this array lookup throw
        // ArrayIndexOutOfBoundsException.
        mMode           = Mode.values()[aInputStream.readInt()];
        mX              = aInputStream.readFloat();
        mY              = aInputStream.readFloat();
        mWidth          = aInputStream.readFloat();
        mHeight         = aInputStream.readFloat();
        mMinWidth       = aInputStream.readFloat();
        mMinHeight      = aInputStream.readFloat();
        mBitmapWidth    = aInputStream.readFloat();
        mBitmapHeight   = aInputStream.readFloat();
        mCornerTouchDim = aInputStream.readFloat();
        mTouchX         = aInputStream.readFloat();
        mTouchY         = aInputStream.readFloat();
    }



    /**
     * Serialization calls this when the stream holds no data for this class, and the exception
     * makes such a restore fail instead of leaving the default state.
     */
    private void readObjectNoData() throws ObjectStreamException {
        throw new InvalidObjectException("Could not read MotionEventProcessor");
    }



    /**
     * The ordinals of these constants are serialized, so their order is part of the stored format.
     */
    private enum Mode {
        UNKNOWN,
        MOVE,
        RESIZE_TOP_LEFT,
        RESIZE_TOP_RIGHT,
        RESIZE_BOTTOM_LEFT,
        RESIZE_BOTTOM_RIGHT
    }



    private enum TouchLocation {
        INSIDE,
        OUTSIDE,
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT
    }
}
