/*
 * Contract for code that draws onto a Canvas it is given.
 */
package com.norravo.picwriter.settings;

import android.graphics.Canvas;

public interface DrawDelegate {
	void draw(Canvas c);
}
