/*
 * Checks DrawOperations' undo, redo and commit rules with Named operations that only record their
 * name when drawn. Both tests commit through the commit helper, which sets a current operation and
 * finalizes it, and assertDrawn reads the draw order of the committed list plus any current
 * operation.
 */
package com.norravo.picwriter.drawop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.norravo.picwriter.MainController;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The committed list, the redo stack and the current operation.
 */
public class DrawOperationsTest {

    @Test
    public void undoAndRedoAreLastInFirstOutAndACommitDropsTheRedoHistory() {
        DrawOperations operations = new DrawOperations();
        List<String> drawn = new ArrayList<>();
        commit(operations, new Named("a", drawn));
        commit(operations, new Named("b", drawn));
        commit(operations, new Named("c", drawn));

        // With a, b, c committed, two undos leave a, and one redo brings back b, so c waits alone
        // on the redo stack.
        operations.undo();
        operations.undo();
        operations.redo();
        assertDrawn(operations, drawn, "a", "b");
        assertTrue(operations.hasRedoOperations());

        // A current operation is drawn after the committed ones even before it is finalized.
        operations.setCurrentDrawOperation(new Named("d", drawn));
        assertDrawn(operations, drawn, "a", "b", "d");
        // Finalizing commits d and drops c from the redo stack; the redo below then has nothing to
        // bring back.
        operations.finalizeCurrentDrawOperation();
        assertNull(operations.getCurrentDrawOperation());
        assertFalse(operations.hasRedoOperations());
        operations.redo();
        assertDrawn(operations, drawn, "a", "b", "d");
    }

    @Test
    public void finalizeWithoutACurrentOperationKeepsTheRedoHistory() {
        DrawOperations operations = new DrawOperations();
        commit(operations, new Named("a", new ArrayList<>()));
        operations.undo();
        // With no current operation, finalizing commits nothing and so leaves the redo stack as it
        // is.
        operations.finalizeCurrentDrawOperation();
        assertFalse(operations.hasOperations());
        assertTrue(operations.hasRedoOperations());
    }

    private static void commit(DrawOperations operations, IDrawOperation operation) {
        operations.setCurrentDrawOperation(operation);
        operations.finalizeCurrentDrawOperation();
    }

    private static void assertDrawn(DrawOperations operations, List<String> drawn, String... expected) {
        drawn.clear();
        // A null canvas is fine since Named ignores it; only the recorded order matters.
        operations.drawAll(null);
        assertEquals(List.of(expected), drawn);
    }

    /** An operation that notes its name when drawn. */
    private static class Named implements IDrawOperation {
        final String name;
        /**
         * One list is shared by all operations in a test, so it records the draw order across
         * them.
         */
        final transient List<String> drawn;

        Named(String name, List<String> drawn) {
            this.name = name;
            this.drawn = drawn;
        }

        @Override public void draw(Canvas canvas) { drawn.add(name); }
        @Override public boolean update(MotionEvent event) { return false; }
        @Override public State getState() { return State.IN_PROGRESS; }
        @Override public void setController(MainController controller) { }
    }
}
