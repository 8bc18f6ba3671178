package ru.garvetor.mysender.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.EnumMap;

import ru.garvetor.mysender.enums.Font;

/**
 * TextView in one of the Roboto fonts from the assets; regular until setFont is called.
 */
public class RobotoTextView extends TextView {

	/**
	 * One Typeface per font for the whole process; the map is not synchronized, so fonts are set
	 * only from the UI thread.
	 */
	private static final EnumMap<Font, Typeface> sTypefaces = new EnumMap<Font, Typeface>(Font.class);

	public RobotoTextView(Context context) {
		super(context);
		// Overrides any typeface set in the layout.
		setFont(Font.regular);
	}

	public RobotoTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFont(Font.regular);
	}

	public RobotoTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFont(Font.regular);
	}

	public void setFont(Font font) {
		Typeface typeface = sTypefaces.get(font);
		if (typeface == null) {
			// Loaded from the assets only on the first use of each font.
			typeface = Typeface.createFromAsset(getContext().getAssets(), font.getFontName());
			sTypefaces.put(font, typeface);
		}
		setTypeface(typeface);
	}
}
