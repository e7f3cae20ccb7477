/*
 * Runs the picture editing screen. It wires the bottom, gesture and text input toolbar buttons to
 * one shared DrawOperations list, passes PictureView touch events and draw passes through that
 * list, and shows or hides the toolbars as operations start and finish. Images come from a picked
 * URI or from the local store, with a stored rotation reapplied, and are saved through
 * ImagePersistence. Rotation, element visibility and the operations are written to a private file
 * in a fixed order and read back on restore. A failed read or write deletes the files and falls
 * back to default state.
 */
package com.norravo.picwriter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.norravo.picwriter.drawop.DrawCircleResizable;
import com.norravo.picwriter.drawop.DrawGesture;
import com.norravo.picwriter.drawop.DrawLineResizable;
import com.norravo.picwriter.drawop.DrawOperations;
import com.norravo.picwriter.drawop.DrawRectangleResizable;
import com.norravo.picwriter.drawop.DrawText;
import com.norravo.picwriter.drawop.IDrawOperation;
import com.norravo.picwriter.settings.SettingsManager;
import com.norravo.picwriter.utils.Constants;
import com.norravo.picwriter.utils.CountingOutputStream;
import com.norravo.picwriter.utils.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MainController
{
	private static final String TAG = "MainController";

	/**
	 * Request codes passed to requestPermissions and matched again in onRequestPermissionsResult,
	 * so the two values must stay distinct.
	 */
	private static final int PERMISSIONS_READ_EXTERNAL_STORAGE = 100;
	private static final int PERMISSIONS_WRITE_EXTERNAL_STORAGE = 200;

    /**
     * Name of the private state file written by saveToPersistence. It is deleted after a
     * successful save, after a new external image loads, and whenever persistence fails.
     */
    private static final String PERSISTENCE_FILE = "persistence.state";

    /**
     * Indices into the visibility arrays. HIDEABLE_ELEM_COUNT sizes mHideableElementVisibility. A
     * new element needs an index below the count and matching entries in
     * setupHideableElementVisibility, getHideableElementVisibility and
     * DEFAULT_ELEMENTS_VISIBILITY.
     */
    public static final int HIDEABLE_ELEM_BOTTOM_TOOLBAR = 0;
    public static final int HIDEABLE_ELEM_TOP_TOOLBAR = 1;
    public static final int HIDEABLE_ELEM_GESTURE_TOOLBAR = 2;
    public static final int HIDEABLE_ELEM_TEXT_VIEW = 3;
    public static final int HIDEABLE_ELEM_COUNT = 4;

    /**
     * Indexed by the constants above, so the bottom and top toolbars start shown and the gesture
     * toolbar and text input start hidden.
     */
    public static final boolean[] DEFAULT_ELEMENTS_VISIBILITY = new boolean[]{ true, true, false, false };

    /**
     * Current displayed bitmap, already rotated. It stays null until an image loads, and the size
     * getters return -1 while it is null.
     */
    private Bitmap mBitmap;

    /**
     * The single instance handed to both toolbar controllers. readFromPersistence refills it with
     * resetFrom instead of replacing it, so those controllers keep seeing the live list.
     */
    private DrawOperations mDrawOperations;

    private ViewGroup mTopLevelLayout;
    private View mBottomToolbar;
    private View mGestureToolbar;
    private View mTextInputView;
    private PictureView mPictureView;
    private Toolbar mTopToolbar;

    private Activity mActivity;
    private ImagePersistence mImgPersistence;
    private SettingsManager mSettingsManager;
    private ToolbarController mToolbarController;

    /**
     * Rotation in degrees that getBitmapFromLocalStore applies to the stored image. It is
     * persisted, added to by rotateBitmap, and set back to 0 after a save or a reset.
     */
    private int mImageRotation;

    private GestureToolbarController mGestureToolbarController;

    /**
     * Reused buffer filled by getHideableElementVisibility. Every call returns this same array, so
     * a later call overwrites values a caller still holds.
     */
    private boolean[] mHideableElementVisibility;
    private AdvertisementRenderer mAdvertisementRenderer;

    /**
     * Assignment order matters. setupButtons reads mTextInputView and calls mTopToolbar.getMenu(),
     * and setupHideableElementVisibility touches all four hideable views, so every view must be
     * assigned before those calls.
     */
    public MainController(Activity parent, ViewGroup topLevelLayout, Toolbar topToolbar, SettingsManager settingsManager)
    {
        mActivity = parent;
    	mTopLevelLayout = topLevelLayout;
        mBottomToolbar = mTopLevelLayout.findViewById(R.id.toolBar);
        mGestureToolbar = mTopLevelLayout.findViewById(R.id.gestureToolBar);
    	mPictureView = mTopLevelLayout.findViewById(R.id.imgView);
    	mDrawOperations = new DrawOperations();
    	mSettingsManager = settingsManager;
        mImgPersistence = new ImagePersistence(parent);
    	mBitmap  = null;
        mTopToolbar = topToolbar;
        mImageRotation = 0;
        mAdvertisementRenderer = new AdvertisementRenderer();
        mTextInputView = mTopLevelLayout.findViewById(R.id.textInputView);
        mHideableElementVisibility = new boolean[HIDEABLE_ELEM_COUNT];

        setupButtons();
        setupHideableElementVisibility(DEFAULT_ELEMENTS_VISIBILITY);
        // The view is linked to this controller last, once the buttons, toolbar controllers and
        // visibility are ready.
        mPictureView.setController(this);
    }

    /**
     * Listeners read mToolbarController and mGestureToolbarController only when clicked. Both are
     * created at the end of this method, before any click can happen.
     */
    private void setupButtons()
    {
        Button btLoadPicture = mBottomToolbar.findViewById(R.id.buttonLoadPicture);
        btLoadPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Without read permission the system request is started instead.
                // onRequestPermissionsResult opens the picker once the user grants it.
                if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    Logger.d(TAG, "Requesting READ permissions");
                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSIONS_READ_EXTERNAL_STORAGE);
                } else {
                    pickImage();
                }
            }
        });

        Button btSavePicture = mBottomToolbar.findViewById(R.id.buttonSavePicture);
        btSavePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Same flow as loading: on grant, onRequestPermissionsResult continues with
                // saveImage.
                if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    Logger.d(TAG, "Requesting WRITE permissions");
                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_WRITE_EXTERNAL_STORAGE);
                } else {
                    saveImage();
                }
            }
        });

        Button btRect = mBottomToolbar.findViewById(R.id.buttonRectangle);
        btRect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Each shape button hides both toolbars and installs a fresh resizable operation
                // as the current one. The operation is completed later, on ACTION_UP in
                // updateDrawOperations.
                hideElements();
                IDrawOperation drawOperation = new DrawRectangleResizable(MainController.this);
                mDrawOperations.setCurrentDrawOperation(drawOperation);
                mPictureView.invalidate();
            }
        });

        Button btCircle = mBottomToolbar.findViewById(R.id.buttonCircle);
        btCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                hideElements();
                IDrawOperation drawOperation = new DrawCircleResizable(MainController.this);
                mDrawOperations.setCurrentDrawOperation(drawOperation);
                mPictureView.invalidate();
            }
        });

        Button btLine = mBottomToolbar.findViewById(R.id.buttonLine);
        btLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                hideElements();
                IDrawOperation drawOperation = new DrawLineResizable(MainController.this);
                mDrawOperations.setCurrentDrawOperation(drawOperation);
                mPictureView.invalidate();
            }
        });

        Button btGesture = mBottomToolbar.findViewById(R.id.buttonGesture);
        btGesture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The gesture toolbar is shown alongside the new DrawGesture, and evaluate sets
                // its buttons for an operation with no strokes yet.
                hideElements();
                mGestureToolbar.setVisibility(View.VISIBLE);
                IDrawOperation drawOperation = new DrawGesture(MainController.this);
                mDrawOperations.setCurrentDrawOperation(drawOperation);
                mPictureView.invalidate();
                mGestureToolbarController.evaluate();
            }
        });

        Button btText = mBottomToolbar.findViewById(R.id.buttonText);
        btText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Only opens the text input here. The DrawText operation is created when the done
                // button is pressed.
                hideElements();
                mTextInputView.setVisibility(View.VISIBLE);
                EditText text = mTextInputView.findViewById(R.id.textInput);
                text.setEnabled(true);
            }
        });

        Button btUndo = mBottomToolbar.findViewById(R.id.buttonUndo);
        btUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Undo and redo re-evaluate the toolbar after changing the list, so the buttons'
                // states follow the new history.
                mDrawOperations.undo();
                mPictureView.invalidate();
                mToolbarController.evaluate();
            }
        });

        Button btRedo = mBottomToolbar.findViewById(R.id.buttonRedo);
        btRedo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawOperations.redo();
                mPictureView.invalidate();
                mToolbarController.evaluate();
            }
        });

        Button btShare = mBottomToolbar.findViewById(R.id.buttonShare);
        btShare.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                // Does nothing when ImagePersistence has no local image URI. The read grant flag
                // lets the chosen receiving app open that URI.
                Uri uri = mImgPersistence.getUriToLocalImage();
                if (uri != null)
                {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setType("image/jpeg");
                    mActivity.startActivity(Intent.createChooser(intent, "Send to"));
                }
            }
        });

        Button btTextDone = mTextInputView.findViewById(R.id.textInputButton);
        btTextDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The input is hidden, disabled and cleared before use. Text is trimmed: "  hi "
                // becomes "hi".
                mTextInputView.setVisibility(View.GONE);
                EditText text = mTextInputView.findViewById(R.id.textInput);
                text.setEnabled(false);
                String textStr = text.getText().toString();
                text.getText().clear();
                String trimmedText = textStr.trim();
                if (trimmedText.length() > 0) {
                    IDrawOperation drawOperation = new DrawText(MainController.this, trimmedText, mActivity);
                    mDrawOperations.setCurrentDrawOperation(drawOperation);
                    mPictureView.invalidate();
                } else {
                    // Whitespace-only input creates no operation. The input is already gone and
                    // the toolbars were hidden by the text button, so with no current operation
                    // drawOperationComplete shows them again.
                    drawOperationComplete();
                }
            }
        });

        Button btGestureBack = mGestureToolbar.findViewById(R.id.buttonGestureBack);
        btGestureBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A gesture with undo history is finalized. One with no strokes is dropped by
                // clearing the current operation. Either way, drawOperationComplete then finalizes
                // and updates the toolbars.
                mGestureToolbar.setVisibility(View.GONE);
                DrawGesture gestureOperation = mDrawOperations.getGestureOperation();
                if (gestureOperation != null) {
                    if (gestureOperation.hasUndo()) {
                        gestureOperation.finalize();
                    } else {    // Gesture has no undo operation available, i.e., no change to picture, so revert the whole op
                        mDrawOperations.setCurrentDrawOperation(null);
                    }
                    mGestureToolbarController.evaluate();
                }
                drawOperationComplete();
            }
        });

        Button btGestureUndo = mGestureToolbar.findViewById(R.id.buttonGestureUndo);
        btGestureUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Gesture undo and redo step through strokes inside the current DrawGesture, not
                // through the DrawOperations history.
                DrawGesture gestureOperation = mDrawOperations.getGestureOperation();
                if (gestureOperation != null) {
                    gestureOperation.undo();
                    mPictureView.invalidate();
                    mGestureToolbarController.evaluate();
                }
            }
        });

        Button btGestureRedo = mGestureToolbar.findViewById(R.id.buttonGestureRedo);
        btGestureRedo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DrawGesture gestureOperation = mDrawOperations.getGestureOperation();
                if (gestureOperation != null) {
                    gestureOperation.redo();
                    mPictureView.invalidate();
                    mGestureToolbarController.evaluate();
                }
            }
        });


        // The controllers receive the buttons whose enabled state they set. They are built after
        // every listener is attached.
        mToolbarController = new ToolbarController(mDrawOperations, mPictureView, mTopToolbar.getMenu(), mActivity,
                btLoadPicture, btSavePicture, btRect, btCircle, btLine, btGesture, btText, btUndo, btRedo, btShare);
        mGestureToolbarController = new GestureToolbarController(mDrawOperations, btGestureBack, btGestureUndo, btGestureRedo);
    }

    /**
     * Reads entries by index, so an array shorter than HIDEABLE_ELEM_COUNT throws
     * ArrayIndexOutOfBoundsException. In readFromPersistence that lands in its catch and resets
     * state.
     */
    private void setupHideableElementVisibility(boolean[] elementVisibility)
    {
        mBottomToolbar.setVisibility(elementVisibility[HIDEABLE_ELEM_BOTTOM_TOOLBAR] ? View.VISIBLE : View.GONE);
        mTopToolbar.setVisibility(elementVisibility[HIDEABLE_ELEM_TOP_TOOLBAR] ? View.VISIBLE : View.GONE);
        mGestureToolbar.setVisibility(elementVisibility[HIDEABLE_ELEM_GESTURE_TOOLBAR] ? View.VISIBLE : View.GONE);
        mTextInputView.setVisibility(elementVisibility[HIDEABLE_ELEM_TEXT_VIEW] ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets this controller on the list on every draw pass before drawAll, so it is attached
     * whether the list was built here or refilled by resetFrom.
     */
    public void renderDrawOperations(Canvas canvas) {
        mDrawOperations.setController(this);
        mDrawOperations.drawAll(canvas);
    }

    /**
     * Every event goes to the current operation. Only ACTION_UP refreshes the gesture toolbar and
     * checks for completion. The operation's return value is passed back to the caller unchanged.
     */
    public boolean updateDrawOperations(MotionEvent event) {
        boolean rc = mDrawOperations.updateCurrentDrawOperation(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                evaluateGestureToolbar();
                drawOperationComplete();
                break;
        }
        return rc;
    }

    /**
     * The current operation is finalized only when it reports FINALIZED; otherwise it stays
     * current. The bottom toolbar is evaluated only when it ended up visible.
     */
    private void drawOperationComplete()
    {
        IDrawOperation currentDrawOperation = mDrawOperations.getCurrentDrawOperation();
        if ( (currentDrawOperation != null) && (currentDrawOperation.getState() == IDrawOperation.State.FINALIZED) ) {
            mDrawOperations.finalizeCurrentDrawOperation();
        }
        showOrHideToolbar();
        if (mBottomToolbar.getVisibility() == View.VISIBLE) {
            mToolbarController.evaluate();
        }
    }

    /**
     * Skipped when no gesture operation exists, which leaves the gesture toolbar as it is.
     */
    private void evaluateGestureToolbar() {
        if (mDrawOperations.getGestureOperation() != null) {
            mGestureToolbarController.evaluate();
        }
    }

    public SettingsManager getSettingsManager() {
        return mSettingsManager;
    }

    public ToolbarController getToolbarController() {
        return mToolbarController;
    }

    /**
     * Rebuilt from the views' actual visibility on each call, so the values reflect the screen at
     * that moment.
     */
    public boolean[] getHideableElementVisibility()
    {
        mHideableElementVisibility[HIDEABLE_ELEM_BOTTOM_TOOLBAR] = (mBottomToolbar.getVisibility() == View.VISIBLE);
        mHideableElementVisibility[HIDEABLE_ELEM_TOP_TOOLBAR] = (mTopToolbar.getVisibility() == View.VISIBLE);
        mHideableElementVisibility[HIDEABLE_ELEM_GESTURE_TOOLBAR] = (mGestureToolbar.getVisibility() == View.VISIBLE);
        mHideableElementVisibility[HIDEABLE_ELEM_TEXT_VIEW] = (mTextInputView.getVisibility() == View.VISIBLE);
        return mHideableElementVisibility;
    }

    /**
     * Hides the text input, then runs the same completion step as the done button, which may show
     * the toolbars again.
     */
    public void hideTextView()
    {
        mTextInputView.setVisibility(View.GONE);
        drawOperationComplete();
    }

    public void evaluateToolbarControllers()
    {
        mToolbarController.evaluate();
        mGestureToolbarController.evaluate();
    }

    private void showOrHideToolbar()
    {
        // While the text input is visible, the toolbars are left alone.
        if (mTextInputView.getVisibility() != View.VISIBLE) {
            // Hide bottom and top toolbar while a drawing operation is set, otherwise toggle them
            if (mDrawOperations.getCurrentDrawOperation() == null) {
                // With no current operation a tap toggles the toolbars. Visible toolbars are
                // hidden, and the next completion with them hidden shows them again.
                if (mBottomToolbar.getVisibility() == View.VISIBLE) {
                    hideElements();
                } else {
                    showElements();
                }
            } else {
                // An active operation always keeps both toolbars hidden.
                hideElements();
            }
        }
    }

    private void showElements() {
        mBottomToolbar.setVisibility(View.VISIBLE);
        mTopToolbar.setVisibility(View.VISIBLE);
    }

    private void hideElements() {
        mBottomToolbar.setVisibility(View.GONE);
        mTopToolbar.setVisibility(View.GONE);
    }

    private void pickImage()
    {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // EXTRA_LOCAL_ONLY limits the picker to content already on the device.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        // The picked image comes back to MainActivity.onActivityResult.
        mActivity.startActivityForResult(intent, MainActivity.REQUEST_PICK_IMAGE);
    }

    private void saveImage()
    {
        // On success the rotation is cleared, the operations dropped and the state file deleted.
        // The local image is then reloaded, so the view shows the saved picture with no pending
        // operations.
        Bitmap aBitmap = mPictureView.getBitmap();
        Uri imageUri = mImgPersistence.saveBitmap(aBitmap);
        if (imageUri != null) {
            mImageRotation = 0;
            mDrawOperations.clearOperations();
            mActivity.deleteFile(PERSISTENCE_FILE);
            loadImageFromLocalStore();
        } else {
            // A failed save keeps the bitmap, rotation and operations unchanged.
            Toast.makeText(mActivity, "Image could not be saved", Toast.LENGTH_LONG).show();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String [] permissions, int [] grantResults)
    {
        // Check which request we're responding to
        switch (requestCode) {
            case PERMISSIONS_READ_EXTERNAL_STORAGE:
                // If request is cancelled, the result arrays are empty.
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                    pickImage();
                } else {
                    Toast.makeText(mActivity, "Permission to load image has not been granted", Toast.LENGTH_LONG).show();
                }
                break;

            case PERMISSIONS_WRITE_EXTERNAL_STORAGE:
                // If request is cancelled, the result arrays are empty.
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                    saveImage();
                } else {
                    Toast.makeText(mActivity, "Permission to save image has not been granted", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    public int getBitmapHeight() {
        // -1 signals that no image is loaded, in both getters.
        return (mBitmap != null) ? mBitmap.getHeight() : -1;
    }

    public int getBitmapWidth() {
        return (mBitmap != null) ? mBitmap.getWidth() : -1;
    }

    /**
     * A failure here calls resetState, which also deletes the state file and the local image.
     */
    public void loadImageFromLocalStore()
    {
        Bitmap aBitmap = getBitmapFromLocalStore();
        if (aBitmap != null) {
            mBitmap = aBitmap;
        	mPictureView.setImageBitmap(aBitmap);
            mSettingsManager.setBitmap(aBitmap);
            getToolbarController().evaluate();
        } else {    // Try to recover from error
            resetState();
        }
    }

    /**
     * Unlike the local load, a failed external load only logs, and the current picture and
     * operations stay as they were.
     */
    public void loadImageFromExternalUri(final Uri imageUri, final int imageRotation)
    {
        Bitmap aBitmap = getBitmapFromExternalUri(imageUri, imageRotation);
        if (aBitmap != null) {
            // Stored only once the picture has loaded. It is the angle later reapplied by
            // getBitmapFromLocalStore.
            mImageRotation = imageRotation;
            mBitmap = aBitmap;
            mPictureView.setImageBitmap(aBitmap);
            mSettingsManager.setBitmap(aBitmap);
            mDrawOperations.clearOperations();
            mActivity.deleteFile(PERSISTENCE_FILE);
            getToolbarController().evaluate();
        }
    }

    /**
     * Reapplies mImageRotation to the stored image. A null result is logged and passed through.
     */
    private Bitmap getBitmapFromLocalStore()
    {
        Bitmap bitmap = mImgPersistence.getBitmapFromLocalStore();
        if (bitmap != null) {
            bitmap = applyBitmapRotation(bitmap, mImageRotation);
        } else {
            Logger.e(TAG, "Could not load bitmap from local store");
        }
        return bitmap;
    }

    private Bitmap getBitmapFromExternalUri(final Uri imageUri, final int rotation)
    {
        Bitmap bitmap = mImgPersistence.getBitmapFromExternalUri(imageUri);
        if (bitmap != null) {
            bitmap = applyBitmapRotation(bitmap, rotation);
        } else {
            Logger.e(TAG, String.format("Could not load bitmap from URI[%s]", imageUri.toString()));
        }
        return bitmap;
    }

    /**
     * postRotate turns by the given degrees, and createBitmap returns a new, filtered bitmap. A
     * 400x300 input rotated by 90 comes out 300x400. Null in gives null out.
     */
    private Bitmap applyBitmapRotation(final Bitmap inBitmap, int rotation)
    {
        Bitmap outBitmap = null;
        if (inBitmap != null) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            outBitmap = Bitmap.createBitmap(inBitmap, 0, 0, inBitmap.getWidth(), inBitmap.getHeight(), matrix, true);
        }
        return outBitmap;
    }

    /**
     * A failure at any point deletes both the state file and the local image, so the next restore
     * never reads partial state.
     */
    public void saveToPersistence() {
        Logger.i(TAG, "saveToPersistence -- START");

        int bytesWritten = 0;
        boolean hasException = false;
        boolean[] hideableElements = getHideableElementVisibility();
        //noinspection ResourceType
        try (FileOutputStream fos = mActivity.openFileOutput(PERSISTENCE_FILE, Context.MODE_PRIVATE)) {
            CountingOutputStream countOut = new CountingOutputStream(fos);
            ObjectOutputStream out = new ObjectOutputStream(countOut);
            // The read side expects exactly this order: version string, rotation, element count,
            // one boolean per element, then the DrawOperations object. A change here needs the
            // matching change in readFromPersistence and a new Constants.VERSION.
            out.writeUTF(Constants.VERSION);
            out.writeInt(mImageRotation);
            // The count is written first, so the reader knows how many booleans follow.
            out.writeInt(hideableElements.length);
            for (boolean hideableElement : hideableElements) {
                out.writeBoolean(hideableElement);
            }
            out.writeObject(mDrawOperations);
            out.close();
            // Read after close so that bytes the ObjectOutputStream still held in its buffer are
            // included in the count.
            bytesWritten = countOut.getCount();
        } catch (Exception ex) {
            hasException = true;
            ex.printStackTrace();
        }

        if (!hasException) {
            Logger.i(TAG, String.format("saveToPersistence -- END - byteWritten[%d]", bytesWritten));
        } else {
            Logger.e(TAG, "saveToPersistence -- END - With Exception");
            Logger.e(TAG, "Deleting persistence and local image file");
            mActivity.deleteFile(PERSISTENCE_FILE);
            mActivity.deleteFile(ImagePersistence.LOCAL_IMAGE_FILE);
        }
    }

    /**
     * The local image loads only after the state file was read successfully. On failure
     * readFromPersistence has already reset everything.
     */
    public void restoreFromPersistence()
    {
        if (readFromPersistence()) {
            loadImageFromLocalStore();
        }
    }

    private boolean readFromPersistence()
    {
        Logger.i(TAG, "readFromPersistence -- START");

        boolean hasException = false;
        //noinspection ResourceType
        try (FileInputStream fis = mActivity.openFileInput(PERSISTENCE_FILE)) {
            ObjectInputStream in = new ObjectInputStream(fis);

            String version = in.readUTF();
            // Versions are compared ignoring case. A mismatch is thrown into the catch below,
            // which resets state.
            if (!version.equalsIgnoreCase(Constants.VERSION)) {
                String message = String.format("Wrong version expected[%s] got [%s]", Constants.VERSION, version);
                throw new Exception(message);
            }
            // Values are applied as they are read. If a later read fails, resetState sets the
            // rotation back to 0 and restores default visibility.
            mImageRotation = in.readInt();
            int numHideableElements = in.readInt();
            // A count of zero or less skips the visibility step. An array shorter than four throws
            // inside setupHideableElementVisibility and ends in resetState.
            if (numHideableElements > 0) {
                boolean[] hideableElements = new boolean[numHideableElements];
                for (int i = 0; i < numHideableElements; i++) {
                    hideableElements[i] = in.readBoolean();
                }
                setupHideableElementVisibility(hideableElements);
            }

            // The read object is copied into the existing list rather than replacing it, keeping
            // the instance the toolbar controllers hold.
            DrawOperations operationsRead = (DrawOperations) in.readObject();
            mDrawOperations.resetFrom(operationsRead);
            in.close();
        } catch (Exception ex) {
            hasException = true;
            ex.printStackTrace();
        }

        if (!hasException) {
            Logger.i(TAG, "readFromPersistence -- END");
        } else {
            Logger.e(TAG, "readFromPersistence -- END - With Exception");
            Logger.e(TAG, "Deleting persistence and local image file and resetting state");
            resetState();
        }

        return !hasException;
    }

    /**
     * Clears rotation, visibility, operations and both files, but leaves mBitmap and the displayed
     * image as they were.
     */
    private void resetState() {
        // Try to recover from error
        mImageRotation = 0;
        setupHideableElementVisibility(DEFAULT_ELEMENTS_VISIBILITY);
        mDrawOperations.clearOperations();
        mActivity.deleteFile(PERSISTENCE_FILE);
        mActivity.deleteFile(ImagePersistence.LOCAL_IMAGE_FILE);
    }

    public void renderAdvertisement(Canvas canvas)
    {
        mAdvertisementRenderer.render(canvas);
    }

    /**
     * Rotations compound: mBitmap is replaced by the rotated copy and the angle is added to
     * mImageRotation. Two calls with 90 give 180, and 450 turns the image the same as 90. Without
     * a loaded image this does nothing.
     */
    public void rotateBitmap(int rotation)
    {
        if (mBitmap != null) {
            Bitmap aBitmap = applyBitmapRotation(mBitmap, rotation);
            mBitmap = aBitmap;
            mPictureView.setImageBitmap(aBitmap);
            mSettingsManager.setBitmap(aBitmap);
            mImageRotation += rotation;
        }
    }

    public ToolbarController.RotateMenuItemState getRotateMenuItemState()
    {
        return mToolbarController.getRotateMenuItemState();
    }
}
