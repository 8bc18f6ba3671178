/*
 * Holds the app's shared constants and a few stateless helpers. The constants are intent actions
 * and extra keys, server method names, date formats, limits and request codes. The helpers convert
 * dp to pixels, pick the right Russian plural form for a day count and check whether this app is
 * the default SMS handler. The debug method has an empty body, so callers' log calls print nothing
 * in this build. Their string arguments are still built.
 */
package ru.garvetor.mysender.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Telephony;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.garvetor.mysender.R;

/**
 * Содержит константные данные для работы с приложением
 */

public class ConstsManager {

	public final static String INITIAL_URL_API = "https://api.example-service.example/";
	public final static boolean DEVELOPER_MODE = false;
	public final static String MIME_TYPE = "vnd.android.cursor.item/vnd.mysender.profile";
	public final static String APP_TAG = "sender";

	//действия интента из уведомления контакту
	public final static String ACTION_ADD_CONTACT = "action_add_contact";
	public final static String ACTION_EDIT_CONTACT = "action_edit_contact";
	public final static String ACTION_DELETE_CONTACT = "action_delete_contact";
	public final static String ACTION_SYNC_CONTACT = "action_sync_contact";
	public final static String ACTION_CHOOSE_CONTACT = "action_choose_contact";

	//действие интента, оповещающее о том, что пользователь зарегистрирован
	public final static String ACTION_REGISTERED_IM = "ACTION_REGISTERED_IM";
	//действие интента оповещающее, что произведена отмена регистрации
	public final static String ACTION_UNREGITERED_IM_FINISHED = "ACTION_UNREGITERED_IM_FINISHED";

	public final static String MESSAGE_ID = "message_id";

	/**
	 * Обозначает, что сообщение было выслано в результате действия обработки приема письма.
	 * Во время доставки сообщение помечается доставленным.
	 */
	public final static String FROM_NOTIFICATION = "from_notification";

	/**
	 * Код запуска первичного окна
	 */
	public final static String LAUNCH_FROM = "LAUNCH_FROM";
	public final static String FROM_MESSAGE_LIST = "FROM_MESSAGE_LIST";
	public static final String FROM_MAIN = "FROM_MAIN";
	public static final String FROM_CONTACT_VIEW = "FROM_CONTACT_VIEW";

	//тип переданного контакта для облачного (mysender)
	public static final String CONTACT_TYPE = "CONTACT_TYPE";

	//тип переданного контакта для чата
	public static final String IM_TYPE = "IM_TYPE";

	//ошибки аутентификации
	public static final String IM_AUTH_ERROR = "im_auth_error";

	//параметры передавнамые в интентах для действий сохранения или редактирования контакта
	public static final String IS_ME = "IS_ME";
	public static final String USERPHONENUMBER = "USERPHONENUMBER";
	public static final String LOGIN = "LOGIN";
	public static final String PASSWORD = "PASSWORD";

	//параметры результата
	public static final String ACTION_RESULT = "ACTION_RESULT";
	public static final String ACTION_RESULT_TITLE = "ACTION_RESULT_TITLE";

	public static final String DEBUG_TAG = "MYSENDER";
	/**
	 * Fifteen minutes in milliseconds: 15 * 60 * 1000 = 900000.
	 */
	public final static long TO_TRYING = 15 * 60 * 1000L;

	/**
	 * Действие на то, чтобы сообщение было успешно доставлено
	 * Служит для расчета статуса сообщения
	 */
	public final static String DELIVER_ACTION = "ru.garvetor.mysender.SMS_DELIVERED";
	public final static String SENT_ACTION = "ru.garvetor.mysender.SMS_SENT";

	public final static String BUGSENCE_TEST_API_KEY = "YOUR_BUGSENSE_TEST_API_KEY";
	public final static String BUGSENCE_API_KEY = "YOUR_BUGSENSE_API_KEY";


	public final static int CONTACT_COUTN = 100;
	public final static int INSERT_CONTACT_COUTN = 50;

	/**
	 * The private constructor keeps this class from being instantiated, since every member is
	 * static.
	 */
	private ConstsManager() {
	}

	/**
	 * This is a String.format template, and the user's value replaces %s to form a per-user folder
	 * path.
	 */
	public final static String USERFILES = "userfiles/%s/";
	public final static String CONTACT_LIST = "contact.list";
	public final static String IMAGE = "image";
	public final static String MESSAGE = "message";
	public final static String ADDRESSES = "addresses";
	public final static String GROUP_ID = "group_id";
	public final static String USER_ID = "user_id";
	public final static String CONTACT_ID = "contact_id";
	public final static String POSITION = "position";
	public final static String STATUS_LIST = "status.list";
	public final static String STATUS_RECEIVED = "status.received";
	public final static String USERINFO_SET = "userinfo.set";
	public static final String USERINFO_GET = "userinfo.get";
	public static final String PHONENUMBER = "phonenumber";
	public static final String PHOTO_ADD = "photo.add";
	public static final String PHOTO_COMMENT_LIST = "photo.comment.list";
	public static final String PHOTO_COMMENT_ADD = "photo.comment.add";
	public static final String PHOTO_DEL = "photo.del";
	public static final String USERINFO_DEL = "userinfo.del";
	public static final String PHOTO_LIKE_ADD = "photo.like.add";
	public static final String PHOTO_LIKE_DEL = "photo.like.del";
	public static final String PHOTO_LIST = "photo.list";
	public static final String PHOTO_ADDLINK = "photo.addlink";
	public static final String PHOTO_SET_ALLOWED = "photo.set.allowed";
	public static final String PHOTO_GROUP_LIST = "photo.group.list";
	public static final String PHOTO_GROUP_DEL = "photo.group.del";
	public static final String PHOTO_GROUP_ADD = "photo.group.add";
	public static final String PHOTO_GROUP_SET = "photo.group.set";
	public static final String PHOTO_MOVE = "photo.move";
	public static final String PHOTO_SET = "photo.set";
	/**
	 * This is a format template that takes two integers. For example, 100 and 200 give
	 * "resize/100/200/".
	 */
	public static final String RESIZE = "resize/%d/%d/";
	public static final String PAY_PAYTYPELIST = "pay.paytypelist";
	public static final String PAY_PRODUCTLIST = "pay.productlist";
	/**
	 * Параметры для форматирования даты
	 */
	public static final SimpleDateFormat INPUT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ") {
		// The server's six fraction digits are microseconds: only the first three, the milliseconds, are
		// read. Dates this format writes have just those three.
		@Override
		public Date parse(String text, ParsePosition pos) {
			// The pattern needs six digits after the dot, so ".123456+0300" becomes ".123+0300". A
			// value that already has three digits has no match and is parsed unchanged.
			return super.parse(text.replaceFirst("(\\.\\d{3})\\d{3}", "$1"), pos);
		}
	};
	/**
	 * This gives a 24-hour time, so a time 14:05 formats as "14:05".
	 */
	public static final SimpleDateFormat DAY_DATE_FORMAT = new SimpleDateFormat("HH:mm");
	/**
	 * MMMM gives the full month name and MMM below gives the short form. Both use the default
	 * locale.
	 */
	public static final SimpleDateFormat MONTH_DATE_FORMAT = new SimpleDateFormat("dd MMMM");
	public static final SimpleDateFormat MONTH_DATE_FORMAT_SMALL = new SimpleDateFormat("dd MMM");
	public static final int MAX_RECIPIENTS_COUNT = 30;
	public static final int MAX_NUMBER_OF_ATTEMPTS_TO_SEND = 3;
	public static final String JPEG_FILE_PREFIX = "IMG_";
	public static final String JPEG_FILE_SUFFIX = ".jpg";

	public static final String MESSAGE_URI = "MESSAGE_URI";

	/**
	 * These four request codes are distinct values so that results from each source can be told
	 * apart.
	 */
	public static final int CROP_FROM_CAMERA = 3;
	public static final int CROP_FROM_PICK = 4;
	public static final int IMAGE_PICK = 1;
	public static final int IMAGE_CAPTURE = 2;
	public static final String ERROR_TEXT = "error_text";
	public static final String FEEDBACK = "feedback";

	/**
	 * This uses scaledDensity, so the user's font scale is included. With a scale of 2.0, 10 dp
	 * gives 20 px after rounding.
	 */
	public static int convertDP2PX(final Context context, final int dp) {
		final float scale = context.getResources().getDisplayMetrics().scaledDensity;
		return Math.round(dp * scale);
	}

	/**
	 * Отладочный вывод, в этой сборке ничего не выводит
	 *
	 * @param message - сообщение для отладки
	 */
	public static void debug(String tag, String message) {
	}

	/**
	 * This picks a day word by the last digit unless the last two digits are 11 to 14. For
	 * example, 21 gives day1, 23 gives day2, 25 gives days, and 112 gives days.
	 */
	public static String getDayWordEnd(Context context, int count) {
		int tail = count % 10;
		// For a negative count the remainders are negative, so the result falls through to days.
		int tailHundred = count % 100;
		// 11..14 всегда во множественном числе
		if (tailHundred > 10 && tailHundred < 15)
			return context.getString(R.string.days);
		if (tail == 1)
			return context.getString(R.string.day1);
		else if (tail > 1 && tail < 5)
			return context.getString(R.string.day2);
		else
			return context.getString(R.string.days);
	}

	/**
	 * This returns false only on KitKat or later, when another package is the default SMS app.
	 */
	public static boolean isDefaultSmsApp(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			String myPackageName = context.getPackageName();
			String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context);
			if (defaultSmsPackageName != null && !defaultSmsPackageName.equals(myPackageName)) {
				return false;
			}
		}
		// Below KitKat, or when no default SMS package is reported, this app counts as the
		// default.
		return true;
	}
}
