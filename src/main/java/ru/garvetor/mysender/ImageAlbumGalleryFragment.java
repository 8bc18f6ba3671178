/*
 * Lists the photo albums of either the signed-in user or another user, showing locally stored
 * albums first and then refreshing them from the server. onResume posts LoadAlbums. LoadAlbums
 * pushes the database rows to ImageAlbumLoadObserver and sends a "photo.group.list" request. When
 * the request finishes, InitAlbumList starts AddAlbumToDataBase, which stores the server rows,
 * rereads them and notifies the observer again. update receives each notification and refills the
 * adapter. Creating or renaming an album goes from AddAlbumDialogFragment to addAlbum, then to the
 * server, and then AddAlbum stores the result and triggers a reread. The isMe flag controls the
 * menu, which rows can be checked, and the request parameters.
 */
package ru.garvetor.mysender;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.manuelpeinado.multichoiceadapter.MultiChoiceBaseAdapter;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import ru.garvetor.mysender.beans.ImageAlbumBean;
import ru.garvetor.mysender.listener.OnAddAlbumListener;
import ru.garvetor.mysender.observers.ImageAlbumLoadObserver;
import ru.garvetor.mysender.parsers.AddOrSetAlbumParser;
import ru.garvetor.mysender.parsers.AlbumListParser;
import ru.garvetor.mysender.threads.AbsInitRunnable;
import ru.garvetor.mysender.threads.RequestThread;
import ru.garvetor.mysender.ui.CrossfadeFragment;
import ru.garvetor.mysender.utils.ConstsManager;
import ru.garvetor.mysender.utils.PreferencesStorage;
import ru.garvetor.mysender.utils.Utils;

public class ImageAlbumGalleryFragment extends CrossfadeFragment implements Observer, AdapterView.OnItemClickListener, OnAddAlbumListener {

	/**
	 * True for the signed-in user's own albums. It gates the options menu, row checking, the
	 * tracking label and whether the list request names another user.
	 */
	private boolean isMe = true;
	/**
	 * Shared by the delayed load, every RequestThread and the background insert, so that results
	 * are posted back to the thread that created the fragment.
	 */
	private Handler handler = new Handler();
	private View mRootView;
	private ListView mListView;
	private AddAlbumDialogFragment mAddAlbumDialogFragment;
	private AlbumAdapter mAdapter;
	private String mUserPhonenumber;

	/**
	 * Own albums by default; onCreate can still switch isMe off if the arguments carry a different
	 * number.
	 */
	public ImageAlbumGalleryFragment() {
		isMe = true;
	}

	@SuppressLint("ValidFragment")
	public ImageAlbumGalleryFragment(String userPhoneNumber) {
		mUserPhonenumber = userPhoneNumber;
		isMe = false;
		// Also kept as the argument, so the list made again after a restart is this user's too.
		Bundle arguments = new Bundle();
		arguments.putString("USERPHONENUMBER", userPhoneNumber);
		setArguments(arguments);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mRootView = inflater.inflate(R.layout.image_album_gallery_fragment, container, false);

		mListView = (ListView) mRootView.findViewById(android.R.id.list);
		mLoadingView = mRootView.findViewById(R.id.loading_spinner);
		// The adapter restores its checked rows from the state written by onSaveInstanceState.
		mAdapter = new AlbumAdapter(savedInstanceState, getActivity());
		mAdapter.setOnItemClickListener(this);
		mAdapter.setAdapterView(mListView);
		mEmptyText = (TextView) mRootView.findViewById(R.id.empty_text);
		mEmptyText.setVisibility(View.GONE);
		// The fragment is registered here and removed only in onDestroy, so update can arrive at
		// any point between the two.
		ImageAlbumLoadObserver.getInstance().addObserver(this);
		// The loading view stays up until initAlbumList, or InitAlbumList's empty branch, calls
		// crossfadeOut.
		crossfadeIn();

		((ActionBarActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(Utils.getThemeResourse(getActivity(), R.attr.theme_color))));

		return mRootView;
	}

	public void onResume() {
		super.onResume();
		// Each resume starts a fresh load after 400 ms, first from the database and then from the
		// server.
		handler.postDelayed(new LoadAlbums(new InitAlbumList()), 400);
	}

	public void onDestroy() {
		super.onDestroy();
		ImageAlbumLoadObserver.getInstance().deleteObserver(this);
	}

	/**
	 * The arguments decide whose albums are shown. An argument equal to the stored phone number
	 * still counts as the user's own list, so the create menu appears. With no arguments, the
	 * constructor's isMe is kept and the own number comes from preferences. This runs before
	 * super.onCreate.
	 */
	public void onCreate(Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		if (bundle != null && bundle.containsKey("USERPHONENUMBER")) {
			mUserPhonenumber = bundle.getString("USERPHONENUMBER");
			if (mUserPhonenumber.equals(PreferencesStorage.getInstance(getActivity()).getPhoneNumber())) {
				isMe = true;
			} else {
				isMe = false;
			}
		} else if (isMe) {
			mUserPhonenumber = PreferencesStorage.getInstance(getActivity()).getPhoneNumber();
		}
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	/**
	 * Only the owner gets the menu for creating albums.
	 */
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (isMe) {
			inflater.inflate(R.menu.menu_image_album_gallery, menu);
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.create_album:
			// The dialog is shown through the child fragment manager so that its getParentFragment
			// returns this fragment, which it needs for the phone number and the listener.
			mAddAlbumDialogFragment = new AddAlbumDialogFragment(this);
			mAddAlbumDialogFragment.show(getChildFragmentManager(), "addAlbum");
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	public void onSaveInstanceState(Bundle outState) {
		if (mAdapter != null) {
			// Stores the adapter's checked rows for the constructor call in onCreateView.
			mAdapter.save(outState);
		}
	}

	/**
	 * A non-empty list replaces the adapter's data. A null or empty list shows the empty text.
	 * Either way the loading view is hidden.
	 */
	private void initAlbumList(ArrayList<ImageAlbumBean> imageAlbumBeans) {
		if (imageAlbumBeans != null && imageAlbumBeans.size() > 0) {
			mAdapter.setObjects(imageAlbumBeans);
			mAdapter.notifyDataSetChanged();
			mListView.setVisibility(View.VISIBLE);
			mEmptyText.setVisibility(View.GONE);
		} else {
			mListView.setVisibility(View.GONE);
			mEmptyText.setVisibility(View.VISIBLE);
		}
		crossfadeOut();
	}

	/**
	 * A notification without data means the database changed, so the albums are reread. Otherwise
	 * the data is the list that LoadAlbums or AddAlbumToDataBase already read.
	 */
	public void update(Observable observable, Object data) {
		ArrayList<ImageAlbumBean> imageAlbumBeans = null;
		if (data == null) {
			imageAlbumBeans = ImageAlbumBean.getAlbums(getActivity(), mUserPhonenumber);
		} else {
			imageAlbumBeans = (ArrayList<ImageAlbumBean>) data;
		}
		initAlbumList(imageAlbumBeans);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (isMe) {
			EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("ui_action", "click", "albums_item", null).build());
		} else {
			EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("ui_action", "click", "contact_albums_item", null).build());
		}
		Intent intent = new Intent(getActivity(), ImageGalleryActivity.class);
		intent.putExtra("IS_ME", isMe);
		intent.putExtra("group_id", mAdapter.getItem(position).getId());
		intent.putExtra("USERPHONENUMBER", mUserPhonenumber);
		// The fragment arguments, if any, are added last, so any same-named key in them overrides
		// the extras put above.
		if (getArguments() != null) {
			intent.putExtras(getArguments());
		}
		startActivity(intent);
	}

	/**
	 * Runs on its own thread, started by InitAlbumList. It tags each server album with this list's
	 * owner before inserting it, then notifies the observer through the handler so that update
	 * runs on the handler's thread.
	 */
	private class AddAlbumToDataBase implements Runnable {

		private Context context;
		private ArrayList<ImageAlbumBean> albumBeans;

		public AddAlbumToDataBase(Context context, ArrayList<ImageAlbumBean> albumBeans) {
			this.context = context;
			this.albumBeans = albumBeans;

		}

		@Override
		public void run() {
			if (this.albumBeans != null) {
				for (ImageAlbumBean albumBean : this.albumBeans) {
					albumBean.setUserPhonenumber(mUserPhonenumber);
					ImageAlbumBean.insert(context, albumBean);
				}
			}
			// The observers get what the database holds after the inserts, not the raw server
			// list.
			final ArrayList<ImageAlbumBean> albumBeans = ImageAlbumBean.getAlbums(getActivity(), mUserPhonenumber);
			handler.post(new Runnable() {

				@Override
				public void run() {
					ImageAlbumLoadObserver.getInstance().albumsLoad(albumBeans);
				}
			});
		}
	}

	/**
	 * Posted through the handler, so the database read here happens on the handler's thread.
	 */
	private class LoadAlbums implements Runnable {

		private AbsInitRunnable mRunnable;

		public LoadAlbums(AbsInitRunnable runnable) {
			mRunnable = runnable;
		}

		@Override
		public void run() {
			ArrayList<ImageAlbumBean> beans = ImageAlbumBean.getAlbums(getActivity(), mUserPhonenumber);
			// With nothing stored locally, no notification is sent and the loading view stays
			// until the server answers.
			if (beans != null && beans.size() > 0) {
				ImageAlbumLoadObserver.getInstance().albumsLoad(beans);
			}

			PreferencesStorage storage = PreferencesStorage.getInstance(getActivity());
			JSONObject json = new JSONObject();
			try {
				json.put("action", "photo.group.list");
				// The request always authenticates as the signed-in user. The "userphonenumber"
				// key is added only when listing someone else's albums.
				json.put("phonenumber", storage.getPhoneNumber());
				json.put("auth", storage.getAuth());
				if (!isMe) {
					json.put("userphonenumber", mUserPhonenumber);
				}
				// AlbumListParser parses the reply, and mRunnable (InitAlbumList) then reads the
				// parsed result from mResponseBean.
				RequestThread load = new RequestThread(json.toString(), handler, getActivity(), new AlbumListParser(), mRunnable);
				load.start();
			} catch (JSONException e) {
				Toast.makeText(getActivity(), R.string.error_to_responce_data, Toast.LENGTH_SHORT).show();
			}
		}

	}

	private class InitAlbumList extends AbsInitRunnable {

		@Override
		public void run() {
			ArrayList<ImageAlbumBean> list = (ArrayList<ImageAlbumBean>) mResponseBean.getAlbumBeans();
			if (list != null && list.size() > 0) {
				AddAlbumToDataBase addAlbumToDataBase = new AddAlbumToDataBase(getActivity(), list);
				Thread thread = new Thread(addAlbumToDataBase);
				thread.start();
			} else {
				crossfadeOut();
			}
		}
	}

	/**
	 * Dialog holding a listener in its constructor; shown by the album list fragment, it reads that
	 * parent fragment's mUserPhonenumber when creating a new album. A rename keeps the album id as
	 * its argument, so that a dialog made again after a restart finds the album again.
	 */
	@SuppressLint("ValidFragment")
	public static class AddAlbumDialogFragment extends DialogFragment implements View.OnClickListener {

		private View mRootView;
		private EditText mNameField;
		private TextView mTitle;
		/**
		 * False when creating a new album, true when renaming albumBean.
		 */
		private boolean isEdit = false;
		private ImageAlbumBean albumBean;

		/**
		 * Set only by the constructors. After a restart it is null, and onCreate falls back to the
		 * parent fragment.
		 */
		private OnAddAlbumListener mAddAlbumListener;

		/**
		 * Used when the system recreates the dialog; onCreate then fills in the listener and the
		 * mode.
		 */
		public AddAlbumDialogFragment() {
		}

		public AddAlbumDialogFragment(OnAddAlbumListener listener) {
			mAddAlbumListener = listener;
			isEdit = false;
		}

		public AddAlbumDialogFragment(OnAddAlbumListener listener, ImageAlbumBean albumBean) {
			mAddAlbumListener = listener;
			isEdit = true;
			this.albumBean = albumBean;
			Bundle arguments = new Bundle();
			arguments.putLong("album_id", albumBean.getId());
			setArguments(arguments);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Made again after a restart: the parent fragment is the listener.
			if (mAddAlbumListener == null) {
				ImageAlbumGalleryFragment parent = (ImageAlbumGalleryFragment) getParentFragment();
				mAddAlbumListener = parent;
				// Only the rename constructor sets arguments, so their presence marks an edit.
				isEdit = getArguments() != null;
				if (isEdit) {
					albumBean = ImageAlbumBean.getAlbum(getActivity(), parent.mUserPhonenumber, getArguments().getLong("album_id"));
				}
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			getDialog().setTitle(R.string.create_new_album);
			mRootView = inflater.inflate(R.layout.add_album_dialog, container, false);
			mNameField = (EditText) mRootView.findViewById(R.id.field1);
			// Tints the field's background with the theme color.
			mNameField.getBackground().setColorFilter(getResources().getColor(Utils.getThemeResourse(getActivity(), R.attr.theme_color)), PorterDuff.Mode.SRC_ATOP);
			if (isEdit) {
				mNameField.setText(albumBean.getName());
			}
			mRootView.findViewById(R.id.done).setOnClickListener(this);
			mRootView.findViewById(R.id.cancel).setOnClickListener(this);
			return mRootView;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.done:
				// The name is trimmed, so input made only of spaces counts as empty and gets the
				// empty-field message.
				String name = mNameField.getEditableText().toString().trim();
				if (name.length() > 0) {
					// A name that already exists keeps the dialog open and moves focus back to the
					// field.
					if (ImageAlbumBean.isAlbumNameExist(getActivity(), name)) {
						mNameField.requestFocus();
						Toast.makeText(getActivity(), R.string.album_name_exist, Toast.LENGTH_SHORT).show();
					} else {
						// Without a listener, Done does nothing and the dialog stays open.
						if (mAddAlbumListener != null) {
							if (!isEdit) {
								albumBean = new ImageAlbumBean();
								// A new album's owner is the parent fragment's user, so the dialog
								// must be shown from an ImageAlbumGalleryFragment's child manager.
								albumBean.setUserPhonenumber(((ImageAlbumGalleryFragment) getParentFragment()).mUserPhonenumber);
							}
							albumBean.setName(name);
							// The listener only starts an asynchronous request, so the dialog
							// closes before the server answers.
							mAddAlbumListener.addAlbum(albumBean, isEdit);
							dismiss();
						}
					}
				} else {
					mNameField.requestFocus();
					Toast.makeText(getActivity(), R.string.empty_field, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.cancel:
				dismiss();
				break;
			}
		}
	}

	@Override
	public void addAlbum(ImageAlbumBean albumBean, boolean isEdit) {
		PreferencesStorage storage = PreferencesStorage.getInstance(getActivity());
		JSONObject json = new JSONObject();
		try {
			json.put("phonenumber", storage.getPhoneNumber());
			json.put("auth", storage.getAuth());
			json.put("name", albumBean.getName());
			if (isEdit) {
				json.put("action", "photo.group.set");
				json.put("id", albumBean.getId());
			} else {
				json.put("action", "photo.group.add");
			}
			RequestThread load = new RequestThread(json.toString(), handler, getActivity(), new AddOrSetAlbumParser(albumBean), new AddAlbum());
			load.start();
		} catch (JSONException e) {
			Toast.makeText(getActivity(), R.string.error_to_responce_data, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * On success it stores the album from the reply and notifies the observer with no data, so
	 * update rereads the database. On error it shows the error instead.
	 */
	private class AddAlbum extends AbsInitRunnable {

		@Override
		public void run() {
			if (mResponseBean.getErrors() == null) {
				ImageAlbumBean albumBean = mResponseBean.getAlbumBean();
				ImageAlbumBean.insert(getActivity(), albumBean);
				ImageAlbumLoadObserver.getInstance().albumsLoad();
			} else {
				mResponseBean.printError(getActivity());
			}
		}
	}

	/**
	 * A multi-choice adapter with two parallel sets of action-mode callbacks, one for the support
	 * ActionMode and one for the framework ActionMode. Every row spans the screen width and is a
	 * third of it tall.
	 */
	private class AlbumAdapter extends MultiChoiceBaseAdapter {

		private LayoutInflater mInflater;
		private ArrayList<ImageAlbumBean> mImageAlbumBeans;
		private AQuery mAQuery;
		private Menu menu;
		private int mWidth, mHeight;
		private Context mContext;

		public AlbumAdapter(Bundle savedInstanceState, Context context) {
			super(savedInstanceState);
			mInflater = LayoutInflater.from(context);
			mAQuery = new AQuery(context);
			mContext = context;
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			mWidth = display.getWidth();
			// For example, a 1080 px wide display gives rows 1080 by 360 px.
			mHeight = mWidth / 3;
		}

		public void setObjects(ArrayList<ImageAlbumBean> imageAlbumBeans) {
			mImageAlbumBeans = imageAlbumBeans;
		}

		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.cab_menu_image_album_gallery, menu);
			this.menu = menu;
			return true;
		}

		@Override
		public boolean isItemCheckable(int position) {
			// Row 0 is never checkable. The other rows are checkable only in the owner's own list.
			return (position == 0) ? false : isMe;
		}

		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return true;
		}

		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// The checked set holds positions, which are turned back into rows with intValue.
			Set<Long> positions = getCheckedItems();
			ImageAlbumBean albumBean;
			switch (item.getItemId()) {
			case R.id.remove:
				for (Long position : positions) {
					albumBean = getItem(position.intValue());
					ImageAlbumBean.remove(getActivity(), handler, albumBean.getId());
				}
				break;
			case R.id.rename_album:
				// One rename dialog opens per checked row. getViewImpl hides rename when more than
				// one row is checked.
				for (Long position : positions) {
					albumBean = getItem(position.intValue());
					mAddAlbumDialogFragment = new AddAlbumDialogFragment(ImageAlbumGalleryFragment.this, albumBean);
					mAddAlbumDialogFragment.show(getChildFragmentManager(), "rename_album");
				}
				break;
			}
			// Either action ends selection mode; the returned false does not stop that.
			mode.finish();
			return false;
		}

		@Override
		public int getCount() {
			int count = 0;
			try {
				// Before setObjects the list is null, and the caught exception makes the count 0.
				count = mImageAlbumBeans.size();
			} catch (NullPointerException e) {
			}

			return count;
		}

		@Override
		public ImageAlbumBean getItem(int position) {
			return mImageAlbumBeans.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every id is 0, so selection is tracked by position rather than by id.
			return 0;
		}

		@Override
		protected View getViewImpl(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is not reused, so each row gets
			// its own image request and callback.
			View view = mInflater.inflate(R.layout.image_album_gallery_item, parent, false);

			view.getLayoutParams().height = mHeight;
			view.getLayoutParams().width = mWidth;

			ViewGroup viewGroup = (ViewGroup) view;

			ImageView imageView = (ImageView) view.findViewById(R.id.image);

			try {
				String loadUrl = (getItem(position).getImageURL(mWidth, mHeight, mContext));
				ConstsManager.debug("AlbumAdapter", "loadUrl: " + loadUrl);
				// Memory and file caching are on. The target width and fallback of 0 mean no
				// downsampling and no fallback image. The callback then stores the album or shows
				// the cached image.
				mAQuery.id(imageView).image(loadUrl, true, true, 0, 0, new AlbumBitmapAjaxCallback(mContext, getItem(position), this.mWidth, this.mHeight));
			} catch (NullPointerException e) {
			}

			TextView title = (TextView) view.findViewById(R.id.title);
			try {
				title.setText(getItem(position).getName());
			} catch (Exception e) {
				e.printStackTrace();
			}

			TextView count = (TextView) view.findViewById(R.id.count);
			count.setText(String.valueOf(getItem(position).getPhotoCount()));

			// The empty-album marker is shown only when the photo count is 0.
			if (getItem(position).getPhotoCount() > 0) {
				view.findViewById(R.id.empty).setVisibility(View.GONE);
			} else {
				view.findViewById(R.id.empty).setVisibility(View.VISIBLE);
			}

			// menu is set only once an action mode has been created. Redrawing rows then keeps
			// rename visible only while at most one row is checked.
			if (menu != null) {
				if (getCheckedItems().size() > 1) {
					menu.findItem(R.id.rename_album).setVisible(false);
				} else {
					menu.findItem(R.id.rename_album).setVisible(true);
				}
			}

			return viewGroup;
		}

		@Override
		public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.cab_menu_image_album_gallery, menu);
			this.menu = menu;
			return true;
		}

		@Override
		public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
			// Returning false reports that the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
			Set<Long> positions = getCheckedItems();
			ImageAlbumBean albumBean;
			switch (item.getItemId()) {
			case R.id.remove:
				for (Long position : positions) {
					albumBean = getItem(position.intValue());
					ImageAlbumBean.remove(getActivity(), handler, albumBean.getId());
				}
				break;
			case R.id.rename_album:
				for (Long position : positions) {
					albumBean = getItem(position.intValue());
					mAddAlbumDialogFragment = new AddAlbumDialogFragment(ImageAlbumGalleryFragment.this, albumBean);
					mAddAlbumDialogFragment.show(getChildFragmentManager(), "rename_album");
				}
				break;
			}
			mode.finish();
			return false;
		}

	}

	/**
	 * After a cover image finishes loading, this callback either records the load on the album or
	 * falls back to a cached image.
	 */
	public class AlbumBitmapAjaxCallback extends BitmapAjaxCallback {

		private int mWidth, mHeight;

		private ImageAlbumBean mImageAlbumBean;

		private Context mContext;

		public AlbumBitmapAjaxCallback(Context context, ImageAlbumBean albumBean, int width, int height) {
			mContext = context;
			mImageAlbumBean = albumBean;
			mWidth = width;
			mHeight = height;
		}

		@Override
		protected void callback(String url, ImageView imageView, Bitmap loadedBitmap, AjaxStatus status) {
			super.callback(url, imageView, loadedBitmap, status);
			if (loadedBitmap != null) {
				// On a successful load, the current session is saved on the album and the album is
				// written back to the database.
				mImageAlbumBean.setLastSession(PreferencesStorage.getInstance(getActivity()).getSession());
				ImageAlbumBean.insert(getActivity(), mImageAlbumBean);
			} else {
				// On failure, the image view shows whatever AQuery has cached for the album's
				// two-argument URL, which may be nothing.
				String lastUrl = mImageAlbumBean.getImageURL(mWidth, mHeight);
				Bitmap bitmap = new AQuery(mContext).getCachedImage(lastUrl);
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
