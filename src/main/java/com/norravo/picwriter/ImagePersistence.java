package com.norravo.picwriter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.norravo.picwriter.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the picture files: the app's private copy of the current picture
 * (LOCAL_IMAGE_FILE, a JPEG that is never turned) and the saved pictures in the public Pictures
 * folder.
 */
public class ImagePersistence {
    private static final String TAG = "ImagePersistence";

    public static final String LOCAL_IMAGE_FILE = "local_image.jpg";

    private static final String FILE_PROVIDER_AUTHORITY = "com.norravo.picwriter.fileprovider";
    private static final int JPEG_QUALITY = 95;

    private Activity mActivity;

    public ImagePersistence(Activity aActivity) {
        mActivity = aActivity;
    }

    /**
     * Returns null when the picture can't be read.
     */
    public Bitmap getBitmapFromExternalUri(Uri aUri) {
        Bitmap aBitmap = null;
        try (InputStream aInput = mActivity.getContentResolver().openInputStream(aUri)) {
            aBitmap = BitmapFactory.decodeStream(aInput);
        } catch (Exception ex) {
            Logger.e(TAG, String.format("Could not read URI[%s]: %s", aUri, ex));
        }
        if (aBitmap != null) {
            writeJpeg(aBitmap, getLocalImageFile());
        }
        return aBitmap;
    }

    /**
     * Returns null when the local picture is missing or unreadable.
     */
    public Bitmap getBitmapFromLocalStore() {
        return BitmapFactory.decodeFile(getLocalImageFile().getPath());
    }

    /**
     * Writes the picture as a new JPEG in the public Pictures folder and as the local picture.
     * Returns the Uri of the public file, or null on any failure.
     */
    public Uri saveBitmap(Bitmap aBitmap) {
        File aFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File aFile = new File(aFolder, String.format("PicWriter_%d.jpg", System.currentTimeMillis()));
        if ((aFolder.isDirectory() || aFolder.mkdirs())
            && writeJpeg(aBitmap, aFile)
            && writeJpeg(aBitmap, getLocalImageFile())) {
            return Uri.fromFile(aFile);
        }
        return null;
    }

    /**
     * A content:// Uri of the local picture that a receiving app may read; null while the file
     * does not exist.
     */
    public Uri getUriToLocalImage() {
        File aFile = getLocalImageFile();
        return aFile.exists() ? FileProvider.getUriForFile(mActivity, FILE_PROVIDER_AUTHORITY, aFile) : null;
    }

    private File getLocalImageFile() {
        return new File(mActivity.getFilesDir(), LOCAL_IMAGE_FILE);
    }

    private boolean writeJpeg(Bitmap aBitmap, File aFile) {
        try (OutputStream aOutput = new FileOutputStream(aFile)) {
            return aBitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, aOutput);
        } catch (Exception ex) {
            Logger.e(TAG, String.format("Could not write file[%s]: %s", aFile, ex));
            return false;
        }
    }
}
