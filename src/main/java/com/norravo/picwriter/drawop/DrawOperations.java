/*
 * Keeps the drawing history: committed operations in order, a redo list, and at most one operation
 * currently being edited. A caller sets an operation as current, forwards touch events through
 * updateCurrentDrawOperation, and calls finalizeCurrentDrawOperation to append it to the history.
 * drawAll paints the history in order and then the current operation on top. undo and redo move
 * the last entry between the two lists, and committing a new operation empties the redo list.
 */
package com.norravo.picwriter.drawop;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.norravo.picwriter.MainController;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DrawOperations implements Serializable
{
    private static final String TAG = "DrawOperations";
    private List<IDrawOperation> mOperations = new ArrayList<>();
    private List<IDrawOperation> mRedoOperations = new ArrayList<>();
    private IDrawOperation mCurrentOperation = null;

    public DrawOperations()
    {

    }

    /**
     * Takes the other instance's lists by reference, so both objects share and change the same
     * lists afterwards.
     */
    public void resetFrom(DrawOperations aDrawOperations)
    {
        mOperations = aDrawOperations.mOperations;
        mRedoOperations = aDrawOperations.mRedoOperations;
        mCurrentOperation = aDrawOperations.mCurrentOperation;
    }

    public void drawAll(Canvas canvas)
    {
        // Later operations paint over earlier ones.
        for (IDrawOperation drawOp: mOperations)
        {
            drawOp.draw(canvas);
        }
        if (mCurrentOperation != null)
        {
            mCurrentOperation.draw(canvas);
        }
    }

    public void setCurrentDrawOperation(IDrawOperation drawOp)
    {
        mCurrentOperation = drawOp;
    }

    public IDrawOperation getCurrentDrawOperation()
    {
        return mCurrentOperation;
    }

    public DrawGesture getGestureOperation()
    {
        // Any current operation that is not a DrawGesture yields null.
        if (mCurrentOperation != null && mCurrentOperation instanceof DrawGesture)
        {
            return (DrawGesture) mCurrentOperation;
        }
        else
        {
            return null;
        }
    }

    public boolean updateCurrentDrawOperation(MotionEvent motionEvent)
    {
        // Returns false when no operation is current.
        return mCurrentOperation != null ? mCurrentOperation.update(motionEvent) : false;
    }

    /**
     * Does not check the operation's own state; committing also empties the redo list, so redo
     * works only after undo with no new commit in between.
     */
    public void finalizeCurrentDrawOperation()
    {
        if (mCurrentOperation != null)
        {
            mOperations.add(mCurrentOperation);
            mCurrentOperation = null;
            mRedoOperations.clear();
        }
    }

    public void clearOperations()
    {
        mOperations.clear();
        mRedoOperations.clear();
        mCurrentOperation = null;
    }

    /**
     * Example: with [A, B, C], undo leaves [A, B] and a redo list of [C]; a second undo makes the
     * redo list [C, B], so redo restores B first.
     */
    public void undo()
    {
        if (!mOperations.isEmpty())
        {
            IDrawOperation lastOperation = mOperations.get(mOperations.size() - 1);
            mOperations.remove(mOperations.size() - 1);
            mRedoOperations.add(lastOperation);
        }
    }

    public void redo()
    {
        if (!mRedoOperations.isEmpty())
        {
            IDrawOperation redoOperation = mRedoOperations.get(mRedoOperations.size() - 1);
            mRedoOperations.remove(mRedoOperations.size() - 1);
            mOperations.add(redoOperation);
        }
    }

    /**
     * Reaches the current operation and both lists, since deserialized operations come back
     * without a controller.
     */
    public void setController(MainController controller)
    {
        if (mCurrentOperation != null)
        {
            mCurrentOperation.setController(controller);
        }
        for (IDrawOperation drawOp: mOperations)
        {
            drawOp.setController(controller);
        }
        for (IDrawOperation drawOp: mRedoOperations)
        {
            drawOp.setController(controller);
        }
    }

    public boolean hasOperations()
    {
        return !mOperations.isEmpty();
    }

    public boolean hasRedoOperations()
    {
        return !mRedoOperations.isEmpty();
    }

    /**
     * Format: a count and the operations, a count and the redo operations, then the current
     * operation, which may be null.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeInt(mOperations.size());
        for (IDrawOperation operation: mOperations)
        {
            out.writeObject(operation);
        }
        out.writeInt(mRedoOperations.size());
        for (IDrawOperation operation: mRedoOperations)
        {
            out.writeObject(operation);
        }
        out.writeObject(mCurrentOperation);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        mOperations = new ArrayList<>();
        int size = in.readInt();
        for (int i = 0; i < size; i++)
        {
            IDrawOperation operation = (IDrawOperation) in.readObject();
            mOperations.add(operation);
        }
        mRedoOperations = new ArrayList<>();
        size = in.readInt();
        for (int i = 0; i < size; i++)
        {
            IDrawOperation operation = (IDrawOperation) in.readObject();
            mRedoOperations.add(operation);
        }
        mCurrentOperation = (IDrawOperation) in.readObject();
    }

    /**
     * Unlike the operation classes, missing data yields an empty history instead of an error.
     */
    private void readObjectNoData() throws ObjectStreamException
    {
        mOperations           = new ArrayList<>();
        mRedoOperations       = new ArrayList<>();
        mCurrentOperation     = null;
    }
}
