package com.norravo.picwriter.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.preference.DialogPreference;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.norravo.picwriter.R;
import com.norravo.picwriter.utils.Logger;

/**
 * Dialog preference holding one int, the text size, picked on a seekbar bounded by the minValue
 * and maxValue XML attributes. It previews the size by drawing a sample character through
 * draw(Canvas).
 */
public class TextSizePreference extends DialogPreference implements DrawDelegate {
    private static final String TAG = "ValSliderPref";
    
    private static final int SEEKBAR_DEFAULT_MIN_VALUE = 0;
    private static final int SEEKBAR_DEFAULT_MAX_VALUE = 25;
    private static final int DEFAULT_VALUE = 0;
    
    private static final String SEEKBAR_MIN_ATTRIBUTE = "minValue";
    private static final String SEEKBAR_MAX_ATTRIBUTE = "maxValue";
    private static final String COLOR_KEY = "color";
   
    private int mCurrentValue = DEFAULT_VALUE;
    
    private int mSeekBarMinValue = SEEKBAR_DEFAULT_MIN_VALUE;
    private int mSeekBarMaxValue = SEEKBAR_DEFAULT_MAX_VALUE;
    private int mValueOffset;
    
    private TextView mTextView;
    private SeekBar mSeekBar;
    private TextPaint mTextPaint;
    private Rect mTextBounds;
    private CustomImageView mImgView;
    
    private final static String SAMPLE_CHAR = "A";
    
    public TextSizePreference(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
   }
    
    public TextSizePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }
    
    private void init(AttributeSet attrs) {
        //Set Dialog settings
        setDialogLayoutResource(R.layout.value_slider_dialog);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
        
        //Get seekbar min and max values.
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String attr = attrs.getAttributeName(i);
            String val = attrs.getAttributeValue(i);
            
            // Names are compared ignoring case. A later duplicate attribute overrides an earlier
            // one, and a non-integer value makes parseInt throw while the preference is
            // constructed.
            if (attr.equalsIgnoreCase(SEEKBAR_MAX_ATTRIBUTE)) {
                mSeekBarMaxValue = Integer.parseInt(val);
            }
            if (attr.equalsIgnoreCase(SEEKBAR_MIN_ATTRIBUTE)) {
                mSeekBarMinValue = Integer.parseInt(val);
            }
        }
        
        //The max will be the real max - the minimum value, since the seekbar
        //always starts from 0. We keep track of the offset. It is used to translate
        //seekbar value to real value.
        mSeekBarMaxValue = mSeekBarMaxValue - mSeekBarMinValue;
        // For example, minValue 8 and maxValue 40 give a seekbar max of 32 and an offset of 8, so
        // progress 0 stands for the value 8.
        mValueOffset = mSeekBarMinValue;
        
        //Initialize the paint to draw the sample char.
        mTextPaint = new TextPaint();
        mTextPaint.setColor(Color.GREEN);
        // Allocated once and refilled by getTextBounds on every draw, so drawing creates no new
        // Rect.
        mTextBounds = new Rect();
    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Only OK writes the value to storage; cancel goes back to the stored size.
        if (positiveResult == true) {
            Logger.d(TAG, String.format("Persisting value[%d]", mCurrentValue));
            persistInt(mCurrentValue);
        } else {
            mCurrentValue = getPersistedInt(DEFAULT_VALUE);
        }
    }
    
    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        //Get the current value from the persistent storage, or use the default
        //if persistent storage does not contain the value.
        if (restorePersistedValue == true) {
            mCurrentValue = getPersistedInt(DEFAULT_VALUE);
            Logger.d(TAG, String.format("Restore value from persistence [%d]", mCurrentValue));
        } else {
            // defaultValue is the Integer from onGetDefaultValue. It is persisted at once so later
            // restores read it back.
            mCurrentValue = (Integer) defaultValue;
            persistInt(mCurrentValue);
            Logger.d(TAG, String.format("Restore value from default[%d]", mCurrentValue));
        }
    }
    
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Reads the android:defaultValue attribute as an int, or 0 if it can't be read.
        return a.getInteger(index, DEFAULT_VALUE);
    }
    
    @Override
    protected void onBindDialogView(View view) {
        Logger.d(TAG, "onBindDialogView");
        
        //Get seekbar text view and update the value
        mTextView = view.findViewById(R.id.value_slider_text);
        if (mTextView != null) {
            mTextView.setText(String.format("%d", mCurrentValue));
        }
        
        //Setup the seekbar.
        mSeekBar = view.findViewById(R.id.value_slider);
        if (mSeekBar != null) {
            mSeekBar.setMax(mSeekBarMaxValue);
            // Progress is the slider position, not the value. A value of 20 with offset 8 sets
            // progress 12.
            mSeekBar.setProgress(mCurrentValue - mValueOffset);
            mSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser) {
                    if (mTextView != null) {
                        //Update the current value (progress + offset) and 
                        //update the text and preview image
                        mCurrentValue = progress + mValueOffset;
                        mTextView.setText(String.format("%d", mCurrentValue));
                        mImgView.invalidate();
                    }
                }

                // no need to work these
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
        }
        
        //Get the img and set the delegate
        mImgView = view.findViewById(R.id.text_size_preference_img);
        // This object becomes the preview image's DrawDelegate, and invalidate asks for a redraw
        // with the current value.
        mImgView.setDrawDelegate(this);
        mImgView.invalidate();        
    }
    
    @Override
    public void draw(Canvas canvas) {
        //Get the current color.
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();    
        // Read on each draw so the preview follows the stored color setting, which falls back to
        // green when unset.
        int color = prefs.getInt(COLOR_KEY, Color.GREEN);
        mTextPaint.setColor(color);
        mTextPaint.setTextSize(mCurrentValue);
        
        //Get the sample char size
        mTextPaint.getTextBounds(SAMPLE_CHAR, 0, SAMPLE_CHAR.length(), mTextBounds);
        int textWidth = mTextBounds.width();
        int textHeight = mTextBounds.height();
        
        //Get the height and start drawing at 1/2 way point. Offset the start by
        //the text size
        int height = canvas.getHeight() / 2;
        // With a 200 by 100 canvas and bounds of 20 by 30, posX is 90 and posY is 65.
        int posX = canvas.getWidth() / 2 - textWidth / 2;
        // drawText takes y as the baseline, so dropping it by half the glyph height centers the
        // character vertically.
        int posY = height + textHeight / 2;
        canvas.drawText(SAMPLE_CHAR, posX, posY, mTextPaint);
    }
}
