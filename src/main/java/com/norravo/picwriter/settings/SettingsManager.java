/*
 * Reads the drawing color, stroke width and text size from the default shared preferences and
 * converts the sizes from screen units to bitmap pixels. The constructor records the display size,
 * and setBitmap builds a matrix that fits a display-sized rectangle, turned to match the bitmap's
 * orientation, into the bitmap. getStrokeWidth and getTextSize pass stored values through that
 * matrix, so setBitmap should come first; before it the matrix is identity and values come back
 * unscaled.
 */
package com.norravo.picwriter.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.text.TextPaint;

import com.norravo.picwriter.R;

/**
 * Reads the drawing settings from shared preferences and scales them
 * from display size to bitmap size
 */
public class SettingsManager {
	static final String TAG = "SettingsManager";
	
	static final int DEFAULT_STROKE_WIDTH = 5;
	static final int DEFAULT_TEXT_SIZE = 45;
	/**
	 * Reference glyph whose measured width gives the text scale.
	 */
	static final String SAMPLE_TEXT = "W";
    
    private Bitmap mBitmap = null;

    private Activity mActivity = null;
	
	private TextPaint mTextPaint;
	/**
	 * Display-to-bitmap transform; identity until setBitmap runs.
	 */
	private Matrix mMatrix;
    
    private RectF mFromRectF;
    private RectF mToRectF;
    private int mDisplayWidth;
    private int mDisplayHeight;
	
	public SettingsManager(Activity context) {
		mActivity = context;
		Point aPoint = new Point();
		// updateMatrix takes the larger and smaller of these two sides, so the orientation at
		// construction does not change the result.
		mActivity.getWindowManager().getDefaultDisplay().getSize(aPoint);
		mDisplayWidth = aPoint.x;
		mDisplayHeight = aPoint.y;
		
		mMatrix = new Matrix();
		mFromRectF = new RectF();
		mToRectF = new RectF();
		
		mTextPaint = new TextPaint();
	}
	
	/**
	 * Get the color from shared preference
	 */
	public int getColor() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mActivity);
		String key = mActivity.getResources().getString(R.string.pref_color_key);
		// By default, opaque green
		return sharedPref.getInt(key, 0xFF00FF00);
	}
    
	/**
     * Get the stroke width from shared preference
     */	
	public float getStrokeWidth() {
	    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mActivity);
	    String key = mActivity.getResources().getString(R.string.pref_line_thickness_key);
	    // By default, 5
	    float rc = sharedPref.getInt(key, DEFAULT_STROKE_WIDTH);
	    
	    return convertStrokeWidth(rc);
	}
	
	/**
	 * Get the text size from shared preference
	 */	
	public float getTextSize() {
	    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mActivity);
	    String key = mActivity.getResources().getString(R.string.pref_text_size_key);
	    // By default 45
	    float rc = sharedPref.getInt(key, DEFAULT_TEXT_SIZE);
	    
	    return convertTextSize(rc);
	}
	
	/**
	 * Update the bitmap object and adjust the matrix accordingly
	 */
	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		// The bitmap must be non-null, because updateMatrix reads its width and height at once.
		updateMatrix();
	}
	
	private void updateMatrix() {
		// Adjust the width and height according to the orientation of the bitmap
		int toWidth = mBitmap.getWidth();
		int toHeight = mBitmap.getHeight();
		int fromWidth;
		int fromHeight;
		
		// A square bitmap takes the portrait branch. Example: a 1080x1920 display and a 4000x3000
		// bitmap give a from-rectangle of 1920x1080.
		if (toWidth > toHeight) {
			// LANDSCAPE
			fromWidth = Math.max(mDisplayWidth, mDisplayHeight);
			fromHeight = Math.min(mDisplayWidth, mDisplayHeight);
		} else {
			// PORTRAIT
			fromWidth = Math.min(mDisplayWidth, mDisplayHeight);
			fromHeight = Math.max(mDisplayWidth, mDisplayHeight);
		}
		mFromRectF.left = 0;
		mFromRectF.top = 0;
		mFromRectF.right = fromWidth;
		mFromRectF.bottom = fromHeight;
		
		mToRectF.left = 0;
		mToRectF.top = 0;
		mToRectF.right = toWidth;
		mToRectF.bottom = toHeight;	
		
		// CENTER keeps the aspect ratio, so the scale is the smaller of the two ratios: 4000/1920
		// ≈ 2.08 and 3000/1080 ≈ 2.78 give about 2.08, plus a shift that centers the result.
		mMatrix.setRectToRect(mFromRectF, mToRectF, Matrix.ScaleToFit.CENTER);		
	}
	
	private float convertStrokeWidth(float width) {
		// mapRadius applies only the scale, not the shift, so with a scale of about 2.08 a width
		// of 5 becomes about 10.4.
		return mMatrix.mapRadius(width);
	}
	
	/**
	 * Scales the size by the ratio of the mapped to the unmapped width of the sample glyph; under
	 * this uniform scale the ratio equals the matrix scale, so 45 becomes about 93.6 at 2.08. A
	 * stored size of 0 measures a zero width and yields NaN.
	 */
	private float convertTextSize(float textSize) {
		mTextPaint.setTextSize(textSize);
		float currentWidth = mTextPaint.measureText(SAMPLE_TEXT, 0, SAMPLE_TEXT.length());
		
		float convertedWidth = mMatrix.mapRadius(currentWidth);
		
		return textSize * convertedWidth / currentWidth;
	}


}
