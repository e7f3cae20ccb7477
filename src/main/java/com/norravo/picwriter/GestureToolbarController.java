package com.norravo.picwriter;

import android.widget.Button;

import com.norravo.picwriter.drawop.DrawGesture;
import com.norravo.picwriter.drawop.DrawOperations;

/**
 * Manages the buttons of the gesture toolbar: <i>back</i> stays enabled, while <i>undo</i> and
 * <i>redo</i> follow the strokes of the current gesture operation.
 */
public class GestureToolbarController {
    private DrawOperations mDrawOperations;
    private Button mBackButton;
    private Button mUndoButton;
    private Button mRedoButton;



    public GestureToolbarController(DrawOperations aDrawOperations,
                                    Button         aBackBtn,
                                    Button         aUndoBtn,
                                    Button         aRedoBtn) {
        mDrawOperations = aDrawOperations;
        mBackButton     = aBackBtn;
        mUndoButton     = aUndoBtn;
        mRedoButton     = aRedoBtn;
    }



    /**
     * Method to adjust the buttons to the current gesture operation; with none, undo and redo are
     * disabled.
     */
    public void evaluate() {
        DrawGesture aGesture = mDrawOperations.getGestureOperation();
        mBackButton.setEnabled(true);
        mUndoButton.setEnabled(aGesture != null && aGesture.hasUndo());
        mRedoButton.setEnabled(aGesture != null && aGesture.hasRedo());
    }
}
