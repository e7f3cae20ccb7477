package com.norravo.picwriter.drawop;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.norravo.picwriter.MainController;

import java.io.Serializable;

/**
 * A drawing operation that is drawn to a canvas and updated from touch events.
 */
public interface IDrawOperation extends Serializable {

    /**
     * Implementations serialize State by ordinal, so adding constants anywhere but the end, or
     * reordering them, changes how saved operations are read back.
     */
    enum State {
        UNINITIALIZED,
        IN_PROGRESS,
        FINALIZED
    }

    /**
     * Draw to canvas.
     */
    void draw(Canvas canvas);

    /**
     * Update the IDrawOperation based on the MotionEvent.
     */
    boolean update(MotionEvent event);

    /**
     * Get the state of this IDrawOperation.
     */
    State getState();

    /**
     * Set the current MainController into this instance, e.g. after restoring it from its
     * serialized form.
     */
    void setController(MainController controller);

}
