package com.norravo.picwriter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Drives MainActivity through its screen as a user does: clicks, touches on the picture in
 * picture pixels, and the picker's answer.
 */
class MainScreen {
    static final int GREEN = 0xFF00FF00;

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final PictureView picture;

    MainScreen(ActivityController<MainActivity> aController) {
        controller = aController;
        activity = aController.get();
        picture = activity.findViewById(R.id.imgView);
    }

    static MainScreen start() {
        return new MainScreen(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** Pauses this screen and starts a new MainActivity, as a user leaving and coming back. */
    MainScreen restart() {
        controller.pause().stop().destroy();
        return start();
    }

    static File writeJpeg(int aWidth, int aHeight, int aExifOrientation) throws IOException {
        Bitmap aBitmap = Bitmap.createBitmap(aWidth, aHeight, Bitmap.Config.ARGB_8888);
        aBitmap.eraseColor(Color.WHITE);
        File aFile = File.createTempFile("picked", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream aOut = new FileOutputStream(aFile)) {
            aBitmap.compress(Bitmap.CompressFormat.JPEG, 100, aOut);
        }
        if (aExifOrientation != 0) {
            ExifInterface aExif = new ExifInterface(aFile.getPath());
            aExif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(aExifOrientation));
            aExif.saveAttributes();
        }
        return aFile;
    }

    /** Load with the permission granted, the picker answering with a white 400x300 JPEG. */
    MainScreen loadPicture() throws IOException {
        return load(writeJpeg(400, 300, 0));
    }

    MainScreen load(File aJpeg) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(R.id.buttonLoadPicture);
        Intent aPicker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(aPicker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(aJpeg)));
        idle();
        return this;
    }

    /** Clicks a button as a user can: only when it shows and is enabled. */
    MainScreen click(int aId) {
        View aView = activity.findViewById(aId);
        assertTrue("clickable " + aView, aView.isShown() && aView.isEnabled());
        aView.performClick();
        idle();
        return this;
    }

    boolean shows(int aId) {
        return activity.findViewById(aId).isShown();
    }

    boolean enabled(int aId) {
        return activity.findViewById(aId).isEnabled();
    }

    void touch(int aAction, float aX, float aY) {
        float[] aPoint = {aX, aY};
        Matrix aMatrix = new Matrix();
        aMatrix.setRectToRect(picture.getBitmapRectangle(), new RectF(0, 0, picture.getWidth(), picture.getHeight()),
                Matrix.ScaleToFit.CENTER);
        aMatrix.mapPoints(aPoint);
        MotionEvent aEvent = MotionEvent.obtain(0, 0, aAction, aPoint[0], aPoint[1], 0);
        picture.dispatchTouchEvent(aEvent);
        aEvent.recycle();
        idle();
    }

    MainScreen tap(float aX, float aY) {
        touch(MotionEvent.ACTION_DOWN, aX, aY);
        touch(MotionEvent.ACTION_UP, aX, aY);
        return this;
    }

    /** A drag in steps of at most 5 picture pixels. */
    MainScreen drag(float aFromX, float aFromY, float aToX, float aToY) {
        touch(MotionEvent.ACTION_DOWN, aFromX, aFromY);
        int aSteps = (int) Math.ceil(Math.max(Math.abs(aToX - aFromX), Math.abs(aToY - aFromY)) / 5);
        for (int i = 1; i <= aSteps; i++) {
            touch(MotionEvent.ACTION_MOVE, aFromX + (aToX - aFromX) * i / aSteps, aFromY + (aToY - aFromY) * i / aSteps);
        }
        touch(MotionEvent.ACTION_UP, aToX, aToY);
        return this;
    }

    /** The picture as it would be saved: at its own size, with its drawings. */
    int pixel(int aX, int aY) {
        return picture.getBitmap().getPixel(aX, aY);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
