/*
 * Holds one photo's metadata and moves it between three places: server JSON (parse), the local
 * SQLite IMAGES table (the cursor constructor, insert, update and the static queries), and server
 * requests. Like, delete and visibility requests are sent as JSON through RequestThread together
 * with an AbsInitRunnable. The nested DeleteImage, SetAllowed and MoveImages runnables read its
 * mResponseBean, apply each per-photo status to the local table, then notify ImageLoadObserver or
 * ImageUpdateObserver. Most local queries are limited to one phone number, either passed in or
 * read from PreferencesStorage. ImageBitmapAjaxCallback stamps the current session after a
 * download, and ALLOWED maps visibility codes to titles and themed icons.
 */
package ru.garvetor.mysender.beans;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import java.util.ArrayList;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.garvetor.mysender.DataManagement.DataBaseHandler;
import ru.garvetor.mysender.R;
import ru.garvetor.mysender.enums.Errors;
import ru.garvetor.mysender.enums.ResponseStatus;
import ru.garvetor.mysender.observers.ImageLoadObserver;
import ru.garvetor.mysender.threads.AbsInitRunnable;
import ru.garvetor.mysender.threads.RequestThread;
import ru.garvetor.mysender.utils.PreferencesStorage;

public class ImageBean extends AbsImageBean implements ParsingBean {

	private long commentCount;

	private long likeCount;

	private boolean isLiked;

	private String created;

	private String userphonenumber;

	private boolean isCached;

	private String contentType;

	private String size;

	private long groupID;

	/**
	 * Visibility code matched against ALLOWED codes (0 or 2); parse defaults it to 0 when the key
	 * is absent.
	 */
	private int allowed;

	public ImageBean() {
		super();
	}

	/**
	 * Expects a cursor already positioned on an IMAGES row that has every column read below; it
	 * does not move the cursor itself.
	 */
	public ImageBean(Cursor cursor) {
		super();
		setId(cursor.getLong(cursor.getColumnIndex("_id")));
		setLikeCount(cursor.getLong(cursor.getColumnIndex("LIKE_COUNT")));
		setCommentCount(cursor.getLong(cursor.getColumnIndex("COMMENT_COUNT")));
		setGroupID(cursor.getLong(cursor.getColumnIndex("GROUP_ID")));
		setName(cursor.getString(cursor.getColumnIndex("NAME")));
		setPhoto(cursor.getString(cursor.getColumnIndex("PHOTO")));
		setSize(cursor.getString(cursor.getColumnIndex("SIZE")));
		setCreated(cursor.getString(cursor.getColumnIndex("CREATED")));
		setContentType(cursor.getString(cursor.getColumnIndex("CONTENT_TYPE")));
		setResize(cursor.getString(cursor.getColumnIndex("RESIZE")));
		setCrop(cursor.getString(cursor.getColumnIndex("CROP")));
		setUserphonenumber(cursor.getString(cursor.getColumnIndex("USER_PHONENUMBER")));
		// Flags are stored as the text "true"/"false" (insert writes String.valueOf), so
		// Boolean.valueOf parses them back; any other text, or null, yields false.
		setCached(Boolean.valueOf(cursor.getString(cursor.getColumnIndex("IS_CACHED"))));
		setLiked(Boolean.valueOf(cursor.getString(cursor.getColumnIndex("IS_LIKED"))));
		setAllowed(cursor.getInt(cursor.getColumnIndex("ALLOWED")));
		setLastSession(cursor.getString(cursor.getColumnIndex("LAST_SESSION")));
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * Keys read with getX are required and throw JSONException when missing; optX keys fall back
	 * to "" or 0 instead.
	 */
	@Override
	public void parse(JSONObject object) throws JSONException {
		setId(object.getLong("id"));
		setName(object.getString("name"));
		setPhoto(object.getString("photo"));
		setCreated(object.optString("created"));
		setSize(object.getString("size"));
		setContentType(object.getString("content_type"));
		setResize(object.getString("photo_resize"));
		setCrop(object.getString("photo_crop"));
		setLikeCount(object.optLong("likecount"));
		setCommentCount(object.optLong("commentcount"));
		setGroupID(object.optLong("group"));
		setUserphonenumber(object.optString("userphonenumber"));
		setAllowed(object.optInt("allowed"));
		// Liked is set by the presence of the key alone, so {"is_liked": 0} still gives true.
		setLiked(object.has("is_liked"));
	}

	/**
	 * Width and height both come from dpi, e.g. 96 becomes getImageURL("96", "96", context).
	 */
	public String getImageURLForGrid(int dpi, Context context) {
		return getImageURL(String.valueOf(dpi), String.valueOf(dpi), context);
	}

	/**
	 * Passes "-" instead of a number as the second size argument, so only the first size comes
	 * from dpi.
	 */
	public String getImageURLForView(int dpi, Context context) {
		return getImageURL(String.valueOf(dpi), "-", context);
	}

	public long getGroupID() {
		return groupID;
	}

	public void setGroupID(long groupID) {
		this.groupID = groupID;
	}

	public boolean isLiked() {
		return isLiked;
	}

	public void setLiked(boolean isLiked) {
		this.isLiked = isLiked;
	}

	public long getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(long likeCount) {
		this.likeCount = likeCount;
	}

	public long getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(long commentCount) {
		this.commentCount = commentCount;
	}

	public String getUserphonenumber() {
		return userphonenumber;
	}

	public void setUserphonenumber(String userphonenumber) {
		this.userphonenumber = userphonenumber;
	}

	/**
	 * CONFLICT_REPLACE overwrites a conflicting row rather than failing; insertWithOnConflict
	 * returns -1 only when the write itself fails, which triggers the update below.
	 */
	public static void insert(Context context, ImageBean bean) {
		ContentValues cv = new ContentValues();
		cv.put("_id", bean.getId());
		cv.put("COMMENT_COUNT", bean.getCommentCount());
		cv.put("CONTENT_TYPE", bean.getContentType());
		cv.put("CREATED", bean.getCreated());
		cv.put("CROP", bean.getCrop());
		cv.put("GROUP_ID", bean.getGroupID());
		cv.put("IS_LIKED", String.valueOf(bean.isLiked()));
		cv.put("LIKE_COUNT", bean.getLikeCount());
		cv.put("NAME", bean.getName());
		cv.put("PHOTO", bean.getPhoto());
		cv.put("RESIZE", bean.getResize());
		cv.put("SIZE", bean.getSize());
		cv.put("USER_PHONENUMBER", bean.getUserphonenumber());
		cv.put("ALLOWED", bean.getAllowed());
		cv.put("LAST_SESSION", bean.getLastSession());
		// fall back to updating the existing row if the insert fails
		if (DataBaseHandler.getInstance(context).getDatabase().insertWithOnConflict("IMAGES", null, cv, SQLiteDatabase.CONFLICT_REPLACE) == -1)
			update(context, bean);
	}

	/**
	 * Matches against the phone number stored in preferences, not a caller-supplied one, and
	 * closes the cursor on both branches.
	 */
	public static boolean isImageNameExist(Context context, String imageName) {
		boolean result = false;
		String where = "USER_PHONENUMBER=? and NAME=? ";
		Cursor cursor = DataBaseHandler.getInstance(context).getDatabase().query("IMAGES", null, where, new String[] {
				String.valueOf(PreferencesStorage.getInstance(context).getPhoneNumber()), String.valueOf(imageName) }, null, null, "_id asc");
		if (cursor.moveToFirst()) {
			result = true;
			cursor.close();
		} else
			cursor.close();
		return result;
	}

	/**
	 * Rewrites only the counters, group, like flag, name, creation time, owner and visibility;
	 * photo paths, size, content type and last session stay as stored. The match is on _id alone,
	 * with no phone-number filter.
	 */
	public static void update(Context context, ImageBean bean) {
		ContentValues cv = new ContentValues();
		cv.put("COMMENT_COUNT", bean.getCommentCount());
		cv.put("GROUP_ID", bean.getGroupID());
		cv.put("IS_LIKED", String.valueOf(bean.isLiked()));
		cv.put("LIKE_COUNT", bean.getLikeCount());
		cv.put("NAME", bean.getName());
		cv.put("CREATED", bean.getCreated());
		cv.put("USER_PHONENUMBER", bean.getUserphonenumber());
		cv.put("ALLOWED", bean.getAllowed());
		DataBaseHandler.getInstance(context).getDatabase()
				.update("IMAGES", cv, "_id='" + bean.getId() + "'", null);
	}

	/**
	 * isLiked is the current state: true sends photo.like.del and false sends photo.like.add, so
	 * passing the current state toggles it. initJson receives the server response.
	 */
	public static void like(Context context, Handler handler, ImageBean imageBean, AbsInitRunnable initJson, boolean isLiked) {
		PreferencesStorage settings = PreferencesStorage.getInstance(context);
		JSONObject json = new JSONObject();
		try {
			if (isLiked)
				json.put("action", "photo.like.del");
			else
				json.put("action", "photo.like.add");
			json.put("phonenumber", settings.getPhoneNumber());
			json.put("auth", settings.getAuth());
			json.put("userphonenumber", imageBean.getUserphonenumber());
			json.put("id", imageBean.getId());
			RequestThread load = new RequestThread(json.toString(), handler, context, initJson);
			load.start();
		} catch (Exception e) {
			Toast.makeText(context, "Ошибка при отправке", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Rows come back in ascending _id order; the list is empty rather than null when none match.
	 */
	public static ArrayList<ImageBean> getImageList(Context context, String userphonenumber) {
		ArrayList<ImageBean> list = new ArrayList<ImageBean>();
		Cursor cursor = DataBaseHandler
				.getInstance(context)
				.getDatabase()
				.query("IMAGES", null, "USER_PHONENUMBER=?",
						new String[] { String.valueOf(userphonenumber) }, null, null, "_id asc");
		if (cursor.moveToFirst()) do {
			list.add(new ImageBean(cursor));
		} while (cursor.moveToNext());
		cursor.close();
		return list;
	}

	/**
	 * Returns null when no row has that id under that phone number.
	 */
	public static ImageBean getImageBeanByID(Context context, long id, String userphonenumber) {
		ImageBean result = null;
		Cursor cursor = DataBaseHandler
				.getInstance(context)
				.getDatabase()
				.query("IMAGES",
						null,
						"USER_PHONENUMBER=? and "
								+ "_id=" + id, new String[] { String.valueOf(userphonenumber) }, null, null, "_id asc");
		if (cursor.moveToFirst()) result = new ImageBean(cursor);
		cursor.close();
		return result;
	}

	/**
	 * With ids {5, 7} the clause is "(USER_PHONENUMBER=?) and (_id='5' or _id='7' )", so every id
	 * is limited to the phone number.
	 */
	public static ArrayList<ImageBean> getImageList(Context context, String userphonenumber, long[] id) {
		// Unlike the other overloads, results are sorted by descending _id.
		ArrayList<ImageBean> list = new ArrayList<ImageBean>();
		StringBuilder where = new StringBuilder();
		where.append("(");
		where.append("USER_PHONENUMBER");
		where.append("=?");
		where.append(") and (");
		// With an empty array, cutting five characters leaves "(USER_PHONENUMBER=?) ", so every
		// image of that number is returned.
		for (int i = 0; i < id.length; i++) {
			where.append("_id");
			where.append("='");
			where.append(id[i]);
			where.append("' or ");
		}
		// strip the trailing "or " and close the ids (or strip "and (" when no ids were given)
		Cursor cursor = DataBaseHandler.getInstance(context).getDatabase()
				.query("IMAGES", null, id.length > 0 ? where.substring(0, where.length() - 3) + ")" : where.substring(0, where.length() - 5),
						new String[] { String.valueOf(userphonenumber) }, null, null, "_id desc");
		if (cursor.moveToFirst()) do {
			list.add(new ImageBean(cursor));
		} while (cursor.moveToNext());
		cursor.close();
		return list;
	}

	/**
	 * Sorted by descending _id; an unknown group yields an empty list.
	 */
	public static ArrayList<ImageBean> getImageListByGroupID(Context context, long groupID, String userphonenumber) {
		ArrayList<ImageBean> list = new ArrayList<ImageBean>();
		Cursor cursor = DataBaseHandler
				.getInstance(context)
				.getDatabase()
				.query("IMAGES", null,
						"GROUP_ID=" + groupID + " and "
								+ "USER_PHONENUMBER=?", new String[] { String.valueOf(userphonenumber) }, null, null,
						"_id desc");
		if (cursor.moveToFirst()) do {
			list.add(new ImageBean(cursor));
		} while (cursor.moveToNext());
		cursor.close();
		return list;
	}

	public boolean isCached() {
		return isCached;
	}

	/**
	 * Limited to the stored phone number, so a row with the same id under another number is kept.
	 */
	public static void delete(Context context, long id) {
		DataBaseHandler
				.getInstance(context)
				.getDatabase()
				.delete("IMAGES",
						"_id='" + id + "' and USER_PHONENUMBER=?",
						new String[] { String.valueOf(PreferencesStorage.getInstance(context).getPhoneNumber()) });
	}

	/**
	 * Removes every COMMENT row for that photo_id, regardless of phone number.
	 */
	public static void deleteComments(Context context, long imageID) {
		DataBaseHandler.getInstance(context).getDatabase().delete("COMMENT", "photo_id=" + imageID, null);
	}

	/**
	 * Uses the phone number from preferences; the overload below takes it as a parameter and logs
	 * how many rows went.
	 */
	public static void deleteByGroup(Context context, long id) {
		DataBaseHandler
				.getInstance(context)
				.getDatabase()
				.delete("IMAGES",
						"GROUP_ID='" + id + "' and USER_PHONENUMBER=?",
						new String[] { String.valueOf(PreferencesStorage.getInstance(context).getPhoneNumber()) });
	}

	public static void deleteByGroup(Context context, long id, String phoneNumber) {
		int count = DataBaseHandler.getInstance(context).getDatabase()
				.delete("IMAGES", "GROUP_ID='" + id + "' and USER_PHONENUMBER=?", new String[] { String.valueOf(phoneNumber) });
		Log.d("deleteByGroup", "count =" + count);
	}

	public void setCached(boolean isCached) {
		this.isCached = isCached;
	}

	/**
	 * Process-wide Observable created lazily on first getInstance, with a second null check inside
	 * the lock so concurrent first calls create one instance.
	 */
	public static class ImageUpdateObserver extends Observable {

		private static ImageUpdateObserver mInstance;

		public static ImageUpdateObserver getInstance() {
			if (mInstance == null) {
				synchronized (ImageUpdateObserver.class) {
					if (mInstance == null) mInstance = new ImageUpdateObserver();
				}
			}
			return mInstance;
		}

		private ImageUpdateObserver() {
			super();
		}

		/**
		 * Observable only notifies after setChanged, so calling notifyObservers alone would reach
		 * no observer.
		 */
		public void imageUpdate() {
			setChanged();
			notifyObservers();
		}

	}

	/**
	 * All ids go in one photo.del request; DeleteImage receives the same array so it can pair
	 * error results with ids by position.
	 */
	public static void remove(Context context, Handler handler, long[] id) {

		PreferencesStorage settings = PreferencesStorage.getInstance(context);
		JSONObject parameter = new JSONObject();
		try {
			parameter.put("action", "photo.del");
			parameter.put("phonenumber", settings.getPhoneNumber());
			parameter.put("auth", settings.getAuth());

			JSONArray jsonArray = new JSONArray();

			for (int i = 0; i < id.length; i++) {
				JSONObject object = new JSONObject();
				object.put("id", id[i]);
				jsonArray.put(object);
			}

			parameter.put("photos", jsonArray);

			RequestThread load = new RequestThread(parameter.toString(), handler, context, new DeleteImage(context, id));
			load.start();

		} catch (JSONException e) {
			Toast.makeText(context, "Error 4: Ошибка при запросе данных", Toast.LENGTH_SHORT).show();
		}
	}

	private static class DeleteImage extends AbsInitRunnable {

		private Context context;

		private long[] id;

		public DeleteImage(Context context, long[] id) {
			super();
			this.id = id;
			this.context = context;
		}

		/**
		 * With no top-level errors, a deleted result removes the row and its comments by the id
		 * the server returns. An error result holding photo_notfound removes id[i], assuming
		 * results come back in request order.
		 */
		@Override
		public void run() {
			if (mResponseBean.getErrors() == null) {
				// Counts every result, deleted or not, so i stays aligned with the position in id.
				int i = 0;
				for (ListResponseBean bean : mResponseBean.getResponseData()) {
					if (bean.getStatus().equals(ResponseStatus.deleted)) {
						ImageBean.delete(context, bean.getId());
						ImageBean.deleteComments(context, bean.getId());
					} else if (bean.getStatus().equals(ResponseStatus.error))
						for (Errors errors : bean.getErrors()) {
							switch (errors) {
								case photo_notfound:
									ImageBean.delete(context, id[i]);
									break;

								default:
									break;
							}
						}
					i++;
				}
				// Observers are notified once, after the whole batch is applied.
				ImageLoadObserver.getInstance().imagesLoad();
			} else {
				// Top-level photo_notfound drops every requested row locally and notifies
				// observers; printError runs for any top-level error.
				for (Errors error : mResponseBean.getErrors())
					switch (error) {
						case photo_notfound:
							for (int i = 0; i < id.length; i++) {
								ImageBean.delete(context, id[i]);
							}
							ImageLoadObserver.getInstance().imagesLoad();
							break;
						default:
							break;
					}
				mResponseBean.printError(context);
			}
		}
	}

	/**
	 * Wraps the single bean so both overloads share one request path.
	 */
	public static void setAllowed(Context context, Handler handler, ImageBean imageBean, int allowed) {
		ArrayList<ImageBean> imageBeans = new ArrayList<ImageBean>(1);
		imageBeans.add(imageBean);
		setAllowed(context, handler, imageBeans, allowed);
	}

	/**
	 * One photo.set.allowed request carries every bean's id plus the single new code.
	 */
	public static void setAllowed(final Context context, Handler handler, final ArrayList<ImageBean> imageBeans, final int allowed) {

		PreferencesStorage settings = PreferencesStorage.getInstance(context);
		JSONObject json = new JSONObject();
		try {

			json.put("action", "photo.set.allowed");
			json.put("phonenumber", settings.getPhoneNumber());
			json.put("auth", settings.getAuth());

			JSONArray jsonArray = new JSONArray();

			for (ImageBean imageBean : imageBeans) {
				JSONObject object = new JSONObject();
				object.put("id", imageBean.getId());
				jsonArray.put(object);
			}

			json.put("photos", jsonArray);

			json.put("allowed", allowed);

			RequestThread load = new RequestThread(json.toString(), handler, context, new SetAllowed(context, imageBeans, allowed));
			load.start();

		} catch (Exception e) {
			Toast.makeText(context, "Ошибка при отправке", Toast.LENGTH_SHORT).show();
		}
	}

	private static class SetAllowed extends AbsInitRunnable {

		private Context context;

		private ArrayList<ImageBean> imageBeans;

		private int allowed;

		public SetAllowed(Context context, ArrayList<ImageBean> imageBeans, int allowed) {
			super();
			this.imageBeans = imageBeans;
			this.context = context;
			this.allowed = allowed;
		}

		/**
		 * The i-th result is paired with the i-th bean, so results must follow request order. Only
		 * updated results get the new code written locally; observers are notified even if none
		 * were updated, and top-level errors change nothing.
		 */
		@Override
		public void run() {
			if (mResponseBean.getErrors() == null) {
				int i = 0;
				for (ListResponseBean bean : mResponseBean.getResponseData()) {
					if (bean.getStatus().equals(ResponseStatus.updated)) {
						imageBeans.get(i).setAllowed(allowed);
						ImageBean.update(context, imageBeans.get(i));
					}
					i++;
				}
				ImageUpdateObserver.getInstance().imageUpdate();
			}
		}

	}

	/**
	 * Changes only GROUP_ID, and only for the stored phone number's row with that id.
	 */
	public static void move(Context context, ImageBean moveImage, long groupID) {
		ContentValues cv = new ContentValues();
		cv.put("GROUP_ID", groupID);
		DataBaseHandler
				.getInstance(context)
				.getDatabase()
				.update("IMAGES", cv,
						"_id=" + moveImage.getId() + " and USER_PHONENUMBER=?",
						new String[] { String.valueOf(PreferencesStorage.getInstance(context).getPhoneNumber()) });
	}

	public static void move(Context context, long id, long groupID) {
		ContentValues cv = new ContentValues();
		cv.put("GROUP_ID", groupID);
		DataBaseHandler
				.getInstance(context)
				.getDatabase()
				.update("IMAGES", cv,
						"_id=" + id + " and USER_PHONENUMBER=?",
						new String[] { String.valueOf(PreferencesStorage.getInstance(context).getPhoneNumber()) });
	}

	/**
	 * On success, each result with status moved is moved locally into the group given at
	 * construction, then ImageLoadObserver is notified once; top-level errors are ignored.
	 */
	public static class MoveImages extends AbsInitRunnable {

		private Context context;

		private long moveGroupID;

		public MoveImages(Context context, long moveGroupID) {
			super();
			this.context = context;
			this.moveGroupID = moveGroupID;
		}

		@Override
		public void run() {
			if (mResponseBean.getErrors() == null) {
				for (ListResponseBean bean : mResponseBean.getResponseData())
					if (bean.getStatus().equals(ResponseStatus.moved)) ImageBean.move(context, bean.getId(), moveGroupID);
				ImageLoadObserver.getInstance().imagesLoad();
			}
		}
	}

	public static class ImageBitmapAjaxCallback extends BitmapAjaxCallback {

		private Context mContext;

		private ImageBean mImageBean;

		private int mWidht;

		private int mHeight;

		public ImageBitmapAjaxCallback(Context context, ImageBean imageBean, int widht, int height) {
			super();
			mContext = context;
			mImageBean = imageBean;
			mWidht = widht;
			mHeight = height;
		}

		@Override
		protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
			// The base callback runs first so the normal display handling happens before the extra
			// steps.
			super.callback(url, iv, bm, status);
			if (bm != null) {
				// The in-memory bean gets the session at once; the row is written on a separate
				// thread to keep the database off the callback thread.
				mImageBean.setLastSession(PreferencesStorage.getInstance(mContext).getSession());
				new Thread() {
					@Override
					public void run() {
						// only the session is written: a row the user removed meanwhile must not come back
						ContentValues cv = new ContentValues();
						cv.put("LAST_SESSION", mImageBean.getLastSession());
						DataBaseHandler.getInstance(mContext).getDatabase().update("IMAGES", cv, "_id=?", new String[] { String.valueOf(mImageBean.getId()) });
					}
				}.start();
			} else {
				// download failed: show the previously cached image instead
				String imageURL = mImageBean.getImageURL(mWidht, mHeight);
				AQuery aQuery = new AQuery(mContext);
				Bitmap localBitmap = aQuery.getCachedImage(imageURL);
				iv.setImageBitmap(localBitmap);
			}
		}
	}

	public int getAllowed() {
		return allowed;
	}

	public void setAllowed(int allowed) {
		this.allowed = allowed;
	}

	/**
	 * Each value pairs the server code with a string resource for its title and a theme attribute
	 * for its icon.
	 */
	public static enum ALLOWED
	{
	to_anyone(0, R.string.available_to_anyone, R.attr.ic_action_allowed), to_friends(2, R.string.available_to_friends,
			R.attr.ic_action_allowed_unlocked);

	private int code;

	private int title;

	private int action_icon;

	private ALLOWED(int code, int title, int action_icon) {
		this.code = code;
		this.title = title;
		this.action_icon = action_icon;
	}

	public int getCode()
	{
		return code;
	}

	public int getTitle()
	{
		return title;
	}

	public String getTitle(Context context)
	{
		return context.getResources().getString(title);
	}

	/**
	 * Resolves the icon attribute through the current theme and falls back to ic_action_allowed
	 * when the theme does not define it; the TypedArray is recycled even on return.
	 */
	public int getIcon(Context context)
	{
		TypedArray a = context.getTheme().obtainStyledAttributes(new int[]
		{ action_icon });
		try
		{
			return a.getResourceId(0, R.drawable.ic_action_allowed);
		}
		finally
		{
			a.recycle();
		}
	}

	/**
	 * Titles follow declaration order (to_anyone, then to_friends), so a chosen index maps back
	 * through values()[index].
	 */
	public static String[] getTitles(Context context)
	{
		String[] titles = new String[ALLOWED.values().length];
		for (int i = 0; i < ALLOWED.values().length; i++)
		{
			titles[i] = ALLOWED.values()[i].getTitle(context);
		}
		return titles;
	}

	/**
	 * Any code other than 2, e.g. 1, gives to_anyone, matching parse's default of 0.
	 */
	public static ALLOWED init(int code)
	{
		switch (code)
		{
			case 0:
				return ALLOWED.to_anyone;
			case 2:
				return ALLOWED.to_friends;
			default:
				return ALLOWED.to_anyone;
		}
	}
	}

}
