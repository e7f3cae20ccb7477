/*
 * Drives MainActivity through the MainScreen helper under Robolectric with native graphics, so
 * bitmaps hold real pixels that can be read back. Each test starts a fresh screen, grants or
 * refuses storage permissions on the shadowed application, clicks buttons, and then checks toasts,
 * button states, files and pixels. A refusal is answered by hand through
 * refuseLastPermissionRequest, because the test must reply to the recorded request itself. Saving,
 * sharing and restarting are checked by decoding the written JPEG, reading the shared content URI,
 * and rewriting the state file that a paused controller leaves in the files folder.
 */
package com.norravo.picwriter;

import static com.norravo.picwriter.MainActivityTest.assertWhite;
import static com.norravo.picwriter.MainScreen.GREEN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Loading, saving, sharing and keeping the picture, driven through MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureFilesTest {

    @Test
    public void loadShowsThePickedPictureTurnedByItsExifOrientation() throws Exception {
        MainScreen screen = MainScreen.start();
        // Granting before the click lets loading go on to the picker without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        screen.click(R.id.buttonLoadPicture);
        // Peeking leaves the started intent in place, so the later load can still answer it.
        ShadowActivity.IntentForResult picker = shadowOf(screen.activity).peekNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());

        // EXIF orientation 6 is a quarter turn, so a 400x300 JPEG is shown 300 wide and 400 tall.
        screen.load(MainScreen.writeJpeg(400, 300, 6));
        assertEquals(300f, screen.picture.getBitmapRectangle().width(), 0f);
        assertEquals(400f, screen.picture.getBitmapRectangle().height(), 0f);
        // The drawing buttons turn on only once a picture is loaded; the refusal test shows them
        // still off.
        assertTrue(screen.enabled(R.id.buttonRectangle));
        assertTrue(screen.enabled(R.id.buttonText));
    }

    @Test
    public void refusedPermissionsShowAToast() {
        // No permission is granted here, so the click ends in a permission request instead of a
        // picker.
        MainScreen screen = MainScreen.start().click(R.id.buttonLoadPicture);
        refuseLastPermissionRequest(screen, Manifest.permission.READ_EXTERNAL_STORAGE);
        assertEquals("Permission to load image has not been granted", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.enabled(R.id.buttonRectangle));
    }

    @Test
    public void saveWritesThePictureWithItsDrawingsToPicturesAndClearsTheDrawingList() throws Exception {
        // The rectangle is committed to the drawing list before the save, so the saved file must
        // contain it.
        MainScreen screen = MainScreen.start().loadPicture().click(R.id.buttonRectangle).tap(20, 20);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.click(R.id.buttonSavePicture);

        // Exactly one file is expected, so the save writes a single JPEG and nothing else into
        // Pictures.
        File[] saved = picturesFolder().listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        Bitmap bitmap = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(400, bitmap.getWidth());
        assertEquals(300, bitmap.getHeight());
        // JPEG is lossy, so colours are checked with ranges rather than exact values.
        assertGreenish(bitmap.getPixel(170, 150));
        assertWhite(bitmap.getPixel(200, 150));
        // The advertisement sits in the bottom right corner of the saved picture only.
        assertFalse(isWhiteish(bitmap.getPixel(398, 298)));

        // Undo and redo both turning off shows the drawing list is emptied, while the green pixel
        // below shows the rectangle stays on screen as part of the picture.
        assertFalse(screen.enabled(R.id.buttonUndo));
        assertFalse(screen.enabled(R.id.buttonRedo));
        assertTrue(screen.enabled(R.id.buttonShare));
        assertGreenish(screen.pixel(170, 150));
    }

    @Test
    public void saveFailuresShowAToast() throws Exception {
        MainScreen screen = MainScreen.start().loadPicture().click(R.id.buttonRectangle).tap(20, 20);
        // Without a grant the first click only asks for the permission; the refusal then gives the
        // toast.
        screen.click(R.id.buttonSavePicture);
        refuseLastPermissionRequest(screen, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("Permission to save image has not been granted", ShadowToast.getTextOfLatestToast());

        // A folder where the app's copy of the picture goes makes the write fail.
        File localImage = new File(screen.activity.getFilesDir(), ImagePersistence.LOCAL_IMAGE_FILE);
        // The && runs mkdir only after a successful delete, so this also proves the local copy
        // existed.
        assertTrue(localImage.delete() && localImage.mkdir());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.click(R.id.buttonSavePicture);
        assertEquals("Image could not be saved", ShadowToast.getTextOfLatestToast());
        // Undo staying on shows a failed save keeps the drawing list, unlike the successful save
        // above.
        assertTrue(screen.enabled(R.id.buttonUndo));
    }

    @Test
    public void shareSendsAReadableContentUriOfThePicture() throws Exception {
        MainScreen screen = MainScreen.start().loadPicture().click(R.id.buttonShare);
        Intent chooser = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent in its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // The read grant bit must be set, or the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // Opening and decoding the stream through the content resolver proves the URI resolves to
        // the full 400x300 picture.
        try (InputStream in = screen.activity.getContentResolver().openInputStream(stream)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            assertEquals(400, bitmap.getWidth());
            assertEquals(300, bitmap.getHeight());
        }
    }

    @Test
    public void leavingAndComingBackKeepsPictureRotationBarsDrawingsAndRedoHistory() throws Exception {
        MainScreen screen = MainScreen.start().load(MainScreen.writeJpeg(400, 300, 6));
        screen.click(R.id.buttonRectangle).tap(20, 20);
        // The gesture drag is undone on the next line, which leaves one redoable step for the
        // restart to keep.
        screen.click(R.id.buttonGesture).drag(50, 50, 100, 50).click(R.id.buttonGestureBack);
        screen.click(R.id.buttonUndo);
        // Starting a line without finishing it leaves an edit in progress across the restart.
        screen.click(R.id.buttonLine);

        screen = screen.restart();
        assertEquals(300f, screen.picture.getBitmapRectangle().width(), 0f);
        assertEquals(400f, screen.picture.getBitmapRectangle().height(), 0f);
        // The tool bar is still hidden because the line edit carried over.
        assertFalse(screen.shows(R.id.toolBar));
        assertEquals(GREEN, screen.pixel(120, 200));
        // The undone operation is not drawn after the restart, yet redo stays available.
        assertWhite(screen.pixel(75, 50));
        assertTrue(screen.enabled(R.id.buttonRedo));

        // The line that was being edited is still edited: a touch outside commits it.
        screen.drag(150, 200, 150, 250).tap(10, 10);
        assertTrue(screen.shows(R.id.toolBar));
        assertEquals(GREEN, screen.pixel(150, 250));
        // Committing the line drops the redo history, as DrawOperationsTest also shows.
        assertFalse(screen.enabled(R.id.buttonRedo));
    }

    @Test
    public void aStateFileOfAnotherVersionStartsClean() throws Exception {
        MainScreen screen = MainScreen.start().loadPicture().click(R.id.buttonRectangle).tap(20, 20);
        // Pausing the controller writes persistence.state, which is read and altered below.
        screen.controller.pause();
        File state = new File(screen.activity.getFilesDir(), "persistence.state");
        byte[] bytes = Files.readAllBytes(state.toPath());
        // ISO-8859-1 maps every byte to one char and back, so the binary state survives the round
        // trip and only the version text changes.
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("1.3"));
        Files.write(state.toPath(), text.replace("1.3", "1.2").getBytes(StandardCharsets.ISO_8859_1));

        screen = MainScreen.start();
        // A version mismatch makes the next start ignore the state: no picture, no drawings, and
        // the local image is removed.
        assertFalse(screen.picture.hasBitmap());
        assertFalse(screen.enabled(R.id.buttonUndo));
        assertFalse(screen.enabled(R.id.buttonRectangle));
        assertFalse(new File(screen.activity.getFilesDir(), ImagePersistence.LOCAL_IMAGE_FILE).exists());
    }

    private static File picturesFolder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    /**
     * Checks that exactly this one permission was asked for, then feeds a denial to the activity's
     * own callback and calls MainScreen.idle before the caller reads the toast.
     */
    private static void refuseLastPermissionRequest(MainScreen screen, String permission) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen.activity).getLastRequestedPermission();
        assertNotNull(request);
        assertArrayEquals(new String[]{permission}, request.requestedPermissions);
        screen.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        MainScreen.idle();
    }

    /**
     * Each channel above 200 counts as white, leaving room for JPEG noise.
     */
    private static boolean isWhiteish(int pixel) {
        return Color.red(pixel) > 200 && Color.green(pixel) > 200 && Color.blue(pixel) > 200;
    }

    private static void assertGreenish(int pixel) {
        // The message is the pixel in hex, so a failure shows the colour actually found.
        assertTrue(Integer.toHexString(pixel), Color.green(pixel) > 200 && Color.red(pixel) < 80 && Color.blue(pixel) < 80);
    }
}
