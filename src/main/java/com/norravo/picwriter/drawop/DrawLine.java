/*
 * Draws a straight line from the point where the finger went down to where it last moved. update
 * moves the state from UNINITIALIZED to IN_PROGRESS on a press, tracks the end point on each move,
 * and sets FINALIZED on release, after which events are ignored. Color and stroke width come from
 * the settings manager at construction. These, together with the state and both end points, are
 * written and read back in a fixed order by the serialization hooks.
 */
package com.norravo.picwriter.drawop;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.norravo.picwriter.MainController;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;

/*
 * Simple implementation of Draw operation that basically draws a line between the coordinates
 * specified with this class.
 */
public class DrawLine implements IDrawOperation {

    /**
     * All four coordinates start at -1 so that hasSomethingToDraw fails until both a press and a
     * move have been seen.
     */
    public DrawLine(MainController inController) {
        mController = inController;
        mColor = mController.getSettingsManager().getColor();
        mStrokeWidth = mController.getSettingsManager().getStrokeWidth();

        mPaint = getPaint();

        mState = State.UNINITIALIZED;
        mOriginX = -1;
        mOriginY = -1;
        mEndX = -1;
        mEndY = -1;
    }

    /**
     * No style is set, so the default fill style is used; drawLine still draws with the stroke
     * width.
     */
    private Paint getPaint() {
        Paint aPaint = new Paint();
        aPaint.setColor(mColor);
        aPaint.setStrokeWidth(mStrokeWidth);
        return aPaint;
    }

    @Override
    public void draw(Canvas inCanvas) {
        if(hasSomethingToDraw()) {
            inCanvas.drawLine(mOriginX, mOriginY, mEndX, mEndY, mPaint);
        }
    }

    @Override
    public boolean update(MotionEvent inMotionEvent) {
        boolean hasUpdatedState = false;

        // If this operation is finalized, nothing to process
        if(mState == State.FINALIZED) {
            return hasUpdatedState;
        }

        int anAction = inMotionEvent.getAction();
        switch (anAction) {
            case MotionEvent.ACTION_DOWN: {
                // Only the first press sets the origin; repeated presses while IN_PROGRESS keep
                // it.
                if(mState == State.UNINITIALIZED) {
                    mState = State.IN_PROGRESS;

                    mOriginX = inMotionEvent.getX();
                    mOriginY = inMotionEvent.getY();
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if(mState == State.IN_PROGRESS) {
                    mEndX = inMotionEvent.getX();
                    mEndY = inMotionEvent.getY();
                    hasUpdatedState = true;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if(mState == State.IN_PROGRESS) {
                    mState = State.FINALIZED;
                    // A release with no preceding move leaves the end point at -1, so the line is
                    // finalized but reports no change.
                    hasUpdatedState = hasSomethingToDraw();
                }
                break;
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

    /**
     * Any end-point coordinate of zero or less counts as nothing to draw, so a line touching the
     * top or left edge at exactly 0 is not drawn.
     */
    private boolean hasSomethingToDraw() {
        return ((mState != State.UNINITIALIZED) &&
                (mOriginX > 0.0f) &&
                (mOriginY > 0.0f) &&
                (mEndX > 0.0f) &&
                (mEndY > 0.0f));
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // The following order of writing is important, should be preserved in readObject function
        out.writeInt(mColor);
        out.writeFloat(mStrokeWidth);
        // The state is stored by its ordinal, so the order of the State constants must stay the
        // same for saved lines to read back correctly.
        out.writeInt(mState.ordinal());
        out.writeFloat(mOriginX);
        out.writeFloat(mOriginY);
        out.writeFloat(mEndX);
        out.writeFloat(mEndY);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The following order of reading is important, should be same as what was followed in corresponding writeObject
        mColor = in.readInt();
        mStrokeWidth = in.readFloat();
        // The Paint is rebuilt from the restored color and stroke width rather than serialized.
        mPaint = getPaint();

        mState = State.values()[in.readInt()];
        mOriginX = in.readFloat();
        mOriginY = in.readFloat();
        mEndX = in.readFloat();
        mEndY = in.readFloat();
    }

    private void readObjectNoData() throws ObjectStreamException  {
        throw new InvalidObjectException("Could not read DrawLine");
    }

    private MainController mController;
    private Paint mPaint;
    private int mColor;
    private float mStrokeWidth;

    private State mState;
    private float mOriginX;
    private float mOriginY;
    private float mEndX;
    private float mEndY;
}
