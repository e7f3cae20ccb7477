package com.norravo.picwriter;

import static com.norravo.picwriter.MainActivityTest.assertWhite;
import static com.norravo.picwriter.MainActivityTest.greenPixels;
import static com.norravo.picwriter.MainScreen.GREEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.EditText;

import com.norravo.picwriter.drawop.DrawCircle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

/**
 * The rules of the drawing operations that the move and resize rules of MotionEventProcessor do
 * not cover, on the 400x300 picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawOperationRulesTest {

    @Test
    public void aLineEndStopsAtTheShortestLength() throws Exception {
        // From (170,120) to (230,180); its second end dragged past the first stays 14 away.
        MainScreen screen = MainScreen.start().loadPicture().click(R.id.buttonLine);
        screen.drag(240, 190, 160, 110).tap(20, 280);
        assertEquals(GREEN, screen.pixel(175, 125));
        assertWhite(screen.pixel(190, 140));
        assertWhite(screen.pixel(165, 115));
    }

    @Test
    public void textTooLongForItsBoxIsCutShort() throws Exception {
        MainScreen screen = MainScreen.start().loadPicture().click(R.id.buttonText);
        ((EditText) screen.activity.findViewById(R.id.textInput))
                .setText("one two three four five six seven eight nine ten");
        screen.click(R.id.textInputButton);
        Bitmap edited = screen.picture.getBitmap();
        int boxBottom = 150;
        while (edited.getPixel(249, boxBottom + 1) != Color.WHITE) {
            boxBottom++;
        }
        assertTrue(boxBottom < 295);
        screen.tap(20, 20);
        assertTrue(greenPixels(screen, 150, 150, 250, boxBottom) > 0);
        assertEquals(0, greenPixels(screen, 150, boxBottom, 250, 300));
    }

    @Test
    public void aCircleDraggedUpOrDownPassesThroughTheFinger() throws Exception {
        Field field = MainActivity.class.getDeclaredField("mController");
        field.setAccessible(true);
        DrawCircle circle = new DrawCircle((MainController) field.get(MainScreen.start().loadPicture().activity));
        circle.update(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        circle.update(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 200, 0));
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        circle.draw(new Canvas(picture));
        assertEquals(GREEN, picture.getPixel(100, 199));
        assertEquals(GREEN, picture.getPixel(150, 150));
    }

    @Test
    public void freehandStrokesStartingOffThePictureAreIgnored() throws Exception {
        MainScreen screen = MainScreen.start().loadPicture().click(R.id.buttonGesture);
        screen.drag(100, -20, 100, 100);
        assertFalse(screen.enabled(R.id.buttonGestureUndo));
        assertWhite(screen.pixel(100, 50));
    }
}
