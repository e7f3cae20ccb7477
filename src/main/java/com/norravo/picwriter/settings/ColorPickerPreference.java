/*
 * Lets the user pick a color for a preference and stores it as one int in shared preferences.
 * mCurrentValue is the working color every path shares: onSetInitialValue seeds it, the dialog's
 * preset buttons and red, green and blue sliders edit it, and onDialogClosed either persists it or
 * reloads the stored value. Each edit repaints both the preview inside the dialog and the small
 * swatch in the preference row, so the row shows the pending color while the dialog is open. The
 * slider and dialog-preview fields are only filled in onBindDialogView, so they must not be used
 * before the dialog view is bound.
 */
package com.norravo.picwriter.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.norravo.picwriter.R;
import com.norravo.picwriter.utils.Logger;

/**
 * A preference type that allows a user to choose a color
 */
public class ColorPickerPreference extends DialogPreference {
	private static final String TAG = "ColPickPref";
	
	/**
	 * These constants are opaque, so a quick color stored without any slider moving is opaque too.
	 */
	private static final int RED_COLOR = 0xFFFF0000; // In Hex
	private static final int GREEN_COLOR = 0xFF00FF00; // In Hex
	private static final int YELLOW_COLOR = 0xFFFFFF00;
	private static final int BLUE_COLOR = 0xFF0000FF; // In Hex
	private static final int CYAN_COLOR = 0xFF00FFFF;
	private static final int BLACK_COLOR = 0xFF000000;
	private static final int WHITE_COLOR = 0xFFFFFFFF;
	private static final int GREY_COLOR = 0xFF8C8C8C;
	private static final int PURPLE_COLOR = 0xFFCC33FF;
	private static final int ORANGE_COLOR = 0xFFFF6600;
	/**
	 * Fallback for getPersistedInt when nothing is stored yet, and for onGetDefaultValue when the
	 * attribute holds no value.
	 */
	private static final int DEFAULT_VALUE = GREEN_COLOR;
	
	/**
	 * Working color in ARGB form; while the dialog is open it can differ from the stored value,
	 * and it is persisted only when the dialog closes with OK.
	 */
	int mCurrentValue = DEFAULT_VALUE;

	// Special buttons for quick color selection
	Button mRedButton;
	Button mGreenButton;
	Button mYellowButton;
	Button mBlueButton;
	Button mCyanButton;
	Button mGreyButton;
	Button mBlackButton;
	Button mWhiteButton;
	Button mPurpleButton;
	Button mOrangeButton;

	/**
	 * Swatch in the preference row; null until onBindView runs, which is why setWidgetPreviewColor
	 * checks it before use.
	 */
	ImageView mColorPreviewWidget;
	/**
	 * Large preview inside the dialog; set in onBindDialogView and used there without a null
	 * check.
	 */
	ImageView mColorPreview;
	SeekBar mRedSeekBar;
	SeekBar mGreenSeekBar;
	SeekBar mBlueSeekBar;

	public ColorPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public ColorPickerPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	// Helper to configure the dialog. Called from one of the constructors.
	private void init(AttributeSet attrs) {
		// The layout must supply every id looked up in onBindDialogView, because those views are
		// used without null checks.
		setDialogLayoutResource(R.layout.color_picker_dialog);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);

		// No icon at the left of the preference title
		setDialogIcon(null);
	}

	/**
	 * Called when the positive or negative button on the dialog is clicked
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Only OK persists; cancel goes back to the stored value, in the row preview too.
		if (positiveResult) {
			Logger.d(TAG, String.format("Persisting value[%d]", mCurrentValue));
			persistInt(mCurrentValue);
		} else {
			// Reloading from storage throws away all button and slider edits; with nothing stored
			// it falls back to green. The row swatch must be repainted because the edits already
			// changed it live.
			mCurrentValue = getPersistedInt(DEFAULT_VALUE);
			setWidgetPreviewColor(mCurrentValue);
		}
	}
	
	// Set initial values from persistence. One of the values is defaultValue
	@Override
	protected void onSetInitialValue(boolean restorePersistedValue,
			Object defaultValue) {
		if (restorePersistedValue) {
			// Uses the stored color, or green if nothing has been stored under this key.
			mCurrentValue = this.getPersistedInt(DEFAULT_VALUE);
			Logger.d(TAG, String.format(
					"Restore value from persistence [%d]", mCurrentValue));
		} else {
			// Restore from default value (from resource)
			mCurrentValue = (Integer) defaultValue;
			// Writing the default at once means later getPersistedInt calls, such as the one on
			// cancel, read this value instead of green.
			persistInt(mCurrentValue);
			Logger.d(TAG, String.format(
					"Restore value from default[%d]", mCurrentValue));
		}
	}
	
	// Get default value (from resources)
	@Override
	protected Object onGetDefaultValue(TypedArray typedArray, int index) {
		// Turns the XML default into an int; a missing value at that index gives green.
		return typedArray.getInteger(index, DEFAULT_VALUE);
	}
	
	// Last step in setting up preference display. This is called by Preference
	// Framework
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		mColorPreviewWidget = view.findViewById(R.id.color_picker_preview_widget);
		// Paints the working value, so a rebind while the dialog is open still shows the pending
		// color.
		setWidgetPreviewColor(mCurrentValue);
	}
	
	@Override
	protected void onBindDialogView(View view) {
		Logger.d(TAG, "onBindDialogView");
		mColorPreview = view.findViewById(R.id.color_picker_preview);
		mRedSeekBar = view.findViewById(R.id.red_value_slider_bar);
		mGreenSeekBar = view.findViewById(R.id.green_value_slider_bar);
		mBlueSeekBar = view.findViewById(R.id.blue_value_slider_bar);
		mBlueButton = view.findViewById(R.id.color_picker_blue);
		mBlackButton = view.findViewById(R.id.color_picker_black);
		mGreenButton = view.findViewById(R.id.color_picker_green);
		mGreyButton = view.findViewById(R.id.color_picker_grey);
		mCyanButton = view.findViewById(R.id.color_picker_cyan);
		mOrangeButton = view.findViewById(R.id.color_picker_orange);
		mPurpleButton = view.findViewById(R.id.color_picker_purple);
		mRedButton = view.findViewById(R.id.color_picker_red);
		mWhiteButton = view.findViewById(R.id.color_picker_white);
		mYellowButton = view.findViewById(R.id.color_picker_yellow);
		
		// Both run before any listener is attached to these freshly found sliders, so positioning
		// them here does not write back into mCurrentValue.
		setPreviewColor(mCurrentValue);
		setSliderToColor(mCurrentValue);
		// Every preset button uses the same order: set the color, move the sliders, then repaint
		// both previews. Moving the sliders fires their listeners, which rebuild the same opaque
		// color from mCurrentValue, so the preset survives; e.g. blue sets red progress to 0, and
		// rgb(0, 0, 255) is again 0xFF0000FF.
		mBlueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCurrentValue = BLUE_COLOR;
				setSliderToColor(mCurrentValue);
				setPreviewColor(mCurrentValue);
				setWidgetPreviewColor(mCurrentValue);
			}
		});
		
		mYellowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCurrentValue = YELLOW_COLOR;
				setSliderToColor(mCurrentValue);
				setPreviewColor(mCurrentValue);
				setWidgetPreviewColor(mCurrentValue);
			}
		});
		mBlackButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mCurrentValue = BLACK_COLOR;
				setSliderToColor(mCurrentValue);
				setPreviewColor(mCurrentValue);
				setWidgetPreviewColor(mCurrentValue);
			}
		});	
		mCyanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCurrentValue = CYAN_COLOR;
				setSliderToColor(mCurrentValue);
				setPreviewColor(mCurrentValue);
				setWidgetPreviewColor(mCurrentValue);
			}
		});		
		mGreenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCurrentValue = GREEN_COLOR;
				setSliderToColor(mCurrentValue);
				setPreviewColor(mCurrentValue);
				setWidgetPreviewColor(mCurrentValue);
			}
		});	
		mGreyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCurrentValue = GREY_COLOR;
				setSliderToColor(mCurrentValue);
				setPreviewColor(mCurrentValue);
				setWidgetPreviewColor(mCurrentValue);
			}
		});		
		mOrangeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCurrentValue = ORANGE_COLOR;
				setSliderToColor(mCurrentValue);
				setPreviewColor(mCurrentValue);
				setWidgetPreviewColor(mCurrentValue);
			}
		});	
		mPurpleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCurrentValue = PURPLE_COLOR;
				setSliderToColor(mCurrentValue);
				setPreviewColor(mCurrentValue);
				setWidgetPreviewColor(mCurrentValue);
			}
		});	
		mRedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCurrentValue = RED_COLOR;
				setSliderToColor(mCurrentValue);
				setPreviewColor(mCurrentValue);
				setWidgetPreviewColor(mCurrentValue);
			}
		});
		
		mWhiteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCurrentValue = WHITE_COLOR;
				setSliderToColor(mCurrentValue);
				setPreviewColor(mCurrentValue);
				setWidgetPreviewColor(mCurrentValue);
			}
		});		
		
		// Only red comes from this slider; green and blue are read back from mCurrentValue, so the
		// other channels are kept. fromUser is ignored, so programmatic moves update the color
		// too.
		mRedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				int red = progress;
				int green = Color.green(mCurrentValue);
				int blue = Color.blue(mCurrentValue);
				// Color.rgb always sets alpha to 255, e.g. red progress 128 over 0xFF00FF00 gives
				// 0xFF80FF00.
				mCurrentValue = Color.rgb(red, green, blue);
				setPreviewColor(mCurrentValue);
				setWidgetPreviewColor(mCurrentValue);
			}
		});
		
		// Same as the red listener, but green is taken from the slider.
		mGreenSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				int red = Color.red(mCurrentValue);
				int green = progress;
				int blue = Color.blue(mCurrentValue);
				mCurrentValue = Color.rgb(red, green, blue);
				setPreviewColor(mCurrentValue);
				setWidgetPreviewColor(mCurrentValue);
			}
		});
		
		
		// Same as the red listener, but blue is taken from the slider.
		mBlueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				int red = Color.red(mCurrentValue);
				int green = Color.green(mCurrentValue);
				int blue = progress;
				mCurrentValue = Color.rgb(red, green, blue);
				setPreviewColor(mCurrentValue);
				setWidgetPreviewColor(mCurrentValue);
			}
		});
	}
	
	/**
	 * Splits the color into its red, green and blue channels; alpha has no slider and is left out.
	 * Once the listeners exist, each setProgress can fire that slider's listener.
	 */
	private void setSliderToColor(int color) {
		mRedSeekBar.setProgress(Color.red(color));
		mGreenSeekBar.setProgress(Color.green(color));
		mBlueSeekBar.setProgress(Color.blue(color));
	}

	/**
	 * Rebuilds the color without its alpha so the dialog preview is always opaque, e.g. 0x8000FF00
	 * shows as 0xFF00FF00.
	 */
	private void setPreviewColor(int color) {
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		mColorPreview.setBackgroundColor(Color.rgb(red, green, blue));
	}
	
	/**
	 * Same opaque repaint as setPreviewColor, skipped while the preference row has not been bound.
	 */
	private void setWidgetPreviewColor(int color) {
		if (mColorPreviewWidget != null) {
			int red = Color.red(color);
			int green = Color.green(color);
			int blue = Color.blue(color);
			mColorPreviewWidget.setBackgroundColor(Color.rgb(red, green, blue));
		}
		
	}
}
