/*
 * Draws an outlined circle from one touch drag, where the press point and the current finger
 * position are the two ends of a diameter. update moves the state from UNINITIALIZED to
 * IN_PROGRESS on a press, recomputes center and radius on each move, and sets FINALIZED on
 * release, after which events are ignored. Color, stroke width, geometry and state are written and
 * read back in a fixed order by the serialization hooks.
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
 * Simple implementation of Draw operation that basically draws a circle at the coordinates (with size)
 * specified with this class.
 */
public class DrawCircle implements IDrawOperation {

    /**
     * Color and stroke width are fixed when the operation is created, so later settings changes do
     * not affect it. The -1 in every coordinate marks that no touch has been seen yet.
     */
    public DrawCircle(MainController inController) {
        mController = inController;
        mColor = mController.getSettingsManager().getColor();
        mStrokeWidth = mController.getSettingsManager().getStrokeWidth();

        mPaint = getPaint();

        mState = State.UNINITIALIZED;
        mOriginX = -1;
        mOriginY = -1;
        mCenterX = -1;
        mCenterY = -1;
        mRadius = -1;
    }

    /**
     * The controller is not part of the serialized data, so a deserialized instance has no
     * controller until this is called.
     */
    public void setController(MainController inController) {
        mController = inController;
    }

    private Paint getPaint() {
        Paint aPaint = new Paint();
        aPaint.setColor(mColor);
        aPaint.setStrokeWidth(mStrokeWidth);
        aPaint.setStyle(Paint.Style.STROKE);
        return aPaint;
    }

    @Override
    public void draw(Canvas inCanvas) {
        if(hasSomethingToDraw()) {
            inCanvas.drawCircle(mCenterX, mCenterY, mRadius, mPaint);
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
                // Only the first press starts the circle; a later press while IN_PROGRESS keeps
                // the original origin.
                if(mState == State.UNINITIALIZED) {
                    mState = State.IN_PROGRESS;

                    mOriginX = inMotionEvent.getX();
                    mOriginY = inMotionEvent.getY();
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Moves that arrive before any press are ignored because the state is still
                // UNINITIALIZED.
                if(mState == State.IN_PROGRESS) {
                    // The origin and the current point are opposite ends of a diameter. Example:
                    // origin (100, 200) and finger at (100, 260) give center (100, 230) and
                    // radius 30.
                    mCenterX = (mOriginX + inMotionEvent.getX()) / 2;
                    mCenterY = (mOriginY + inMotionEvent.getY()) / 2;
                    mRadius = (float) Math.hypot(mOriginX - inMotionEvent.getX(),
                                                 mOriginY - inMotionEvent.getY()) / 2;
                    hasUpdatedState = true;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if(mState == State.IN_PROGRESS) {
                    mState = State.FINALIZED;
                    // A press followed directly by a release leaves center and radius at -1, so
                    // the operation is finalized but reports no change.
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

    /**
     * A center coordinate or radius of zero or less counts as nothing to draw, which also covers
     * the -1 initial values; a circle whose center lies exactly on the top or left edge is
     * therefore not drawn.
     */
    private boolean hasSomethingToDraw() {
        return ((mState != State.UNINITIALIZED) &&
                (mCenterX > 0.0f) &&
                (mCenterY > 0.0f) &&
                (mRadius > 0.0f));
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // The following order of writing is important, should be preserved in readObject function
        out.writeInt(mColor);
        out.writeFloat(mStrokeWidth);
        // The state is stored by ordinal, so reordering the State constants would change how saved
        // operations are read back.
        out.writeInt(mState.ordinal());
        out.writeFloat(mOriginX);
        out.writeFloat(mOriginY);
        out.writeFloat(mCenterX);
        out.writeFloat(mCenterY);
        out.writeFloat(mRadius);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The following order of reading is important, should be same as what was followed in corresponding writeObject
        mColor = in.readInt();
        mStrokeWidth = in.readFloat();
        // The Paint is not serialized; it is rebuilt here from the restored color and stroke
        // width, which must be read first.
        mPaint = getPaint();
        mState = IDrawOperation.State.values()[in.readInt()];
        mOriginX = in.readFloat();
        mOriginY = in.readFloat();
        mCenterX = in.readFloat();
        mCenterY = in.readFloat();
        mRadius = in.readFloat();
    }

    /**
     * Rejects a stream that has no data for this class instead of leaving the fields at their
     * defaults.
     */
    private void readObjectNoData() throws ObjectStreamException  {
        throw new InvalidObjectException("Could not read DrawCircle");
    }

    private MainController mController;
    private Paint mPaint;
    private int mColor;
    private float mStrokeWidth;

    private State mState;
    private float mOriginX;
    private float mOriginY;
    private float mCenterX;
    private float mCenterY;
    private float mRadius;
}
