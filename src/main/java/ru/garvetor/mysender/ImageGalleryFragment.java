/*
 * Shows a grid of one album's photos, either the user's own (with upload, share, remove and move
 * actions) or another contact's, which can only be viewed. onCreateView shows a loading spinner
 * and registers with the ImageLoadObserver singleton. After 400 ms, LoadImages pushes any cached
 * database rows to the observer and sends a "photo.list" request; InitImageList handles the reply,
 * AddImageToDataBase replaces the cached rows on a worker thread, and update then fills the
 * adapter through initImageList. Photos taken with the camera or picked in a multi-image chooser
 * are uploaded by UploadImageThread, which reports progress through uploadHandler. The isMe flag,
 * mGroupID and mUserPhoneNumber, restored in onCreate and onAttach, decide the menu, the request
 * fields, the cell layout and whether cells can be checked.
 */
package ru.garvetor.mysender;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.ActionMode;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.flurry.android.FlurryAgent;
import com.forgottensystems.multiimagechooserV2.MultiImageChooserActivity;
import com.manuelpeinado.multichoiceadapter.MultiChoiceBaseAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.garvetor.mysender.DataManagement.LocalContactManager;
import ru.garvetor.mysender.beans.ImageAlbumBean;
import ru.garvetor.mysender.beans.ImageBean;
import ru.garvetor.mysender.enums.Errors;
import ru.garvetor.mysender.enums.ResponseStatus;
import ru.garvetor.mysender.observers.ImageLoadObserver;
import ru.garvetor.mysender.parsers.ImageListParser;
import ru.garvetor.mysender.threads.AbsInitRunnable;
import ru.garvetor.mysender.threads.RequestThread;
import ru.garvetor.mysender.threads.UploadImageThread;
import ru.garvetor.mysender.ui.CrossfadeFragment;
import ru.garvetor.mysender.ui.RobotoTextView;
import ru.garvetor.mysender.ui.Swipe2DismissListenerWrapper;
import ru.garvetor.mysender.utils.ConstsManager;
import ru.garvetor.mysender.utils.PreferencesStorage;

public class ImageGalleryFragment extends CrossfadeFragment implements AdapterView.OnItemClickListener, Observer {
    private static final String DEBUG = ImageGalleryFragment.class.getSimpleName();
    /**
     * Theme attributes for the two rows of the choose dialog; ChooseListAdapter reads them by
     * index 0 and 1, so their order must match the Title enum and the switch in showChooseDialog.
     */
    private static final int[] CHOOSE_ICON_ATTRS = {
            R.attr.ic_from_camera,
            R.attr.ic_from_gallery
    };
    private GridView mGridView;
    private GridAdapter mAdapter;
    /**
     * True for the user's own gallery or one of their albums, false for a contact's gallery; it
     * gates the upload menu, checkable cells, the "for me" cell layout and the userphonenumber
     * request field.
     */
    private boolean isMe = true;
    /**
     * Bound to the looper of the thread that constructs the fragment; it delays LoadImages,
     * receives RequestThread replies and brings AddImageToDataBase's result back to that thread.
     */
    private Handler handler;
    private String mUserPhoneNumber;
    /**
     * Album id sent as "group" in list requests and passed to uploads; it stays 0 for the
     * phone-number and contact-id constructors.
     */
    private long mGroupID;
    private FrameLayout mRootView;
    private Swipe2DismissListenerWrapper mySwipe2DismissTouchListener;
    private TextView mEmptyText;
    /**
     * Set by createImageFile and cleared when that fails; imageFromCamera uploads only while it is
     * non-null.
     */
    private String mCurrentPhotoPath;
    private UploadImageThread mUploadImageThread;
    private ProgressDialog mProgressDialog;
    /**
     * ITERATION_COUNT must arrive before the other codes, because only it creates mProgressDialog,
     * which ITERATION_SUCCESS and FINISH_UPLOAD then use.
     */
    private Handler uploadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // message codes sent by UploadImageThread
            switch (msg.what) {
                case UploadImageThread.ITERATION_COUNT:
                    // arg1 carries the number of photos and becomes the progress maximum.
                    showUploadDialog(msg.arg1);
                    break;
                case UploadImageThread.ITERATION_SUCCESS:
                    // arg1 carries the current progress value, measured against the maximum set
                    // above.
                    mProgressDialog.setProgress(msg.arg1);
                    break;
                case UploadImageThread.ITERATION_ERROR:
                    Toast.makeText(getActivity(), R.string.image_download_error, Toast.LENGTH_SHORT).show();
                    break;
                case UploadImageThread.FINISH_UPLOAD:
                    mProgressDialog.dismiss();
                    // After the dialog closes, observers are notified so the grid reloads; update
                    // reads a null payload as a request to reread the local database.
                    ImageLoadObserver.getInstance().imagesLoad();
                    break;
            }
        }
    };

    {
        // An instance initializer, so every constructor gets a handler without repeating this
        // line.
        handler = new Handler();
    }

    /**
     * Used when the system recreates the fragment; the real values then come from the arguments in
     * onCreate.
     */
    @SuppressLint("ValidFragment")
    public ImageGalleryFragment() {
        isMe = true;
    }

    @SuppressLint("ValidFragment")
    public ImageGalleryFragment(String userPhoneNumber) {
        mUserPhoneNumber = userPhoneNumber;
        isMe = false;
        // Each constructor also keeps its values as the arguments, so a grid made again after a
        // restart shows the same photos.
        Bundle arguments = new Bundle();
        arguments.putBoolean("IS_ME", false);
        arguments.putLong("group_id", 0);
        arguments.putString("USERPHONENUMBER", userPhoneNumber);
        setArguments(arguments);
    }

    @SuppressLint("ValidFragment")
    public ImageGalleryFragment(int contactID) {
        // The contact is looked up by its id in onAttach, once there is a context to read it with.
        isMe = false;
        Bundle arguments = new Bundle();
        arguments.putBoolean("IS_ME", false);
        arguments.putLong("group_id", 0);
        arguments.putInt("contact_id", contactID);
        setArguments(arguments);
    }

    /**
     * The user's own gallery for one album: isMe stays true and the group id goes into the
     * arguments.
     */
    @SuppressLint("ValidFragment")
    public ImageGalleryFragment(long groupID) {
        isMe = true;
        mGroupID = groupID;
        Bundle arguments = new Bundle();
        arguments.putBoolean("IS_ME", true);
        arguments.putLong("group_id", groupID);
        setArguments(arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The values are restored only when both IS_ME and group_id are present, which each
        // argument-writing constructor ensures; a fragment with no arguments keeps isMe true and
        // group 0. The phone number is read here only for a contact's gallery; otherwise onAttach
        // supplies it.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("IS_ME") && bundle.containsKey("group_id")) {
                isMe = bundle.getBoolean("IS_ME");
                mGroupID = bundle.getLong("group_id");
                if (!isMe && bundle.containsKey("USERPHONENUMBER"))
                    mUserPhoneNumber = bundle.getString("USERPHONENUMBER");
            }
        }
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the upload item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (isMe)
            inflater.inflate(R.menu.menu_image_gallery, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True when the upload item was handled here; any other item returns the superclass's
        // result.
        boolean res = true;
        switch (item.getItemId()) {
            case R.id.upload_photo:
                EasyTracker.getInstance(getActivity()).send(MapBuilder
                        .createEvent("ui_action",     // Event category (required)
                                "click",  // Event action (required)
                                "albums_add_photos",   // Event label
                                null)            // Event value
                        .build()
                );
                showChooseDialog();
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    /**
     * The "which" index of a tapped row is its position in ChooseListAdapter, that is the Title
     * ordinal: 0 for the camera and 1 for the gallery.
     */
    private void showChooseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.add);
        builder.setAdapter(new ChooseListAdapter(getActivity()), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        EasyTracker.getInstance(getActivity()).send(MapBuilder
                                .createEvent("ui_action",     // Event category (required)
                                        "click",  // Event action (required)
                                        "albums_add_from_camera",   // Event label
                                        null)            // Event value
                                .build());
                        // The capture intent names a fresh file as EXTRA_OUTPUT, so the camera
                        // writes the photo there. If the file can't be created, the intent is
                        // started without it and mCurrentPhotoPath is null, so imageFromCamera
                        // later uploads nothing.
                        Thread from_camera = new Thread() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                try {
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                            Uri.fromFile(createImageFile()));
                                } catch (IOException ex) {
                                    mCurrentPhotoPath = null;
                                    Log.e(getClass().getSimpleName(), ex.toString());
                                    // Error occurred while creating the File
                                }
                                // Request code 2 selects imageFromCamera in onActivityResult.
                                ImageGalleryFragment.this.startActivityForResult(intent, 2);
                            }
                        };
                        from_camera.start();
                        break;
                    case 1: {
                        EasyTracker.getInstance(getActivity()).send(MapBuilder
                                .createEvent("ui_action",     // Event category (required)
                                        "click",  // Event action (required)
                                        "albums_add_from_gallery",   // Event label
                                        null)            // Event value
                                .build());

                        Thread from_galley = new Thread() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(getActivity(), MultiImageChooserActivity.class);
                                // Request code 1 selects imageFromGallery, which reads the
                                // chooser's "images" extra.
                                ImageGalleryFragment.this.startActivityForResult(intent, 1);
                            }
                        };
                        from_galley.start();
                        break;
                    }
                }
            }
        });
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap that ends a swipe gesture is ignored, so dismissing by swipe doesn't also open a
        // photo. The viewer receives the tapped grid position.
        if (!mySwipe2DismissTouchListener.isMySwiping()) {
            Intent intent = new Intent(getActivity(), ImageViewActivity.class);
            intent.putExtra("user_id", mUserPhoneNumber);
            intent.putExtra("position", position);
            intent.putExtra("group_id", mGroupID);
            // All fragment arguments, if any, are forwarded, so the viewer gets the same keys as
            // this fragment. These may overwrite the explicit extras set above.
            if (getArguments() != null)
                intent.putExtras(getArguments());
            startActivity(intent);
            FlurryAgent.logEvent("visit_photos_ preview");
        }

    }

    /**
     * The name is "IMG_" plus date and time digits; createTempFile adds its own unique digits and
     * ".jpg", so two shots in the same second still get different files.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(System.currentTimeMillis());
        String imageFileName = "IMG_" + timeStamp;
        // When getAlbumDir returns null, File.createTempFile falls back to the system's default
        // temporary directory.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                getAlbumDir()      /* directory */
        );

        // Remember the path for handling the camera result
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Returns a folder named after R.string.album_name under the public DCIM directory, creating
     * it when needed. It returns null when external storage isn't mounted or the folder can
     * neither be made nor found.
     */
    private File getAlbumDir() {
        File storageDir = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            storageDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM), getAlbumName());

            if (storageDir != null) {
                // mkdirs also returns false when the folder already exists, so exists() tells that
                // case apart from a real failure.
                if (!storageDir.mkdirs()) {
                    if (!storageDir.exists()) {
                        Log.d("CameraSample", "failed to create directory");
                        return null;
                    }
                }
            }

        } else {
            Log.v(getString(R.string.app_name), "External storage is not mounted READ/WRITE.");
        }

        return storageDir;
    }

    private String getAlbumName() {
        return getString(R.string.album_name);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(getClass().getSimpleName(), "onActivityResult| resultCode = " + resultCode + "| requestCode = " + requestCode + "| data = " + data);
        // Results other than RESULT_OK, such as a cancelled camera or chooser, are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1: {
                    EasyTracker.getInstance(getActivity()).send(MapBuilder
                            .createEvent("Actions",     // Event category (required)
                                    "Photo added",  // Event action (required)
                                    "Image",   // Event label
                                    null)            // Event value
                            .build()
                    );
                    imageFromGallery(data);
                    break;
                }
                case 2:
                    EasyTracker.getInstance(getActivity()).send(MapBuilder
                            .createEvent("Actions",     // Event category (required)
                                    "Photo added",  // Event action (required)
                                    "Photo",   // Event label
                                    null)            // Event value
                            .build()
                    );
                    imageFromCamera(data);
                    break;
            }
        }
    }

    /**
     * Reads the photo from the file given to the camera as EXTRA_OUTPUT, registers it with the
     * media scanner, loads it whole into memory and uploads it as a single bundle to mGroupID. If
     * reading fails, only a debug line is written and no upload starts.
     */
    private void imageFromCamera(Intent data) {
        List<UploadImageThread.PhotoUploadBundle> photoUploadBundles = new ArrayList<UploadImageThread.PhotoUploadBundle>();
        if (mCurrentPhotoPath != null) {
            galleryAddPic();
            try {
                File file = new File(mCurrentPhotoPath);
                byte[] byteArray = FileUtils.readFileToByteArray(file);
                photoUploadBundles.add(
                        new UploadImageThread.PhotoUploadBundle(file.getName(), byteArray)
                );
                mUploadImageThread = new UploadImageThread(getActivity(),
                        photoUploadBundles, uploadHandler, mGroupID);
                mUploadImageThread.start();
            } catch (IOException e) {
                ConstsManager.debug(DEBUG, "imageFromCamera " + e.toString());
            }
        }
    }

    /**
     * Asks the media scanner to index the new file so the photo also shows in the system gallery.
     */
    private void galleryAddPic() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mCurrentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        getActivity().sendBroadcast(mediaScanIntent);
    }

    /**
     * The chooser returns file paths under "images". The counter advances only after a file is
     * read, and the first failure ends the loop, so only the paths read before it are uploaded:
     * with three paths where the second can't be read, just the first is sent. The upload thread
     * starts even when no bundle was read.
     */
    private void imageFromGallery(Intent data) {

        List<String> photoUriList = (ArrayList<String>) data.getSerializableExtra("images");
        List<UploadImageThread.PhotoUploadBundle> photoUploadBundles = new ArrayList<UploadImageThread.PhotoUploadBundle>();

        for (int i = 0; i < photoUriList.size(); ) {

            try {

                byte[] byteArray = FileUtils.readFileToByteArray(new File(photoUriList.get(i)));
                // The upload name is the last path segment: "/sdcard/DCIM/a.jpg" gives "a.jpg".
                String[] tmp = photoUriList.get(i).split("/");
                photoUploadBundles.add(
                        new UploadImageThread.PhotoUploadBundle(
                                tmp[tmp.length - 1],
                                byteArray)
                );
                i++;
            } catch (Exception e) {
                ConstsManager.debug(DEBUG, "imageFromGallery " + e.toString());
                break;
            }
        }
        mUploadImageThread = new UploadImageThread(getActivity(),
                photoUploadBundles, uploadHandler, mGroupID);
        mUploadImageThread.start();
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1; the stream itself is left open
     * for the caller.
     */
    public byte[] readBytes(InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // this is storage overwritten on each iteration with bytes
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        // we need to know how may bytes were read to write them to the byteBuffer
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        // and then we can return your byte array.
        return byteBuffer.toByteArray();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the adapter's checked cells so the GridAdapter built in onCreateView can restore
        // them from savedInstanceState.
        mAdapter.save(outState);
    }

    @Override
    public void onAttach(Activity activity) {
        // Only the contact-id constructor writes contact_id, so the other non-own galleries keep
        // the number given to their constructor or restored in onCreate.
        super.onAttach(activity);
        // For a gallery made from a contact id the phone number is that contact's, and for the
        // user's own gallery it always comes from stored preferences at attach time. This
        // overrides any value set earlier, and it runs before onCreate and onCreateView use it.
        if (getArguments() != null && getArguments().containsKey("contact_id"))
            mUserPhoneNumber = LocalContactManager.getContactByID(activity, getArguments().getInt("contact_id")).getUserphonenumber();
        else if (isMe)
            mUserPhoneNumber = PreferencesStorage.getInstance(activity).getPhoneNumber();

    }

    /**
     * A new dialog replaces mProgressDialog for each upload. It can't be dismissed by Back; its
     * Cancel button interrupts mUploadImageThread, and how far the upload then goes depends on
     * that thread.
     */
    private void showUploadDialog(int max) {
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setTitle(R.string.upload);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMax(max);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (mUploadImageThread != null)
                            mUploadImageThread.interrupt();
                        dialog.dismiss();
                    }
                }
        );
        mProgressDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh wrapper is made on each resume; onItemClick reads its swiping state before
        // opening a photo.
        mySwipe2DismissTouchListener = new Swipe2DismissListenerWrapper(
                getActivity(), R.id.content);
        mGridView.setOnTouchListener(mySwipe2DismissTouchListener.getTouchListener());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The adapter receives savedInstanceState so cells checked before a restart come back
        // checked.
        mRootView = (FrameLayout) inflater.inflate(R.layout.image_gallery_fragment, container, false);
        mAdapter = new GridAdapter(savedInstanceState, getActivity());
        mGridView = (GridView) mRootView.findViewById(R.id.grid);
        mAdapter.setOnItemClickListener(this);
        mAdapter.setAdapterView(mGridView);

        // mLoadingView, declared in the superclass, must point at the spinner before crossfadeIn
        // runs.
        mLoadingView = mRootView.findViewById(R.id.loading_spinner);
        mEmptyText = (TextView) mRootView.findViewById(R.id.empty_text);
        mEmptyText.setVisibility(View.GONE);

        // The spinner shows and the grid stays hidden until initImageList receives a list.
        crossfadeIn();
        mGridView.setVisibility(View.GONE);
        // Registered here and removed in onDestroy, so the grid receives each list the observer
        // sends while the fragment lives.
        ImageLoadObserver.getInstance().addObserver(this);
        // The 400 ms delay lets the first frame with the spinner draw before the database read and
        // request begin.
        handler.postDelayed(new LoadImages(new InitImageList()), 400);
        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ImageLoadObserver.getInstance().deleteObserver(this);
    }

    /**
     * A null list shows the empty text and leaves the grid as it was; an empty list hides the grid
     * and shows the text; a non-empty list shows the grid. The spinner fades out in every case.
     */
    private void initImageList(ArrayList<ImageBean> imageBeans) {
        if (imageBeans != null) {
            mAdapter.setObjects(imageBeans);
            mAdapter.notifyDataSetChanged();
            if (imageBeans.size() > 0) {
                mGridView.setVisibility(View.VISIBLE);
                mEmptyText.setVisibility(View.GONE);
            } else {
                mGridView.setVisibility(View.GONE);
                mEmptyText.setVisibility(View.VISIBLE);
            }
        } else
            mEmptyText.setVisibility(View.VISIBLE);

        crossfadeOut();
    }

    /**
     * Observer callback. A null payload means rereading the local database for mGroupID and
     * mUserPhoneNumber, while a list payload is shown as it is. It runs on whatever thread
     * notifies, and AddImageToDataBase posts its notification through handler for that reason.
     */
    @Override
    public void update(Observable observable, Object data) {
        ArrayList<ImageBean> imageBeans;
        if (data == null)
            imageBeans = ImageBean.getImageListByGroupID(getActivity(), mGroupID, mUserPhoneNumber);
        else
            imageBeans = (ArrayList<ImageBean>) data;
        initImageList(imageBeans);
    }

    /**
     * Lists the user's albums and, when one is picked, sends a "photo.move" request for the chosen
     * photos to that album, then closes. It must be shown as a child of ImageGalleryFragment,
     * because it reads the parent's phone number and handler through getParentFragment.
     */
    @SuppressLint("ValidFragment")
    public static class ChooseAlbumDialogFragment extends DialogFragment implements android.widget.AdapterView.OnItemClickListener {

        private ArrayList<ImageBean> moveImages;
        private ArrayList<ImageAlbumBean> mAlbumBeans;

        /**
         * Used on recreation; onCreate then rebuilds moveImages from the stored ids.
         */
        public ChooseAlbumDialogFragment() {
        }

        public ChooseAlbumDialogFragment(ArrayList<ImageBean> imageBeans) {
            this.moveImages = imageBeans;
            // The ids are also kept as the argument, for a dialog made again after a restart.
            long[] ids = new long[imageBeans.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = imageBeans.get(i).getId();
            }
            Bundle arguments = new Bundle();
            arguments.putLongArray("images", ids);
            setArguments(arguments);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Made again after a restart: the move request needs only the photos' ids.
            if (moveImages == null) {
                moveImages = new ArrayList<ImageBean>();
                for (long id : getArguments().getLongArray("images")) {
                    ImageBean imageBean = new ImageBean();
                    imageBean.setId(id);
                    moveImages.add(imageBean);
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            getDialog().setTitle(R.string.choose_album);
            View rootView = inflater.inflate(R.layout.list, container, false);
            ListView listView = (ListView) rootView.findViewById(android.R.id.list);
            // The names are listed in the same order as mAlbumBeans, so a row position indexes
            // straight into that list.
            mAlbumBeans = ImageAlbumBean.getAlbums(getActivity(), ((ImageGalleryFragment) getParentFragment()).mUserPhoneNumber);
            String[] names = new String[mAlbumBeans.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = mAlbumBeans.get(i).getName();
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_selected_item, names);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            return rootView;
        }

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            try {
                // The tapped row's album becomes the target group, both in the request and in the
                // MoveImages object that handles the reply.
                long moveGroupID = mAlbumBeans.get(position).getId();
                PreferencesStorage storage = PreferencesStorage.getInstance(getActivity());
                JSONObject json = new JSONObject();
                json.put("action", "photo.move");
                json.put("phonenumber", storage.getPhoneNumber());
                json.put("auth", storage.getAuth());
                json.put("group", moveGroupID);
                JSONArray photos = new JSONArray();
                for (ImageBean imageBean : moveImages) {
                    JSONObject photo = new JSONObject();
                    photo.put("id", imageBean.getId());
                    photos.put(photo);
                }
                json.put("photos", photos);
                // The reply goes to the parent fragment's handler.
                RequestThread load = new RequestThread(
                        json.toString(),
                        ((ImageGalleryFragment) getParentFragment()).handler,
                        getActivity(),
                        new ImageBean.MoveImages(getActivity(), moveGroupID)
                );
                load.start();
            } catch (JSONException e) {
                // A JSON failure only shows a toast; the dialog closes either way.
                Toast.makeText(getActivity(), R.string.create_request_error, Toast.LENGTH_SHORT).show();
            }
            dismiss();
        }
    }

    /**
     * Multi-choice adapter for the grid. Cells are square and three fit across the screen; only
     * the own gallery's cells are checkable, and its contextual menu offers share, remove and
     * move.
     */
    private class GridAdapter extends MultiChoiceBaseAdapter {
        private List<ImageBean> mImageBeans;
        private AQuery mAQuery;
        private int mDisplayWidth;
        private LayoutInflater mInflater;

        /**
         * Takes an initial list; the two-argument form leaves mImageBeans null until setObjects,
         * and getCount reports 0 until then.
         */
        public GridAdapter(Bundle savedInstanceState, Context context, List<ImageBean> imageBeans) {
            super(savedInstanceState);
            mImageBeans = imageBeans;
            init(context);

        }

        public GridAdapter(Bundle savedInstanceState, Context context) {
            super(savedInstanceState);
            init(context);
        }

        private void init(Context context) {
            mInflater = LayoutInflater.from(context);
            mAQuery = new AQuery(context);
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // Cell side = (display width − 4 dp in pixels) / 3; for example, if 4 dp comes to 12
            // px on a 1080 px wide screen, each cell is (1080 − 12) / 3 = 356 px.
            mDisplayWidth = (display.getWidth() - ConstsManager.convertDP2PX(getActivity(), 4)) / 3;
        }

        @Override
        public boolean isItemCheckable(int position) {
            // Checking cells is allowed only in the own gallery, so a contact's gallery never
            // starts the contextual menu.
            return isMe;
        }

        public void setObjects(ArrayList<ImageBean> imageBeans) {
            mImageBeans = imageBeans;
        }

        public void onDestroyActionMode(ActionMode mode) {
            super.onDestroyActionMode(null);
        }


        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater menuInflater = mode.getMenuInflater();
            menuInflater.inflate(R.menu.cab_menu_image_gallery, menu);
            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed here.
            return false;
        }

        @Override
        public int getCount() {
            // A null list is read as empty by catching the NullPointerException, so the grid can
            // be drawn before any data arrives.
            int res = 0;
            try {
                res = mImageBeans.size();
            } catch (NullPointerException e) {

            }
            return res;
        }

        @Override
        public ImageBean getItem(int i) {
            return mImageBeans.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every item reports id 0; onActionItemClicked reads the checked set as positions, not
            // as these ids.
            return 0;
        }

        @Override
        public View getViewImpl(int i, View view, ViewGroup viewGroup) {
            // Layout and size are set only when a view is inflated; recycled views keep their
            // square size and get only new content below.
            if (view == null) {
                if (isMe)
                    view = mInflater.inflate(R.layout.image_gallery_item_for_me, viewGroup, false);
                else
                    view = mInflater.inflate(R.layout.image_gallery_item, viewGroup, false);

                view.getLayoutParams().height = mDisplayWidth;
                view.getLayoutParams().width = mDisplayWidth;
            }
            ImageView imageView = (ImageView) view.findViewById(R.id.image);
            // The image URL is requested for the cell's pixel width, and AQuery loads it with both
            // its memory and file caches on, with no target width or fallback image, handing the
            // bitmap to ImageBean's callback.
            String loadUrl = getItem(i).getImageURLForGrid(mDisplayWidth, viewGroup.getContext());
            ConstsManager.debug("GridAdapter", "loadUrl: " + loadUrl);
            mAQuery.id(imageView).image(
                    loadUrl,
                    true, true, 0, 0,
                    new ImageBean.ImageBitmapAjaxCallback(getContext(),
                            getItem(i), mDisplayWidth, mDisplayWidth));

            // The indicator is shown only when the photo's allowed value maps to to_anyone; it is
            // set on every bind because recycled views may carry the previous cell's state.
            if (isMe) {
                if (ImageBean.ALLOWED.init(getItem(i).getAllowed()).equals(ImageBean.ALLOWED.to_anyone))
                    view.findViewById(R.id.allowed_indicator).setVisibility(View.VISIBLE);
                else
                    view.findViewById(R.id.allowed_indicator).setVisibility(View.GONE);
            }
            return view;
        }

        /**
         * Collects the ids of the checked positions in the set's order. Share opens
         * ShareContactListActivity with the id array as "images"; remove hands the ids to
         * ImageBean.remove with the fragment's handler; move opens ChooseAlbumDialogFragment as a
         * child fragment so it can reach this fragment. The selection ends after any item.
         */
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            Set<Long> positions = getCheckedItems();
            // Sized to the checked count; the share and remove loops fill it from index 0 in
            // order.
            long[] ids = new long[getCheckedItemCount()];
            ArrayList<ImageBean> moved;
            int i = 0;
            switch (item.getItemId()) {
                case R.id.share:
                    for (Long position : positions) {
                        ImageBean imageBean = (ImageBean) mGridView.getAdapter().getItem(position.intValue());
                        ids[i] = imageBean.getId();
                        ++i;
                    }
                    Intent intent = new Intent(getActivity(), ShareContactListActivity.class);
                    intent.putExtra("images", ids);
                    startActivity(intent);
                    break;
                case R.id.remove:
                    for (Long position : positions) {
                        ImageBean imageBean = (ImageBean) mGridView.getAdapter().getItem(position.intValue());
                        ids[i] = imageBean.getId();
                        ++i;
                    }
                    ImageBean.remove(getActivity(), handler, ids);
                    break;
                case R.id.move:
                    moved = new ArrayList<ImageBean>(getCheckedItemCount());
                    for (Long position : positions) {
                        ImageBean imageBean = getItem(position.intValue());
                        moved.add(imageBean);
                    }
                    ChooseAlbumDialogFragment albumDialogFragment = new ChooseAlbumDialogFragment(moved);
                    albumDialogFragment.show(getChildFragmentManager(), "moveImages");
                    break;

            }
            mode.finish();
            return true;

        }

    }

    /**
     * Rows for the choose dialog, one per Title constant, each with its text and a theme-resolved
     * icon on the left.
     */
    private class ChooseListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Drawable mFromCamera;
        private Drawable mFromGallery;

        public ChooseListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);

            // Resolve the item icons from the current theme
            TypedArray ta = context.getTheme().obtainStyledAttributes(CHOOSE_ICON_ATTRS);
            try {
                mFromCamera = ta.getDrawable(0);
                mFromGallery = ta.getDrawable(1);
            } finally {
                // The TypedArray is returned to the pool even if reading a drawable throws.
                ta.recycle();
            }
        }

        @Override
        public int getCount() {
            // One row per Title constant, so a row's position is also its ordinal and the "which"
            // value in showChooseDialog.
            return Title.values().length;
        }

        @Override
        public Title getItem(int position) {
            return Title.values()[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.robototextview_listitem, parent, false);
            }

            RobotoTextView textView = (RobotoTextView) convertView;
            switch (getItem(position)) {
                case from_camera:
                    textView.setText(R.string.from_camera);
                    textView.setCompoundDrawablesWithIntrinsicBounds(mFromCamera, null, null, null);
                    break;
                case from_galley:
                    textView.setText(R.string.from_gallery);
                    textView.setCompoundDrawablesWithIntrinsicBounds(mFromGallery, null, null, null);
                    break;
            }
            return convertView;
        }
    }

    /**
     * Declaration order fixes row order: from_camera is row 0 and from_galley row 1, matching the
     * switch in showChooseDialog.
     */
    enum Title {
        from_camera, from_galley
    }

    /**
     * Handles the "photo.list" reply held in mResponseBean, a field inherited from
     * AbsInitRunnable. With no errors and status found, the list is stored on a new thread.
     * Otherwise each error is checked, and not_found clears the cached photos of this album and
     * owner and notifies observers so the grid shows empty.
     */
    private class InitImageList extends AbsInitRunnable {

        @Override
        public void run() {
            if ((mResponseBean.getErrors() == null) && (mResponseBean.getStatus().equals(ResponseStatus.found))) {
                ArrayList<ImageBean> list = (ArrayList<ImageBean>) mResponseBean.getImageBeans();
                Thread addImageToDataBase = new Thread(new AddImageToDataBase(getActivity(), list));
                addImageToDataBase.start();
            } else for (Errors error : mResponseBean.getErrors()) {
                if (error.equals(Errors.not_found)) {
                    ImageBean.deleteByGroup(getActivity(), mGroupID, mUserPhoneNumber);
                    ImageLoadObserver.getInstance().imagesLoad();
                }

            }

        }
    }

    /**
     * First pushes any cached photos to observers so the grid fills at once, then sends
     * "photo.list" for mGroupID; the reply is parsed by ImageListParser and handed to the wrapped
     * runnable. The userphonenumber field is added only for a contact's gallery.
     */
    private class LoadImages implements Runnable {
        private AbsInitRunnable mRunnable;

        public LoadImages(AbsInitRunnable runnable) {
            mRunnable = runnable;
        }

        @Override
        public void run() {
            {

                ArrayList<ImageBean> list = ImageBean.getImageListByGroupID(getActivity(), mGroupID, mUserPhoneNumber);
                // Only a non-empty cached list is sent; otherwise the spinner stays until the
                // server reply.
                if ((list != null) && (list.size() > 0))
                    ImageLoadObserver.getInstance().imagesLoad(list);
            }
            PreferencesStorage storage = PreferencesStorage.getInstance(getActivity());
            JSONObject json = new JSONObject();
            try {
                json.put("action", "photo.list");
                json.put("phonenumber", storage.getPhoneNumber());
                json.put("auth", storage.getAuth());
                if (!isMe)
                    json.put("userphonenumber", mUserPhoneNumber);
                json.put("group", mGroupID);
                RequestThread load = new RequestThread(
                        json.toString(),
                        handler,
                        getActivity(),
                        new ImageListParser(),
                        mRunnable
                );
                load.start();
            } catch (JSONException e) {
                Toast.makeText(getActivity(), R.string.error_to_responce_data, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs off the main thread. Given a list, it deletes the cached rows for this album and owner,
     * then inserts each bean tagged with mUserPhoneNumber. It then rereads the table and posts the
     * result through handler, so observers, this fragment included, get the fresh list on the
     * handler's thread. With a null list nothing is deleted, but the reread and post still happen.
     */
    private class AddImageToDataBase implements Runnable {
        private Context context;
        private ArrayList<ImageBean> imageBeans;

        public AddImageToDataBase(Context context, ArrayList<ImageBean> imageBeans) {
            this.context = context;
            this.imageBeans = imageBeans;
        }

        @Override
        public void run() {
            if (imageBeans != null) {
                // Deleting first means photos gone from the server also leave the cache, instead
                // of staying beside the new rows.
                ImageBean.deleteByGroup(getActivity(), mGroupID, mUserPhoneNumber);
                // записываем данные в таблицу
                for (ImageBean imageBean : imageBeans) {
                    imageBean.setUserphonenumber(mUserPhoneNumber);
                    ImageBean.insert(context, imageBean);

                }
            }

            final ArrayList<ImageBean> beans = ImageBean.getImageListByGroupID(context, mGroupID, mUserPhoneNumber);

            handler.post(new Runnable() {

                @Override
                public void run() {
                    ImageLoadObserver.getInstance().imagesLoad(beans);

                }
            });
        }

    }
}
