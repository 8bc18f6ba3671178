/*
 * Holds a photo album's metadata, filled either from a server JSON object by parse or from an
 * IMAGE_ALBUMS row by the Cursor constructor, and stores and queries those rows per user phone
 * number. remove sends a photo.group.del request on a RequestThread together with a DeleteAlbum
 * runnable. When its run method reads a deleted status or a not-found error in the response, it
 * removes the local album and tells ImageAlbumLoadObserver to reload.
 */
package ru.garvetor.mysender.beans;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.garvetor.mysender.DataManagement.DataBaseHandler;
import ru.garvetor.mysender.enums.Errors;
import ru.garvetor.mysender.enums.ResponseStatus;
import ru.garvetor.mysender.observers.ImageAlbumLoadObserver;
import ru.garvetor.mysender.threads.AbsInitRunnable;
import ru.garvetor.mysender.threads.RequestThread;
import ru.garvetor.mysender.utils.PreferencesStorage;

public class ImageAlbumBean extends AbsImageBean implements ParsingBean {

	private int photoCount;
	private String userPhonenumber;

	@Override
	public void parse(JSONObject json) throws JSONException {
		// id, name and photocount are required: getLong, getString and getInt throw JSONException
		// when a key is missing, while optString turns the other absent keys into empty strings.
		// LAST_SESSION is not read from JSON.
		setId(json.getLong("id"));
		setName(json.getString("name"));
		setPhotoCount(json.getInt("photocount"));
		setPhoto(json.optString("photo"));
		setResize(json.optString("photo_resize"));
		setCrop(json.optString("photo_crop"));
		setUserPhonenumber(json.optString("userphonenumber"));
	}

	/**
	 * Column names must match those written by insert, including LAST_SESSION, which parse never
	 * sets.
	 */
	public ImageAlbumBean(Cursor cursor) {
		setId(cursor.getLong(cursor.getColumnIndex("_id")));
		setName(cursor.getString(cursor.getColumnIndex("NAME")));
		setPhotoCount(cursor.getInt(cursor.getColumnIndex("PHOTO_COUNT")));
		setPhoto(cursor.getString(cursor.getColumnIndex("PHOTO")));
		setResize(cursor.getString(cursor.getColumnIndex("RESIZE")));
		setCrop(cursor.getString(cursor.getColumnIndex("CROP")));
		setUserPhonenumber(cursor.getString(cursor
				.getColumnIndex("USERPHONENUMBER")));
		setLastSession(cursor.getString(cursor
				.getColumnIndex("LAST_SESSION")));
	}

	public ImageAlbumBean() {

	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	public int getPhotoCount() {
		return photoCount;
	}

	public void setPhotoCount(int photoCount) {
		this.photoCount = photoCount;
	}

	@Override
	public String getPhoto() {
		return photo;
	}

	@Override
	public void setPhoto(String photo) {
		this.photo = photo;
	}

	@Override
	public String getResize() {
		return resize;
	}

	@Override
	public void setResize(String resize) {
		this.resize = resize;
	}

	@Override
	public String getCrop() {
		return crop;
	}

	@Override
	public void setCrop(String crop) {
		this.crop = crop;
	}

	public String getUserPhonenumber() {
		return userPhonenumber;
	}

	public void setUserPhonenumber(String userPhonenumber) {
		this.userPhonenumber = userPhonenumber;
	}

	/**
	 * CONFLICT_REPLACE keys on _id and USERPHONENUMBER, so re-inserting a user's album overwrites
	 * his stored row instead of failing.
	 */
	public static void insert(Context mContext, ImageAlbumBean imageAlbumBean) {
		ContentValues values = new ContentValues();
		values.put("CROP", imageAlbumBean.getCrop());
		values.put("NAME", imageAlbumBean.getName());
		values.put("PHOTO", imageAlbumBean.getPhoto());
		values.put(
				"PHOTO_COUNT",
				imageAlbumBean.getPhotoCount());
		values.put("RESIZE", imageAlbumBean.getResize());
		values.put("USERPHONENUMBER", imageAlbumBean.getUserPhonenumber());
		values.put("_id", imageAlbumBean.getId());
		values.put("LAST_SESSION", imageAlbumBean.getLastSession());
		DataBaseHandler
				.getInstance(mContext)
				.getDatabase()
				.insertWithOnConflict("IMAGE_ALBUMS", null, values,
						SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * The check is limited to the phone number stored in PreferencesStorage, so the same name
	 * under another user does not count. String.valueOf turns a null name into the text "null".
	 * Any matching row makes the result true; the sort order has no effect.
	 */
	public static boolean isAlbumNameExist(Context mContext, String name) {
		boolean isExist = false;
		String selection = "USERPHONENUMBER" + "="
				+ DatabaseUtils.sqlEscapeString(String.valueOf(PreferencesStorage.getInstance(mContext).getPhoneNumber()))
				+ " and " + "NAME" + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(name)) + " ";
		Cursor cursor = DataBaseHandler.getInstance(mContext).getDatabase()
				.query("IMAGE_ALBUMS", null, selection, null, null, null,
						"_id" + " asc");
		if (cursor.moveToFirst()) {
			isExist = true;
		}
		cursor.close();
		return isExist;
	}

	/**
	 * Returns rows in ascending _id order, and an empty list when the user has no albums.
	 */
	public static ArrayList<ImageAlbumBean> getAlbums(Context mContext,
			String userPhoneNumber) {
		ArrayList<ImageAlbumBean> albumBeans = new ArrayList<ImageAlbumBean>();
		Cursor cursor = DataBaseHandler
				.getInstance(mContext)
				.getDatabase()
				.query("IMAGE_ALBUMS",
						null,
						"USERPHONENUMBER" + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(userPhoneNumber)),
						null,
						null, null, "_id" + " asc");
		if (cursor.moveToFirst()) {
			do {
				albumBeans.add(new ImageAlbumBean(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return albumBeans;
	}

	public static ImageAlbumBean getAlbum(Context mContext,
			String userPhoneNumber, long id) {
		ImageAlbumBean albumBean = null;
		Cursor cursor = DataBaseHandler
				.getInstance(mContext)
				.getDatabase()
				.query("IMAGE_ALBUMS",
						null,
						"USERPHONENUMBER" + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(userPhoneNumber)) + " and "
								+ "_id"
								+ "="
								+ id,
						null, null, null, "_id" + " asc");
		// The loop keeps the last row it reads, so if several rows matched, the one with the
		// highest _id would win; null is returned when none match.
		if (cursor.moveToFirst()) {
			do {
				albumBean = new ImageAlbumBean(cursor);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return albumBean;
	}

	/**
	 * Sends the delete request and returns at once; the local row is removed later by DeleteAlbum.
	 * If building the JSON fails, a toast is shown and no request is sent.
	 */
	public static void remove(Context mContext, Handler handler,
			long id) {
		PreferencesStorage storage = PreferencesStorage.getInstance(mContext);
		JSONObject json = new JSONObject();
		try {
			json.put("action", "photo.group.del");
			json.put("phonenumber", storage.getPhoneNumber());
			json.put("auth", storage.getAuth());
			
			json.put("id", id);
			RequestThread thread = new RequestThread(json.toString(), handler, mContext,
					new DeleteAlbum(mContext, id));
			thread.start();
		} catch (JSONException e) {
			Toast.makeText(mContext, "Error 4: Ошибка при запросе данных", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Deletes by id alone, without checking the phone number, and leaves the album's images in
	 * place; the deleted branch of DeleteAlbum removes those separately.
	 */
	public static void delete(Context mContext, long id) {
		DataBaseHandler.getInstance(mContext).getDatabase()
				.delete("IMAGE_ALBUMS", "_id" + "='" + id + "'", null);
	}

	/**
	 * Reads mResponseBean, inherited from AbsInitRunnable, so run must only be called after that
	 * field holds the server response.
	 */
	private static class DeleteAlbum extends AbsInitRunnable {
		private long id;
		private Context context;
		public DeleteAlbum(Context context, long id) {
			this.id = id;
			this.context = context;
			
		}
		@Override
		public void run() {
			// With no errors, only a deleted status triggers cleanup; any other status leaves
			// local data unchanged.
			if (mResponseBean.getErrors() == null) {
				if (mResponseBean.getStatus().equals(ResponseStatus.deleted)) {
					ImageAlbumBean.delete(context, id);
					ImageBean.deleteByGroup(context, id);
					ImageAlbumLoadObserver.getInstance().albumsLoad();
				}
			} else {
				for (Errors error : mResponseBean.getErrors()) {
					switch (error) {
					// An album that is already gone on the server is dropped locally too, but
					// unlike the deleted branch its images are kept. Other errors change nothing,
					// and printError runs for every error response.
					case photogroup_notfound:
						ImageAlbumBean.delete(context, id);
						ImageAlbumLoadObserver.getInstance().albumsLoad();
						break;

					default:
						break;
					}
				}
				mResponseBean.printError(context);
			}
		}
	}
}
