/*
 * Displays a bitmap scaled uniformly and centred in the view, lets MainController paint its
 * drawing operations on top, and converts touches into bitmap coordinates before handing them
 * over. setImageBitmap and onSizeChanged each fill one rectangle, and updateMatrix rebuilds
 * mMatrix and its inverse once both exist. getBitmap renders the same layers at the bitmap's full
 * resolution.
 */
package com.norravo.picwriter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.norravo.picwriter.utils.Logger;

/**
 * UI component to represent the work area where pictures are displayed and drawn into.
 * The component scales for the available view area, and our controller is used in order to
 * manage drawing operations. This class resides in the UI layer and has no knowledge about drawing
 * operations.
 */
public class PictureView extends View {
    private static final String TAG = "PictureView";

    private Bitmap     mBitmap          = null;
    private MainController mController  = null;
    private Activity   mActivity        = null;
    private RectF      mCanvasRectangle = null;
    private RectF      mBitmapRectangle = null;
    private Matrix     mMatrix          = new Matrix();
    private Matrix     mInverseMatrix   = new Matrix();



    public PictureView(Context aContext) {
        super(aContext);
        // isInEditMode is true in layout tools, where the context need not be an Activity, so the
        // cast is skipped there.
        if (!isInEditMode()) {
            mActivity = (Activity) aContext;
        }
    }



    public PictureView(Context aContext, AttributeSet aAttrs) {
        super(aContext, aAttrs);
        if (!isInEditMode()) {
            mActivity = (Activity) aContext;
        }
    }



    public void setController(MainController aController) {
        mController = aController;
    }



    public void setImageBitmap(Bitmap aBitmap) {
        mBitmap = aBitmap;

        if (mBitmapRectangle == null) {
            mBitmapRectangle = new RectF(0f, 0f, 0f, 0f);
        }

        // Left and top stay 0, so the rectangle is the bitmap in its own pixel units.
        mBitmapRectangle.right  = aBitmap.getWidth();
        mBitmapRectangle.bottom = aBitmap.getHeight();

        updateMatrix();
        invalidate();
    }



    public boolean hasBitmap() {
        return (mBitmap != null);
    }



    @Override
    public void onDraw(Canvas aCanvas) {
        if (mBitmap != null) {
            // Drawing at 0,0 through mMatrix places the bitmap in view coordinates, and the
            // controller draws in bitmap coordinates under the same matrix.
            aCanvas.concat(mMatrix);
            aCanvas.drawBitmap(mBitmap, 0f, 0f, null);

            if (mController != null) {
                mController.renderDrawOperations(aCanvas);
            }
        }
    }



    @Override
    public boolean onTouchEvent(MotionEvent aEvent) {
        if (mController != null) {
            // Rewrites the event in place into bitmap coordinates. Example: a 200x100 bitmap in a
            // 400x400 view is scaled by 2 and shifted down 100, so a touch at (200,300) reaches
            // the controller as (100,100).
            aEvent.transform(mInverseMatrix);

            if (mController.updateDrawOperations(aEvent)) {
                invalidate();
            }
        }

        // Returning true, even without a controller, keeps the view receiving the rest of each
        // gesture after ACTION_DOWN.
        return true;
    }



    @Override
    protected void onSizeChanged(int aWidth, int aHeight, int aOldWidth, int aOldHeight) {
        if (mCanvasRectangle == null) {
            mCanvasRectangle = new RectF(0f, 0f, 0f, 0f);
        }

        mCanvasRectangle.right  = aWidth;
        mCanvasRectangle.bottom = aHeight;

        updateMatrix();
    }



    public RectF getBitmapRectangle() {
        return mBitmapRectangle;
    }



    public Bitmap getBitmap() {
        // Composes at the bitmap's own size without mMatrix; mBitmap and mController must both be
        // set.
        Bitmap     aBitmap = Bitmap.createBitmap(mBitmap.getWidth(),
                                                 mBitmap.getHeight(),
                                                 Bitmap.Config.ARGB_8888);
        Canvas     aCanvas = new Canvas(aBitmap);

        aCanvas.drawBitmap(mBitmap, 0f, 0f, null);
        mController.renderDrawOperations(aCanvas);
        mController.renderAdvertisement(aCanvas);

        return aBitmap;
    }



    private void updateMatrix() {
        // Whichever of setImageBitmap and onSizeChanged runs first finds the other rectangle
        // missing, so the matrix is built on the second call.
        if (mCanvasRectangle == null
            ||
            mBitmapRectangle == null) {
            return;
        }

        mMatrix.setRectToRect(mBitmapRectangle, mCanvasRectangle, Matrix.ScaleToFit.CENTER);

        // A zero-size rectangle can leave the matrix not invertible; the inverse then keeps its
        // previous value and only a warning is logged.
        if (!mMatrix.invert(mInverseMatrix)) {
            Logger.w(TAG, "Could not invert matrix");
        }
    }
}
