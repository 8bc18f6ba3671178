package ru.garvetor.mysender.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * ImageSpan drawn centred on the middle of the text line instead of sitting on the baseline.
 */
public class ImageSpanCenterVertical extends ImageSpan {

	public ImageSpanCenterVertical(Context context, Bitmap bitmap, int verticalAlignment) {
		super(context, bitmap, verticalAlignment);
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
		Drawable drawable = getDrawable();
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		// The middle of the text is halfway between ascent and descent, both relative to the baseline y.
		int transY = y + (fm.ascent + fm.descent) / 2 - drawable.getBounds().height() / 2;
		// save and restore keep the translation from affecting later drawing on the canvas.
		canvas.save();
		canvas.translate(x, transY);
		drawable.draw(canvas);
		canvas.restore();
	}
}
