package com.norravo.picwriter.settings;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that hands its canvas to a DrawDelegate on every draw.
 */
public class CustomImageView extends ImageView {
	private DrawDelegate mDrawDelegate;

	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDrawDelegate(DrawDelegate drawDelegate) {
		mDrawDelegate = drawDelegate;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mDrawDelegate != null) {
			mDrawDelegate.draw(canvas);
		}
	}
}
