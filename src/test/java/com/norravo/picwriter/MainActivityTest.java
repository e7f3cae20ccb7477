package com.norravo.picwriter;

import static com.norravo.picwriter.MainScreen.GREEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The drawing jobs of the main screen, driven through MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private static final int[] BUTTONS = {R.id.buttonLoadPicture, R.id.buttonSavePicture, R.id.buttonRectangle,
            R.id.buttonCircle, R.id.buttonLine, R.id.buttonGesture, R.id.buttonText, R.id.buttonUndo, R.id.buttonRedo,
            R.id.buttonShare};
    private static final String[] WORDS = {"Load", "Save", "Rectangle", "Ellipse", "Line", "Draw", "Text", "Undo",
            "Redo", "Share"};

    @Test
    public void startShowsToolbarMenuPictureAndTenButtonsWithOnlyLoadEnabled() {
        MainScreen screen = MainScreen.start();
        Menu menu = ((Toolbar) screen.activity.findViewById(R.id.toolbar)).getMenu();
        assertEquals("Rotate", menu.findItem(R.id.action_rotate).getTitle().toString());
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
        assertTrue(screen.picture.isShown());
        for (int i = 0; i < BUTTONS.length; i++) {
            Button button = screen.activity.findViewById(BUTTONS[i]);
            assertTrue(WORDS[i], button.isShown());
            assertEquals(WORDS[i], button.getText().toString());
            assertNotNull(WORDS[i], button.getCompoundDrawables()[1]);
            assertEquals(WORDS[i], i == 0, button.isEnabled());
        }
        assertFalse(screen.shows(R.id.gestureToolBar));
        assertFalse(screen.shows(R.id.textInputView));
    }

    @Test
    public void rectangleIsMovedResizedAndCommittedByATouchOutside() throws Exception {
        MainScreen screen = MainScreen.start().loadPicture().click(R.id.buttonRectangle);
        assertFalse(screen.shows(R.id.toolBar));
        assertFalse(screen.shows(R.id.toolbar));
        // A 60 square in the middle of the 400x300 picture, translucent while it is edited.
        assertEquals(GREEN, screen.pixel(170, 150));
        assertTranslucentGreen(screen.pixel(200, 150));

        screen.drag(200, 150, 250, 150);
        assertEquals(GREEN, screen.pixel(220, 150));
        assertWhite(screen.pixel(170, 150));
        // The bottom right handle, just outside the square, resizes it.
        screen.drag(282, 182, 302, 202);
        assertEquals(GREEN, screen.pixel(300, 150));
        assertFalse(screen.shows(R.id.toolBar));

        screen.tap(50, 50);
        assertTrue(screen.shows(R.id.toolBar));
        assertTrue(screen.shows(R.id.toolbar));
        assertEquals(GREEN, screen.pixel(220, 150));
        assertWhite(screen.pixel(250, 150));
        assertTrue(screen.enabled(R.id.buttonUndo));
    }

    @Test
    public void ellipseIsDrawnInItsBox() throws Exception {
        MainScreen screen = MainScreen.start().loadPicture().click(R.id.buttonCircle);
        assertTranslucentGreen(screen.pixel(172, 122));
        screen.drag(200, 150, 200, 100);
        screen.tap(20, 20);
        assertEquals(GREEN, screen.pixel(170, 100));
        assertEquals(GREEN, screen.pixel(200, 70));
        assertWhite(screen.pixel(172, 72));
        assertTrue(screen.shows(R.id.toolBar));
    }

    @Test
    public void lineIsMovedByItsBodyAndResizedByAnEnd() throws Exception {
        MainScreen screen = MainScreen.start().loadPicture().click(R.id.buttonLine);
        // From (170,120) to (230,180); moved up by 50, then its second end right by 50.
        screen.drag(200, 150, 200, 100);
        assertEquals(GREEN, screen.pixel(200, 100));
        screen.drag(240, 140, 290, 140);
        screen.tap(20, 280);
        assertTrue(screen.shows(R.id.toolBar));
        assertEquals(GREEN, screen.pixel(225, 100));
        assertEquals(GREEN, screen.pixel(275, 127));
        assertWhite(screen.pixel(200, 150));
    }

    @Test
    public void freehandStrokesFollowTheFingerWithTheirOwnUndoAndRedo() throws Exception {
        MainScreen screen = MainScreen.start().loadPicture().click(R.id.buttonGesture);
        assertTrue(screen.shows(R.id.gestureToolBar));
        assertFalse(screen.shows(R.id.toolBar));
        assertFalse(screen.enabled(R.id.buttonGestureUndo));

        screen.drag(100, 100, 200, 100);
        assertEquals(GREEN, screen.pixel(150, 100));
        assertTrue(screen.enabled(R.id.buttonGestureUndo));
        screen.click(R.id.buttonGestureUndo);
        assertWhite(screen.pixel(150, 100));
        assertFalse(screen.enabled(R.id.buttonGestureUndo));
        screen.click(R.id.buttonGestureRedo);
        assertEquals(GREEN, screen.pixel(150, 100));
        assertFalse(screen.enabled(R.id.buttonGestureRedo));

        screen.click(R.id.buttonGestureBack);
        assertFalse(screen.shows(R.id.gestureToolBar));
        assertTrue(screen.shows(R.id.toolBar));
        assertTrue(screen.enabled(R.id.buttonUndo));
        assertEquals(GREEN, screen.pixel(150, 100));
    }

    @Test
    public void freehandWithoutStrokesIsDroppedByBack() throws Exception {
        MainScreen screen = MainScreen.start().loadPicture().click(R.id.buttonGesture).click(R.id.buttonGestureBack);
        assertTrue(screen.shows(R.id.toolBar));
        assertFalse(screen.enabled(R.id.buttonUndo));
    }

    @Test
    public void textIsPlacedInABoxAndCommittedByATouchOutside() throws Exception {
        MainScreen screen = MainScreen.start().loadPicture().click(R.id.buttonText);
        assertTrue(screen.shows(R.id.textInputView));
        assertFalse(screen.shows(R.id.toolBar));
        ((EditText) screen.activity.findViewById(R.id.textInput)).setText("  Hi  ");
        screen.click(R.id.textInputButton);
        assertFalse(screen.shows(R.id.textInputView));
        // The box, 100 wide and two lines high, is centred on the picture.
        assertTranslucentGreen(screen.pixel(245, 106));

        screen.tap(20, 20);
        assertTrue(screen.shows(R.id.toolBar));
        assertTrue(screen.enabled(R.id.buttonUndo));
        assertWhite(screen.pixel(245, 106));
        assertTrue(greenPixels(screen, 150, 104, 250, 196) > 0);
    }

    @Test
    public void blankTextAddsNothingAndBringsTheToolbarsBack() throws Exception {
        MainScreen screen = MainScreen.start().loadPicture().click(R.id.buttonText);
        ((EditText) screen.activity.findViewById(R.id.textInput)).setText("   ");
        screen.click(R.id.textInputButton);
        assertTrue(screen.shows(R.id.toolBar));
        assertFalse(screen.enabled(R.id.buttonUndo));
    }

    @Test
    public void backKeyClosesTheTextField() throws Exception {
        MainScreen screen = MainScreen.start().loadPicture().click(R.id.buttonText);
        screen.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(screen.shows(R.id.textInputView));
        assertTrue(screen.shows(R.id.toolBar));
        assertFalse(screen.activity.isFinishing());
    }

    /**
     * Also goes through ToolbarController's four states: no picture is the start test's.
     */
    @Test
    public void undoAndRedoTakeBackTheLastDrawingAndButtonsFollow() throws Exception {
        MainScreen screen = MainScreen.start().loadPicture();
        assertButtons(screen, false, false, false, true);

        screen.click(R.id.buttonRectangle).tap(20, 20);
        screen.click(R.id.buttonLine).tap(20, 20);
        assertButtons(screen, true, true, false, false);
        assertEquals(GREEN, screen.pixel(170, 150));

        screen.click(R.id.buttonUndo);
        assertButtons(screen, true, true, true, false);
        screen.click(R.id.buttonUndo);
        assertButtons(screen, false, false, true, true);
        assertWhite(screen.pixel(170, 150));

        screen.click(R.id.buttonRedo);
        assertEquals(GREEN, screen.pixel(170, 150));
        assertWhite(screen.pixel(200, 150));
        assertButtons(screen, true, true, true, false);
    }

    @Test
    public void rotateTurnsThePictureOnlyWithoutUnsavedDrawings() throws Exception {
        MainScreen screen = MainScreen.start();
        assertFalse(rotateItemEnabled(screen));
        screen.loadPicture();
        assertTrue(rotateItemEnabled(screen));

        menu(screen).performIdentifierAction(R.id.action_rotate, 0);
        assertEquals(300f, screen.picture.getBitmapRectangle().width(), 0f);
        assertEquals(400f, screen.picture.getBitmapRectangle().height(), 0f);

        screen.click(R.id.buttonRectangle).tap(20, 20);
        assertFalse(rotateItemEnabled(screen));
    }

    @Test
    public void tapOnThePictureTogglesTheToolbars() throws Exception {
        MainScreen screen = MainScreen.start().loadPicture();
        screen.tap(200, 150);
        assertFalse(screen.shows(R.id.toolBar));
        assertFalse(screen.shows(R.id.toolbar));
        screen.tap(200, 150);
        assertTrue(screen.shows(R.id.toolBar));
        assertTrue(screen.shows(R.id.toolbar));
    }

    private static Menu menu(MainScreen screen) {
        return ((Toolbar) screen.activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static boolean rotateItemEnabled(MainScreen screen) {
        return menu(screen).findItem(R.id.action_rotate).isEnabled();
    }

    private static void assertButtons(MainScreen screen, boolean save, boolean undo, boolean redo, boolean share) {
        for (int id : new int[]{R.id.buttonLoadPicture, R.id.buttonRectangle, R.id.buttonCircle, R.id.buttonLine,
                R.id.buttonGesture, R.id.buttonText}) {
            assertTrue(screen.enabled(id));
        }
        assertEquals("save", save, screen.enabled(R.id.buttonSavePicture));
        assertEquals("undo", undo, screen.enabled(R.id.buttonUndo));
        assertEquals("redo", redo, screen.enabled(R.id.buttonRedo));
        assertEquals("share", share, screen.enabled(R.id.buttonShare));
        assertEquals("rotate", share, rotateItemEnabled(screen));
    }

    static void assertWhite(int pixel) {
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 240 && Color.green(pixel) > 240 && Color.blue(pixel) > 240);
    }

    /** Green laid at low alpha over the white picture. */
    static void assertTranslucentGreen(int pixel) {
        assertNotEquals(GREEN, pixel);
        assertTrue(Integer.toHexString(pixel), Color.green(pixel) > 240 && Color.red(pixel) < 230 && Color.red(pixel) > 100);
    }

    static int greenPixels(MainScreen screen, int left, int top, int right, int bottom) {
        int count = 0;
        android.graphics.Bitmap bitmap = screen.picture.getBitmap();
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                int pixel = bitmap.getPixel(x, y);
                count += (Color.green(pixel) > 200 && Color.red(pixel) < 60) ? 1 : 0;
            }
        }
        return count;
    }
}
