package com.norravo.picwriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The area at (10,10), 100x50, at least 20x20, on a 200x100 picture, with corners of 8.
 */
@RunWith(RobolectricTestRunner.class)
public class MotionEventProcessorTest {
    private MotionEventProcessor processor;

    @Before
    public void setUp() {
        processor = new MotionEventProcessor();
        processor.initialize(10, 10, 100, 50, 20, 20, 200, 100, 8);
    }

    @Test
    public void insideTouchMovesTheAreaAndDropsStepsOffThePicture() {
        send(MotionEvent.ACTION_DOWN, 12, 12);
        send(MotionEvent.ACTION_MOVE, 42, 22);
        assertArea(40, 20, 100, 50);
        // +70 would put the right edge at 210: the step is dropped, not carried over.
        send(MotionEvent.ACTION_MOVE, 112, 22);
        assertArea(40, 20, 100, 50);
        send(MotionEvent.ACTION_MOVE, 172, 52);
        assertArea(100, 50, 100, 50);
        send(MotionEvent.ACTION_UP, 172, 52);
        assertTrue(processor.isActive());
    }

    @Test
    public void eachCornerResizesTheAreaButNotBelowTheMinimum() {
        drag(5, 5, 15, 10);
        assertArea(20, 15, 90, 45);
        drag(112, 13, 102, 18);
        assertArea(20, 20, 80, 40);
        drag(18, 62, 28, 72);
        assertArea(30, 20, 70, 50);
        drag(102, 72, 42, 72);
        assertArea(30, 20, 70, 50);
        drag(102, 72, 72, 52);
        assertArea(30, 20, 40, 30);
    }

    @Test
    public void aTouchOutsideOrOnAnEdgeDeactivatesForGood() {
        send(MotionEvent.ACTION_DOWN, 10, 30);
        assertFalse(processor.isActive());
        drag(50, 30, 60, 30);
        assertArea(10, 10, 100, 50);
    }

    @Test
    public void aCancelledGestureEndsLikeALift() {
        send(MotionEvent.ACTION_DOWN, 12, 12);
        send(MotionEvent.ACTION_MOVE, 22, 12);
        send(MotionEvent.ACTION_CANCEL, 22, 12);
        send(MotionEvent.ACTION_DOWN, 150, 80);
        assertFalse(processor.isActive());
        assertArea(20, 10, 100, 50);
    }

    @Test
    public void anUninitializedProcessorIgnoresEvents() {
        MotionEventProcessor fresh = new MotionEventProcessor();
        MotionEvent outside = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 500, 0);
        fresh.process(outside);
        assertTrue(fresh.isActive());
    }

    private void drag(float fromX, float fromY, float toX, float toY) {
        send(MotionEvent.ACTION_DOWN, fromX, fromY);
        send(MotionEvent.ACTION_MOVE, toX, toY);
        send(MotionEvent.ACTION_UP, toX, toY);
    }

    private void send(int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        processor.process(event);
        event.recycle();
    }

    private void assertArea(float x, float y, float width, float height) {
        assertEquals(x, processor.getX(), 0.001f);
        assertEquals(y, processor.getY(), 0.001f);
        assertEquals(width, processor.getWidth(), 0.001f);
        assertEquals(height, processor.getHeight(), 0.001f);
    }
}
