/*
 * Draws a rectangle outline from a single drag: ACTION_DOWN puts both corners on the touch point,
 * ACTION_MOVE moves the second corner, and ACTION_UP finalizes. The state goes from UNINITIALIZED
 * through IN_PROGRESS to FINALIZED, after which update ignores events. draw orders the two corners
 * with min and max, so a drag in any direction gives a valid rectangle, and it draws nothing until
 * the corners differ.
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

public class DrawRectangle implements IDrawOperation
{
    private State mState;
    private float mOriginX;
    private float mOriginY;
    private float mCurrentX;
    private float mCurrentY;
    private int mColor;
    private float mStrokeWidth;
    private Paint mPaint;
    private MainController mController;
    
    private static String TAG = "DrawRectangle";

    public DrawRectangle(MainController controller)
    {
        mController = controller;
        mColor = mController.getSettingsManager().getColor();
        mStrokeWidth = mController.getSettingsManager().getStrokeWidth();
        mPaint = getPaint();
        mState = State.UNINITIALIZED;
        // These -1 values are placeholders only; hasSomethingToDraw decides by state, not by them.
        mOriginX = -1;
        mOriginY = -1;
        mCurrentX = -1;
        mCurrentY = -1;
    }

    private Paint getPaint()
    {
        Paint paint = new Paint();
        paint.setColor(mColor);
        paint.setStrokeWidth(mStrokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        return paint;
    }

    @Override
    public void draw(Canvas canvas)
    {
        if (hasSomethingToDraw())
        {
            final float left = Math.min(mOriginX, mCurrentX);
            final float top = Math.min(mOriginY, mCurrentY);
            final float right = Math.max(mOriginX, mCurrentX);
            final float bottom = Math.max(mOriginY, mCurrentY);
            canvas.drawRect(left, top, right, bottom, mPaint);
        }
    }

    @Override
    public boolean update(MotionEvent motionEvent)
    {
        // ACTION_CANCEL falls to the default branch, so an interrupted drag stays IN_PROGRESS.
        boolean somethingChanged = false;
        if (mState == State.FINALIZED)
        {
            return false;
        }

        switch (motionEvent.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // Only the first ACTION_DOWN sets the origin; later ones are ignored.
                if (mState == State.UNINITIALIZED)
                {
                    mState = State.IN_PROGRESS;
                    mOriginX = motionEvent.getX();
                    mOriginY = motionEvent.getY();
                    mCurrentX = mOriginX;
                    mCurrentY = mOriginY;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (mState == State.IN_PROGRESS)
                {
                    mState = State.FINALIZED;
                    // A tap without movement finalizes but reports no change, since there is
                    // nothing to draw.
                    somethingChanged = hasSomethingToDraw();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mState == State.IN_PROGRESS)
                {
                    mCurrentX = motionEvent.getX();
                    mCurrentY = motionEvent.getY();
                    somethingChanged = true;
                }
                break;
            default:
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
     * Example: ACTION_DOWN at (10, 10) and no move leaves both corners equal, so this returns
     * false.
     */
    private boolean hasSomethingToDraw()
    {
        return mState != State.UNINITIALIZED && (mCurrentX != mOriginX || mCurrentY != mOriginY);
    }

    /**
     * The write order must match readObject; the state goes out as its ordinal.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeInt(mColor);
        out.writeFloat(mStrokeWidth);
        out.writeInt(mState.ordinal());
        out.writeFloat(mOriginX);
        out.writeFloat(mOriginY);
        out.writeFloat(mCurrentX);
        out.writeFloat(mCurrentY);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        mColor = in.readInt();
        mStrokeWidth = in.readFloat();
        // The paint is rebuilt after colour and width are read, because getPaint uses both.
        mPaint = getPaint();
        mState = State.values()[in.readInt()];
        mOriginX = in.readFloat();
        mOriginY = in.readFloat();
        mCurrentX = in.readFloat();
        mCurrentY = in.readFloat();
    }

    /**
     * Data without this class's fields is rejected instead of leaving an unusable rectangle.
     */
    private void readObjectNoData() throws ObjectStreamException
    {
        throw new InvalidObjectException("Could not read DrawRectangle");
    }
}
