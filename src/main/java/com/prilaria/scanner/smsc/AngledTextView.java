/*
 * Text view that draws its text turned 90 degrees counter-clockwise.
 */
package com.prilaria.scanner.smsc;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class AngledTextView extends TextView {

	public AngledTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		// Rotation pivots on the view's centre, and restore undoes it for later drawing.
		canvas.rotate(-90, this.getWidth() / 2, this.getHeight() / 2);
		super.onDraw(canvas);
		canvas.restore();
	}
}
