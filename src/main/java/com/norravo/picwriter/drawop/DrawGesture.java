package com.norravo.picwriter.drawop;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;

import com.norravo.picwriter.MainController;
import com.norravo.picwriter.utils.Logger;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/*
 * Simple implementation of Draw operation that basically draws a gesture at the coordinates
 * specified with this class.
 */
public class DrawGesture implements IDrawOperation {

    /**
     * Minimum movement in pixels along either axis before a move adds a point; smaller moves are
     * dropped.
     */
    private static final float TOUCH_TOLERANCE = 4;
    private static final String TAG = "DrawGesture";

    /**
     * One gesture operation holds many strokes with its own undo and redo stacks and stays
     * IN_PROGRESS until finalize is called. The bitmap size is captured here for bounds checks.
     */
    public DrawGesture(MainController inController) {
        mController = inController;
        mState = State.IN_PROGRESS;

        mColor = mController.getSettingsManager().getColor();
        mX = -1;
        mY = -1;
        mStrokeWidth = mController.getSettingsManager().getStrokeWidth();
        mBitmapWidth = mController.getBitmapWidth();
        mBitmapHeight = mController.getBitmapHeight();

        initPaint();

        mPath = null;
        mCurrentStroke = null;
        mStrokes = new ArrayList<>();
        mRedoStrokes = new ArrayList<>();
    }

    /**
     * Marks the whole gesture done and drops the redo history, so undone strokes cannot come back
     * afterwards.
     */
    @Override
    public void finalize() {
        // Update state
        mState = State.FINALIZED;

        // Clear redo strokes
        mRedoStrokes.clear();
    }

    /**
     * The stroke being drawn goes first, so completed strokes paint over it.
     */
    @Override
    public void draw(Canvas inCanvas) {
        // First draw current stroke
        if(mPath != null) {
            inCanvas.drawPath(mPath, mPaint);
        }

        // Now iterate through list of strokes to be drawn
        for(Stroke aStroke : mStrokes) {
            inCanvas.drawPath(aStroke.mStrokePath, mPaint);
        }
    }

    /**
     * Returns true for every event handled while IN_PROGRESS, including UP and unrecognized
     * actions. A DOWN or MOVE outside the bitmap returns false and is ignored. An outside DOWN
     * starts no stroke, so the moves that follow are dropped too.
     */
    @Override
    public boolean update(MotionEvent inMotionEvent) {
        boolean hasStateChanged = false;

        // If this operation is finalized, nothing to process
        if(mState != State.IN_PROGRESS) {
            return hasStateChanged;
        }

        float x = inMotionEvent.getX();
        float y = inMotionEvent.getY();

        switch (inMotionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if(isOnBounds(x, y)) {
                    touchStart(x, y);
                } else {
                    return hasStateChanged;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if(isOnBounds(x, y)) {
                    touchMove(x, y);
                } else {
                    return hasStateChanged;
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                touchUp();
                break;
            }
            default: {
                break;
            }
        }

        // Processed state, no need for further processing in the caller function
        hasStateChanged = true;
        return hasStateChanged;
    }

    /**
     * Each DOWN starts a fresh path and stroke; a previous stroke not yet ended by UP is
     * discarded.
     */
    private void touchStart(float inX, float inY) {
        mPath = new Path();
        mPath.moveTo(inX, inY);
        mX = inX;
        mY = inY;

        // Start a new stroke
        mCurrentStroke = new Stroke();
        mCurrentStroke.mPointList.add(new Point(inX, inY));
    }

    private void touchMove(float inX, float inY) {
        if((mPath != null) && (mCurrentStroke != null)) {
            float dx = Math.abs(inX - mX);
            float dy = Math.abs(inY - mY);
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                // The previous point is the control and the midpoint is the end, which smooths the
                // curve. Example: last point (10, 10) and new point (20, 14) give control (10, 10)
                // and end (15, 12).
                mPath.quadTo(mX, mY, (inX + mX)/2, (inY + mY)/2);
                mX = inX;
                mY = inY;

                // Continue processing current stroke, add to the point list
                mCurrentStroke.mPointList.add(new Point(inX, inY));
            }
        }
    }

    private void touchUp() {
        if((mPath != null) && (mCurrentStroke != null)) {
            // Closes the gap from the last midpoint to the last accepted point.
            mPath.lineTo(mX, mY);

            // Finalize current stroke
            mCurrentStroke.mStrokePath = mPath;
            mStrokes.add(mCurrentStroke);

            // Each time there is a new stroke is added to the drawing path, any redo stroke is invalidated
            mRedoStrokes.clear();

            // Reset all working variables
            mPath = null;
            mCurrentStroke = null;
        }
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
     * Undo and redo move strokes between two stacks, newest last. Both do nothing when their
     * source stack is empty.
     */
    public void redo() {
        if(!mRedoStrokes.isEmpty()) {
            Stroke aStroke = mRedoStrokes.get(mRedoStrokes.size() - 1);
            mRedoStrokes.remove(mRedoStrokes.size() - 1);

            // Add this stroke to drawing strokes
            mStrokes.add(aStroke);
        }
    }

    public boolean hasRedo() {
        return !mRedoStrokes.isEmpty();
    }

    public void undo() {
        if(!mStrokes.isEmpty()) {
            Stroke aStroke = mStrokes.get(mStrokes.size() - 1);
            mStrokes.remove(mStrokes.size() - 1);
            mRedoStrokes.add(aStroke);
        }
    }

    public boolean hasUndo() {
        return !mStrokes.isEmpty();
    }

    private void initPaint() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(mColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(mStrokeWidth);
    }

    /**
     * Edges are inclusive: x from 0 to width and y from 0 to height are in bounds.
     */
    private boolean isOnBounds(float inX, float inY) {
        if((inX < 0) || (inX > mBitmapWidth) || (inY < 0) || (inY > mBitmapHeight)) {
            return false;
        }

        return true;
    }

    /**
     * Only points are saved; paths are rebuilt on read. The stroke being drawn, mX, mY, the paint
     * and mController are not written, and mController stays null until setController. State is
     * stored by ordinal, so reordering State constants changes saved data.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // The following order of writing is important, should be preserved in readObject function
        out.writeInt(mState.ordinal());
        out.writeInt(mColor);
        out.writeFloat(mStrokeWidth);
        out.writeFloat(mBitmapWidth);
        out.writeFloat(mBitmapHeight);
        serializeStrokeList(out, mStrokes);
        serializeStrokeList(out, mRedoStrokes);
    }

    private void serializeStrokeList(ObjectOutputStream out, List<Stroke> inStrokeList) throws IOException {
        // Write the number of strokes
        int aNumStrokes = inStrokeList.size();
        out.writeInt(aNumStrokes);

        // Write the points - first write number of points followed by pair of x and y
        // values for each point
        for(Stroke aStroke : inStrokeList) {
            int aNumPoints = aStroke.mPointList.size();
            out.writeInt(aNumPoints);
            for(Point aPoint : aStroke.mPointList) {
                out.writeFloat(aPoint.mPointX);
                out.writeFloat(aPoint.mPointY);
            }
            Logger.d(TAG, String.format("Wrote [%d] points", aNumPoints));
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The following order of reading is important, should be same as what was followed in corresponding writeObject
        mState = State.values()[in.readInt()];
        mColor = in.readInt();
        mStrokeWidth = in.readFloat();
        mBitmapWidth = in.readFloat();
        mBitmapHeight = in.readFloat();
        initPaint();

        mStrokes = deserializeStrokeList(in);
        mRedoStrokes = deserializeStrokeList(in);
    }

    private List<Stroke> deserializeStrokeList(ObjectInputStream in) throws IOException {
        // Read number of strokes
        int aNumStrokes = in.readInt();

        // Now populate stroke list
        List<Stroke> aStrokeList;
        // A negative count would make ArrayList(int) throw IllegalArgumentException. Instead it
        // falls back to the default capacity, and the loop below reads nothing.
        if(aNumStrokes > 0) {
            aStrokeList = new ArrayList<>(aNumStrokes);
        } else {
            aStrokeList = new ArrayList<>();
        }
        for(int aStrokeIdx = 0; aStrokeIdx < aNumStrokes; aStrokeIdx++) {
            Stroke aStroke = new Stroke();
            aStroke.mStrokePath = new Path();

            // Read points associated with this stroke
            int aNumPoints = in.readInt();

            // Add points to this stroke
            if(aNumPoints > 0) {
                aStroke.mPointList = new ArrayList<>(aNumPoints);
            } else {
                aStroke.mPointList = new ArrayList<>();
            }

            // -1 marks that no point has been read yet, so the first point starts the path with
            // moveTo.
            float aPrevX = -1, aPrevY = -1;
            for(int aPointIdx = 0; aPointIdx < aNumPoints; aPointIdx++) {
                float aCurX = in.readFloat();
                float aCurY = in.readFloat();
                aStroke.mPointList.add(new Point(aCurX, aCurY));

                if((aPrevX != -1) && (aPrevY != -1)) {
                    // Replays the same midpoint scheme as touchMove. Only accepted points were
                    // stored, so the rebuilt path matches the one drawn live.
                    aStroke.mStrokePath.quadTo(aPrevX, aPrevY, (aCurX + aPrevX)/2, (aCurY + aPrevY)/2);
                } else {
                    aStroke.mStrokePath.moveTo(aCurX, aCurY);
                }
                aPrevX = aCurX;
                aPrevY = aCurY;
            }
            Logger.d(TAG, String.format("Read [%d] points", aNumPoints));

            // Set the last line of the stroke
            aStroke.mStrokePath.lineTo(aPrevX, aPrevY);

            // Add this stroke into list
            aStrokeList.add(aStroke);
        }
        return aStrokeList;
    }

    private void readObjectNoData() throws ObjectStreamException  {
        throw new InvalidObjectException("Could not read DrawGesture");
    }

    private class Point {
        public float mPointX;
        public float mPointY;

        public Point(float inX, float inY) {
            mPointX = inX;
            mPointY = inY;
        }
    }

    private class Stroke {
        // Path associated with this stroke
        public Path mStrokePath;

        // Points associated with this stroke, each point is pair of two float
        public List<Point> mPointList;

        public Stroke() {
            mStrokePath = null;
            mPointList = new ArrayList<>();
        }
    }

    private MainController mController;
    private Paint mPaint;
    private int mColor;
    private float mX;
    private float mY;
    private float mStrokeWidth;
    private float mBitmapWidth;
    private float mBitmapHeight;
    private State mState;

    // Variables representing current stroke
    private Path mPath;
    private Stroke mCurrentStroke;

    // Each element in this stack represents a complete stroke
    private List<Stroke> mStrokes;

    // Each element in this stack represents a complete stroke
    private List<Stroke> mRedoStrokes;
}
