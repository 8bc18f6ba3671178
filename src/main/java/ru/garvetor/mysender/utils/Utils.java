/*
 * Static helpers shared by screens: digit filtering, clipboard copy that picks the API by platform
 * level, drawable-to-bitmap conversion, theme attribute lookup, reading a contact's photo bytes,
 * and placing phone calls. phoneListDialog ties two of them together: it lists a contact's
 * numbers, logs a tracking event on a pick and then passes the number to call. Every helper works
 * on the given Context or Activity and keeps no state of its own.
 */
package ru.garvetor.mysender.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.ClipboardManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import ru.garvetor.mysender.EasyTracker;
import ru.garvetor.mysender.MapBuilder;
import ru.garvetor.mysender.R;
import ru.garvetor.mysender.beans.ContactAccessoriesBean;

public class Utils {
	/**
	 * Keeps characters matching the regex \d, so "+7 (912) 345" gives "7912345"; null and
	 * non-digit input both give "".
	 */
	public static String getAlldigits(String string) {
		if (string == null) {
			return "";
		}
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < string.length(); i++) {
			if (String.valueOf(string.charAt(i)).matches("\\d")) {
				b.append(String.valueOf(string.charAt(i)));
			}
		}
		return b.toString();
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static void copyToClipboard(String text, Context context) {
		// Before API 11 only the text-based android.text.ClipboardManager exists; newer levels
		// take a ClipData with a label.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clipData = ClipData.newPlainText("Copied Text", text);
			clipboard.setPrimaryClip(clipData);
		}
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable) {
			// Hands back the drawable's own bitmap without drawing anything.
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			// Other drawables are drawn onto a new ARGB_8888 bitmap at their intrinsic size, so
			// both intrinsic dimensions must be positive for createBitmap to succeed.
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}

	public static int getThemeColor(Context context) {
		int attr[] = { R.attr.theme_color };
		TypedArray ta = context.getTheme().obtainStyledAttributes(attr);
		try {
			// Falls back to theme_main_color when the current theme does not define theme_color;
			// finally recycles the TypedArray after the value is read.
			return ta.getColor(0, context.getResources().getColor(R.color.theme_main_color));
		} finally {
			ta.recycle();
		}

	}
	
	public static int getThemeResourse(Context context,int attr) {
		TypedArray ta = context.getTheme().obtainStyledAttributes(new int[]{attr});
		try {
			// Returns 0 when the theme does not set the attribute.
			return ta.getResourceId(0, 0);
		} finally {
			ta.recycle();
		}

	}

	public static byte[] loadAvatarData(long contactId, Context context) {
		Uri contactUri = ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI, contactId);
		// Gives null when the contact has no photo, which makes this method return null.
		InputStream input = ContactsContract.Contacts
				.openContactPhotoInputStream(context.getContentResolver(),
						contactUri);
		byte buffer[] = null;
		if (input != null) {
			try {
				// Sizes the buffer by available() and fills it with one read call.
				buffer = new byte[input.available()];
				input.read(buffer, 0, buffer.length);
				return buffer;
			} catch (IOException e) {

			} finally{
				if (input!=null){
					try {
						input.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return buffer;
	}

	public static void call(Context context, String num) {
		Intent callIntent = new Intent(Intent.ACTION_CALL);
		// ACTION_CALL dials at once without a confirmation screen, which needs the CALL_PHONE
		// permission.
		callIntent.setData(Uri.parse("tel:" + num));
		context.startActivity(callIntent);
	}

	public static void phoneListDialog(final Activity activity,
			ArrayList<ContactAccessoriesBean> phones) {
		final CharSequence[] items = new CharSequence[phones.size()];
		for (int i = 0; i < phones.size(); i++) {
			// Items keep list order, so the clicked index maps straight back to the number shown.
			items[i] = phones.get(i).getNum();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.choose_number);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				EasyTracker.getInstance(activity).send(MapBuilder
					      .createEvent("Actions",     // Event category
					                   "Voice call",  // Event action
					                   null,   // Event label
					                   null)            // Event value
					      .build());
				// The tracking event is sent before the call starts.
				Utils.call(activity, (String) items[item]);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * True from API 11 (Honeycomb) onward.
	 */
	public static boolean hasHoneycomb() {
	    return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}
