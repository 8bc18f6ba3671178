/*
 * Shows one user's photos from a single album as a swipeable pager, with a sliding drawer
 * underneath for the current photo's comments, like count and comment box. onCreate loads the
 * ImageBean list for the album and user and builds either the owner view (rename, visibility
 * toggle, no like button) or the viewer view (contact title and like button). Nearly every method
 * reads mImageBeans at mPosition, and onPageSelected keeps that index, the header and the counters
 * in step with the pager. Server work goes through RequestThread with the shared handler, and each
 * reply is handled by one of the AbsInitRunnable subclasses below, which read the inherited
 * mResponseBean. Opening the drawer first shows comments cached in the database and then asks the
 * server for the list.
 */
package ru.garvetor.mysender;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NavUtils;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

import ru.garvetor.mysender.DataManagement.LocalContactManager;
import ru.garvetor.mysender.adapter.CommentsAdapter;
import ru.garvetor.mysender.adapter.ImagePagerAdapter;
import ru.garvetor.mysender.beans.CommentBean;
import ru.garvetor.mysender.beans.ContactBean;
import ru.garvetor.mysender.beans.ImageAlbumBean;
import ru.garvetor.mysender.beans.ImageBean;
import ru.garvetor.mysender.contact.ContactPagerActivity;
import ru.garvetor.mysender.enums.ResponseStatus;
import ru.garvetor.mysender.parsers.CommentsListParser;
import ru.garvetor.mysender.parsers.UpdatePhotoParser;
import ru.garvetor.mysender.threads.AbsInitRunnable;
import ru.garvetor.mysender.threads.RequestThread;
import ru.garvetor.mysender.ui.ClickableSlidingDrawer;
import ru.garvetor.mysender.ui.ViewPagerWithDisabledSwipe;
import ru.garvetor.mysender.utils.ConstsManager;
import ru.garvetor.mysender.utils.PreferencesStorage;
import ru.garvetor.mysender.utils.Utils;

public class ImageViewActivity extends StatisticActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, SlidingDrawer.OnDrawerOpenListener, SlidingDrawer.OnDrawerCloseListener, Observer {

    /**
     * Photos of one album for one user, loaded once in onCreate; the pager, counters, menu and
     * dialogs all index into this list.
     */
    private List<ImageBean> mImageBeans;
    /**
     * Pager whose swiping is switched off while the comment drawer is open and switched back on
     * when it closes.
     */
    private ViewPagerWithDisabledSwipe mViewPager;
    private CommentsAdapter mCommentsAdapter;
    private ListView mListView;
    private TextView mEmptyTitle;
    private ImageButton mSendComment;
    private EditText mInputComment;
    private TextView mHeadText;
    /**
     * Drawer holding the comment list and input; its open and close callbacks drive comment
     * loading, swipe locking and keyboard hiding.
     */
    private ClickableSlidingDrawer mDrawer;
    private ProgressBar mProgressBar;
    private TextView mLikedTitle;
    private TextView mLikeCount;
    private Button mLikeButton;
    /**
     * Index into mImageBeans of the photo on screen, updated by onPageSelected and read by nearly
     * every method and inner runnable.
     */
    private int mPosition;
    /**
     * Owner of the album, taken from the intent; it is compared with the device's own phone number
     * to set isMe and is sent as userphonenumber in comment requests.
     */
    private String mUserID;
    private long mGroupID;
    private TextView mCommentCount;
    private boolean isMe = false;
    /**
     * Only assigned when isMe, so it stays null on a viewer's screen.
     */
    private Menu mMenu;
    /**
     * Set when a visibility change is sent and cleared in update(), so repeated taps on the
     * allowed item send no second request while the first is pending.
     */
    private boolean isChangingAllowed = false;
    /**
     * Runs the delayed drawer hint and comment loading on the main thread, and is handed to
     * RequestThread and ImageBean calls that take a handler.
     */
    private Handler handler = new Handler();

    /**
     * Builds the screen in a fixed order: views and listeners first, then the intent extras that
     * pick the photo list, then the pager adapter, which needs both the list and isMe. Observer
     * registration comes last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(Utils.getThemeResourse(getApplicationContext(),
                R.attr.theme_color))));
        setContentView(R.layout.image_view_activity);
        mEmptyTitle = (TextView) findViewById(R.id.empty_text);
        mInputComment = (EditText) findViewById(R.id.input_message);
        mSendComment = (ImageButton) findViewById(R.id.send_message);
        mSendComment.setOnClickListener(this);
        mHeadText = (TextView) findViewById(R.id.head_text);
        mDrawer = (ClickableSlidingDrawer) findViewById(R.id.slidingDrawer);
        mDrawer.setOnDrawerOpenListener(this);
        mDrawer.setOnDrawerCloseListener(this);
        mListView = (ListView) findViewById(R.id.listview);
        mProgressBar = (ProgressBar) findViewById(R.id.loading_spinner);
        mProgressBar.setVisibility(View.GONE);
        mLikedTitle = (TextView) findViewById(R.id.like_title);
        mLikeCount = (TextView) findViewById(R.id.like_count);
        mLikeButton = (Button) findViewById(R.id.like);
        mLikeButton.setOnClickListener(this);
        mDrawer.addHandleButton(mLikeButton);
        mCommentCount = (TextView) findViewById(R.id.commnent_count);
        mCommentsAdapter = new CommentsAdapter(getBaseContext());
        mListView.setAdapter(mCommentsAdapter);
        mViewPager = (ViewPagerWithDisabledSwipe) findViewById(R.id.viewpager);
        mViewPager.setOnPageChangeListener(this);
        // Extras carry user_id, position and group_id; without them mImageBeans stays unset.
        Bundle arguments = getIntent().getExtras();
        if (arguments != null) {
            mUserID = arguments.getString("user_id");
            mPosition = arguments.getInt("position");
            mGroupID = arguments.getLong("group_id");
            mImageBeans = ImageBean.getImageListByGroupID(getBaseContext(), mGroupID,
                    mUserID);
            // An out-of-range start index falls back to the first photo, so with 3 photos a
            // position of 5 opens photo 0.
            if (mPosition >= mImageBeans.size()) {
                mPosition = 0;
            }
            mHeadText.setText(mImageBeans.get(mPosition).getName());
            setCommentCount();
            // The viewer counts as the owner only when the album's user ID equals the phone number
            // stored in preferences.
            if (mUserID.equals(PreferencesStorage.getInstance(getBaseContext()).getPhoneNumber())) {
                isMe = true;
            } else {
                isMe = false;
            }
            ImageAlbumBean album = ImageAlbumBean.getAlbum(getBaseContext(), mUserID,
                    mGroupID);
            // The owner's title is the album name and the like button is hidden. A viewer sees the
            // contact's name and avatar with the album as subtitle, provided the contact exists
            // locally.
            if (isMe) {
                if (album != null) {
                    getSupportActionBar().setTitle(album.getName());
                }
                mLikeButton.setVisibility(View.GONE);
                mLikedTitle.setVisibility(View.VISIBLE);
            } else {
                ContactBean contactBean = LocalContactManager
                        .getContactByPhonenumber(getBaseContext(),
                                mUserID);
                if (contactBean != null) {
                    getSupportActionBar().setTitle(contactBean.getSortName());
                    getSupportActionBar().setLogo(
                            contactBean.getAvatar(
                                    getBaseContext(),
                                    getResources().getDrawable(
                                            R.drawable.ic_contact_picture)));
                    if (album != null) {
                        getSupportActionBar().setSubtitle(album.getName());
                    }
                }
                mLikeButton.setVisibility(View.VISIBLE);
                mLikedTitle.setVisibility(View.GONE);
            }
            // Runs after the owner/viewer branch because it shows or hides the like button again
            // for a viewer based on the photo's liked flag.
            setLikeCount();
            // The hint key is the user ID joined with the group ID as text, so user "555" and
            // group 12 give "55512". The hint only runs above API 11 and only for albums not yet
            // marked as overlooked.
            if (Build.VERSION.SDK_INT > 11 && !PreferencesStorage.getInstance(getBaseContext()).isOverlookedAlbum(mUserID + mGroupID)) {
                // Drawer hint: it opens 500 ms after creation and closes 1500 ms after opening.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mDrawer.animateOpen();
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                mDrawer.animateClose();
                            }
                        }, 1500);

                    }
                }, 500);
            }
        }
        // getWorkHeight is passed so the adapter can size pages to the area left above the drawer.
        ImagePagerAdapter imagePagerAdapter = new ImagePagerAdapter(this, mImageBeans,
                isMe, mUserID, getWorkHeight());
        mViewPager.setAdapter(imagePagerAdapter);
        mViewPager.setCurrentItem(mPosition);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Registered so update() runs when an image's allowed state changes, until onDestroy.
        ImageBean.ImageUpdateObserver.getInstance().addObserver(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ImageBean.ImageUpdateObserver.getInstance().deleteObserver(this);
    }

    /**
     * Returns the display height minus a fixed 144 dp frame, plus the value from
     * getStatusBarHeight. For example, if the screen is 800 px, the frame converts to 216 px and
     * the status bar term to 72 px, the result is 800 - 216 + 72 = 656 px.
     */
    private int getWorkHeight() {
        int frameHeight = ConstsManager.convertDP2PX(getBaseContext(), 144);
        Display display = getWindowManager().getDefaultDisplay();
        int workHeight;
        // Display.getSize exists from API 13; older devices use the deprecated getHeight.
        if (Build.VERSION.SDK_INT >= 13) {
            Point size = new Point();
            display.getSize(size);
            workHeight = size.y;
        } else {
            workHeight = display.getHeight();
        }
        return workHeight - frameHeight + getStatusBarHeight();
    }

    /**
     * Picks a status bar size in dp from the density bucket (low 24, medium 32, high and any other
     * 48) and converts it to pixels with ConstsManager.
     */
    private int getStatusBarHeight() {
        int result=0;
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        switch (metrics.densityDpi) {
        case DisplayMetrics.DENSITY_LOW:
            result += ConstsManager.convertDP2PX(getBaseContext(), 24);
            break;
        case DisplayMetrics.DENSITY_MEDIUM:
            result += ConstsManager.convertDP2PX(getBaseContext(), 32);
            break;
        case DisplayMetrics.DENSITY_HIGH:
            result += ConstsManager.convertDP2PX(getBaseContext(), 48);
            break;
        default:
            result += ConstsManager.convertDP2PX(getBaseContext(), 48);
            break;
        }
        return result;
    }

    /**
     * An empty label is shown for zero likes instead of "0". For viewers it also swaps the like
     * button and the liked title, so an already liked photo shows only the title.
     */
    private void setLikeCount() {
        long likeCount = mImageBeans.get(mPosition).getLikeCount();
        if (likeCount > 0) {
            mLikeCount.setText(String.valueOf(likeCount));
        } else {
            mLikeCount.setText("");
        }
        if (!isMe)
            if (mImageBeans.get(mPosition).isLiked()) {
                mLikeButton.setVisibility(View.GONE);
                mLikedTitle.setVisibility(View.VISIBLE);
            } else {
                mLikeButton.setVisibility(View.VISIBLE);
                mLikedTitle.setVisibility(View.GONE);
                mLikeButton.setText(R.string.like);
            }
    }

    /**
     * Like setLikeCount, it leaves the counter blank when the current photo has no comments.
     */
    private void setCommentCount() {
        long commentCount = mImageBeans.get(mPosition).getCommentCount();
        if (commentCount > 0) {
            mCommentCount.setText(String.valueOf(commentCount));
        } else {
            mCommentCount.setText("");
        }
    }

    /**
     * Only the owner gets the image menu; its allowed icon is taken from the current photo's
     * visibility code through ImageBean.ALLOWED.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        boolean result;
        if (isMe) {
            getMenuInflater().inflate(R.menu.menu_image_view, menu);
            mMenu = menu;
            mMenu.findItem(R.id.allowed).setIcon(
                    ImageBean.ALLOWED
                            .init(mImageBeans.get(mPosition).getAllowed())
                            .getIcon(this));
            result = true;
        } else {
            result = super.onCreateOptionsMenu(menu);
        }
        return result;
    }

    /**
     * Share, edit and allowed fall through to the superclass after handling, while home returns
     * early without calling it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case R.id.share:
            EasyTracker.getInstance(this).send(
                    MapBuilder
                            .createEvent("ui_action", "click", "photos_view_share", null)
                            .build());
            // The share screen receives a one-element array holding just the current photo's ID.
            Intent share = new Intent(getApplicationContext(), ShareContactListActivity.class);
            long[] images = new long[1];
            images[0] = mImageBeans.get(mPosition).getId();
            share.putExtra("images", images);
            startActivity(share);
            break;

        // Up navigation depends on the LAUNCH_FROM extra: contact view and message list are
        // started explicitly, and main uses NavUtils to go up within the same task.
        case android.R.id.home:
            if (isMe) {
                EasyTracker.getInstance(this).send(
                        MapBuilder
                                .createEvent("ui_action", "click", "photos_home", null)
                                .build());
            } else {
                EasyTracker.getInstance(this).send(
                        MapBuilder
                                .createEvent("ui_action", "click", "contact_photos_home", null)
                                .build());
            }
            if (getIntent().getExtras() != null) {
                String from = getIntent().getStringExtra("LAUNCH_FROM");
                Intent upIntent = new Intent();
                if (from.equals("FROM_CONTACT_VIEW")) {
                    upIntent.setClass(this, ContactPagerActivity.class);
                    startActivity(upIntent);
                } else if (from.equals("FROM_MESSAGE_LIST")) {
                    upIntent.setClass(this, MessageListActivity.class);
                    startActivity(upIntent);
                } else if (from.equals("FROM_MAIN")) {
                    NavUtils.navigateUpFromSameTask(this);
                }
            }

            return result;
        // Opens the rename dialog, which reads this activity's list and position itself.
        case R.id.edit:
            EasyTracker.getInstance(this).send(
                    MapBuilder
                            .createEvent("ui_action", "click", "photos_view_edit", null)
                            .build());
            RenamePhotoDialogFragment renameFragment = new RenamePhotoDialogFragment();
            renameFragment.show(getSupportFragmentManager(), "rename");
            break;
        // Toggles the current photo between to_anyone and to_friends and swaps the item for a
        // progress view until update() restores the icon.
        case R.id.allowed:
            EasyTracker.getInstance(this).send(
                    MapBuilder
                            .createEvent("ui_action", "click", "photos_view_allowed", null)
                            .build());
            if (!isChangingAllowed) {
                isChangingAllowed = true;
                MenuItemCompat
                        .setActionView(item, R.layout.refresh_menuitem);
                // Only these two states are swapped; any other visibility code sends nothing.
                switch (ImageBean.ALLOWED.init(mImageBeans.get(mPosition).getAllowed())) {
                case to_anyone:
                    ImageBean.setAllowed(getBaseContext(), handler, mImageBeans.get(mPosition),
                            ImageBean.ALLOWED.to_friends.getCode());
                    break;
                case to_friends:
                    ImageBean.setAllowed(getBaseContext(), handler, mImageBeans.get(mPosition),
                            ImageBean.ALLOWED.to_anyone.getCode());
                    break;

                default:
                    break;
                }
            }
            break;
        default:
            break;
        }

        result = super.onOptionsItemSelected(item);
        return result;
    }

    private void showChoseeAllowedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(ImageBean.ALLOWED.getTitles(getBaseContext()),
                ImageBean.ALLOWED.init(mImageBeans.get(mPosition).getAllowed()).ordinal(),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which != ImageBean.ALLOWED
                                .init(mImageBeans.get(mPosition).getAllowed()).ordinal()) {
                            ImageBean.setAllowed(getBaseContext(), handler,
                                    mImageBeans.get(mPosition),
                                    ImageBean.ALLOWED.values()[which].getCode());
                            dialog.dismiss();
                        }
                    }
                });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setTitle(R.string.allowed);
        builder.create().show();
    }

    /**
     * Called when the drawer opens. With no comments recorded on the photo it just shows the empty
     * text. Otherwise it shows the spinner only if the adapter is still empty and queues
     * LoadCommnent 200 ms later on the handler.
     */
    private void initCommentList() {
        if (mImageBeans.get(mPosition).getCommentCount() > 0) {
            mEmptyTitle.setVisibility(View.GONE);
            if (mCommentsAdapter != null && mCommentsAdapter.getCount() > 0) {
                mProgressBar.setVisibility(View.GONE);
            } else {
                mProgressBar.setVisibility(View.VISIBLE);
            }
            handler.postDelayed(new LoadCommnent(), 200);
        } else {
            mEmptyTitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Back closes an open drawer first; only a second press reaches the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        if (keyCode == KeyEvent.KEYCODE_BACK && mDrawer.isOpened()) {
            mDrawer.close();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Метод заполнения списка комментариев
     *
     * @param commentBeans
     */
    private void initCommentList(ArrayList<CommentBean> commentBeans) {
        // An empty or null list keeps whatever the adapter already shows; the spinner is hidden
        // either way.
        if (commentBeans != null && commentBeans.size() > 0) {
            mCommentsAdapter.setObjects(commentBeans);
            mCommentsAdapter.notifyDataSetChanged();
            mProgressBar.setVisibility(View.GONE);
        }
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Handles the comment send button and the like button, the two views that use this activity as
     * their click listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.send_message:
            if (isMe) {
                EasyTracker.getInstance(this).send(
                        MapBuilder
                                .createEvent("ui_action", "click", "photos_send_comment", null)
                                .build());
            } else {
                EasyTracker.getInstance(this).send(
                        MapBuilder
                                .createEvent("ui_action", "click", "contact_photos_send_comment", null)
                                .build());
            }

            // Text is trimmed, so a comment of only spaces is ignored and sends no request.
            String commentText = mInputComment.getEditableText().toString()
                    .trim();
            if (commentText.length() > 0) {
                PreferencesStorage prefs = PreferencesStorage
                        .getInstance(ImageViewActivity.this);
                JSONObject request = new JSONObject();
                try {
                    long photoID = mImageBeans.get(mPosition).getId();
                    request.put("action", "photo.comment.add");
                    request.put("phonenumber",
                            prefs.getPhoneNumber());
                    request.put("auth", prefs.getAuth());
                    request.put("userphonenumber", mUserID);
                    request.put("id", photoID);
                    request.put("text",
                            commentText);
                    // The local CommentBean (text, own phone number, photo ID) is built now and
                    // only gets its server ID and a place in the list when HandleSendComment runs.
                    RequestThread requestThread = new RequestThread(
                            request.toString(), handler,
                            ImageViewActivity.this, new HandleSendComment(new CommentBean(
                                    commentText, PreferencesStorage.getInstance(
                                            getBaseContext()).getPhoneNumber(),
                                    photoID)));
                    requestThread.start();
                } catch (Exception e) {
                    // Errors raised while building the request or starting the thread end up here
                    // as a toast.
                    Toast.makeText(ImageViewActivity.this,
                            R.string.create_request_error, Toast.LENGTH_SHORT)
                            .show();
                }
            }
            break;
        case R.id.like:
            EasyTracker.getInstance(this).send(
                    MapBuilder.createEvent("ui_action", "click", "photos_like", null)
                            .build());
            // The current liked flag goes with the request, and LikedInit applies the resulting
            // status to the same bean.
            ImageBean.like(getBaseContext(), handler, mImageBeans.get(mPosition),
                    new LikedInit(getBaseContext(), mImageBeans.get(mPosition)),
                    mImageBeans.get(mPosition).isLiked());
            break;

        }

    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    /**
     * Keeps the screen in step with the new page: the old photo's comments are cleared from the
     * adapter, and the header, like count, allowed icon and comment count are reloaded for the new
     * index.
     */
    @Override
    public void onPageSelected(int position) {
        mPosition = position;
        mCommentsAdapter.setObjects(null);
        mCommentsAdapter.notifyDataSetChanged();
        mEmptyTitle.setVisibility(View.GONE);
        mHeadText.setText(mImageBeans.get(mPosition).getName());
        setLikeCount();
        // mMenu is only assigned for the owner, so on a viewer's screen this lookup throws and the
        // empty catch skips the icon update.
        try {
            mMenu.findItem(R.id.allowed).setIcon(
                    ImageBean.ALLOWED
                            .init(mImageBeans.get(mPosition).getAllowed())
                            .getIcon(this));
        } catch (Exception e) {
        }
        setCommentCount();
    }

    /**
     * Swipe is disabled while the drawer is open, so mPosition cannot change under the comment
     * list being loaded.
     */
    @Override
    public void onDrawerOpened() {
        initCommentList();
        mViewPager.setSwipeEnabled(false);

    }

    /**
     * Hides the keyboard left by the comment field and allows paging again.
     */
    @Override
    public void onDrawerClosed() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(
                mInputComment.getWindowToken(), 0);
        mViewPager.setSwipeEnabled(true);
    }

    /**
     * Handles the server's comment list. Non-empty results are written to the database on a
     * separate thread and shown with the newest first. With an empty reply the empty text appears
     * only if nothing is already displayed.
     */
    private class InitCommentsList extends AbsInitRunnable {

        @Override
        public void run() {
            ArrayList<CommentBean> commentBeans = (ArrayList<CommentBean>) mResponseBean
                    .getCommentBeans();
            if (commentBeans != null && commentBeans.size() > 0) {
                Thread commentDB = new Thread(new AddCommentListToDB(
                        commentBeans));
                commentDB.start();
                // Sorted with CommentBean.byDateInverse before display so the order matches the
                // cached list shown by LoadCommnent.
                Collections.sort(commentBeans, CommentBean.byDateInverse);
                initCommentList(commentBeans);
            } else if (mCommentsAdapter == null || mCommentsAdapter.getCount() <= 0) {
                mEmptyTitle.setVisibility(View.VISIBLE);
            }
            mProgressBar.setVisibility(View.GONE);
        }
    }


    /**
     * Applies a like or unlike reply to the given bean, saves it and refreshes the counter and
     * button.
     */
    private class LikedInit extends AbsInitRunnable {
        private Context context;
        private ImageBean bean;

        public LikedInit(Context context, ImageBean bean) {
            this.context = context;
            this.bean = bean;
        }

        @Override
        public void run() {
            // A reply with errors changes nothing and only prints them.
            if (mResponseBean.getErrors() == null) {

                // liked adds one and unliked removes one from the stored count; for example, 4
                // likes become 5 on liked. Other statuses leave the bean as it is, but it is still
                // saved and redrawn.
                switch (mResponseBean.getStatus()) {
                case liked:
                    bean.setLikeCount(bean.getLikeCount() + 1);
                    bean.setLiked(true);
                    break;
                case unliked:
                    bean
                            .setLikeCount(bean.getLikeCount() - 1);
                    bean.setLiked(false);
                    break;
                default:
                    break;
                }
                ImageBean.update(context, bean);
                setLikeCount();
            } else {
                mResponseBean.printError(context);
            }
        }
    }

    /**
     * Stores a fetched comment list in the database off the main thread.
     */
    private class AddCommentListToDB implements Runnable {

        private ArrayList<CommentBean> commentBeans;

        public AddCommentListToDB(ArrayList<CommentBean> commentBeans) {
            this.commentBeans = commentBeans;
        }

        @Override
        public void run() {
            if (commentBeans != null) {
                for (CommentBean cb : commentBeans) {
                    // Each comment is tied to the photo at mPosition when this thread runs, not
                    // when the request was sent.
                    cb.setPhotoID(mImageBeans.get(mPosition).getId());
                    CommentBean.insert(getBaseContext(), cb);
                }
            }
        }
    }

    /**
     * Completes a sent comment: it applies the server ID, adds the comment to the list, raises and
     * saves the photo's comment count, and clears the input.
     */
    private class HandleSendComment extends AbsInitRunnable {

        private CommentBean mCommentBean;

        public HandleSendComment(CommentBean comment) {
            mCommentBean = comment;
        }

        @Override
        public void run() {
            // The ID comes from the server reply, so the local bean matches the stored comment.
            mCommentBean.setId(mResponseBean.getAddedCommentID());
            mCommentsAdapter.addObject(mCommentBean);
            mCommentsAdapter.notifyDataSetChanged();
            ImageBean currentImage = mImageBeans.get(mPosition);
            // The count is raised on the in-memory bean and written through ImageBean.update, so
            // reopening the drawer sees it without a server reply.
            currentImage.setCommentCount(currentImage.getCommentCount() + 1);
            ImageBean.update(getBaseContext(), currentImage);
            mEmptyTitle.setVisibility(View.GONE);
            setCommentCount();
            // Posted to the list view so hiding the keyboard and scrolling to the top run after
            // the list has taken the new item.
            mListView.post(new Runnable() {

                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mInputComment.getWindowToken(), 0);
                    mListView.smoothScrollToPosition(0);
                }
            });
            Toast.makeText(getBaseContext(), R.string.comment_added, Toast.LENGTH_SHORT)
                    .show();
            mInputComment.getEditableText().clear();
        }
    }

    /**
     * Shown by ImageViewActivity; it reads that activity's image list and position.
     */
    @SuppressLint("ValidFragment")
    public static class RenamePhotoDialogFragment extends DialogFragment implements View.OnClickListener {
        /**
         * Input prefilled with the current photo's name and read when Save is pressed.
         */
        private EditText mNameField;
        private View mRootView;

        public RenamePhotoDialogFragment() {
        }

        /**
         * Reuses the add-album layout, with its done button relabelled Save and its first field
         * holding the name.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ImageViewActivity activity = (ImageViewActivity) getActivity();
            getDialog().setTitle(R.string.rename);
            mRootView = inflater.inflate(R.layout.add_album_dialog, container, false);
            mNameField = (EditText) mRootView.findViewById(R.id.field1);
            mNameField.setText(activity.mImageBeans.get(activity.mPosition).getName());
            ((TextView) mRootView.findViewById(R.id.done)).setText(R.string.save);
            mRootView.findViewById(R.id.done).setOnClickListener(this);
            mRootView.findViewById(R.id.cancel).setOnClickListener(this);
            return mRootView;
        }

        /**
         * Save checks for an empty name and then for a name already used by another image, and
         * shows a toast in either case before any request is sent.
         */
        @Override
        public void onClick(View v) {
            ImageViewActivity activity = (ImageViewActivity) getActivity();
            switch (v.getId()) {
            case R.id.done:
                String name = mNameField.getEditableText().toString().trim();
                if (name.length() > 0) {
                    if (ImageBean.isImageNameExist(activity.getBaseContext(), name)) {
                        mNameField.requestFocus();
                        Toast.makeText(getActivity(), R.string.image_name_exist,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        PreferencesStorage prefs = PreferencesStorage
                                .getInstance(activity.getBaseContext());
                        JSONObject request = new JSONObject();
                        try {
                            request.put("action", "photo.set");
                            request.put("phonenumber",
                                    prefs.getPhoneNumber());
                            request.put("auth", prefs.getAuth());
                            request.put("id", activity.mImageBeans
                                    .get(activity.mPosition).getId());
                            request.put("name", name);
                            // The in-memory bean is renamed before the request goes out;
                            // RenamePhoto later writes it to the database and the header only if
                            // the server reports it as updated.
                            activity.mImageBeans.get(activity.mPosition).setName(name);
                            RequestThread requestThread = new RequestThread(
                                    request.toString(), activity.handler,
                                    activity.getBaseContext(), new UpdatePhotoParser(),
                                    activity.new RenamePhoto(activity.mImageBeans.get(activity.mPosition)));
                            requestThread.start();
                            // The dialog closes at once without waiting for the reply.
                            dismiss();
                        } catch (Exception e) {
                            Toast.makeText(activity.getBaseContext(),
                                    R.string.create_request_error, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                } else {
                    mNameField.requestFocus();
                    Toast.makeText(getActivity(), R.string.empty_field,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.cancel:
                dismiss();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Finishes a rename: with no errors and status updated it saves the bean and shows the new
     * name in the header.
     */
    private class RenamePhoto extends AbsInitRunnable {

        private ImageBean imageBean;

        public RenamePhoto(ImageBean image) {
            imageBean = image;
        }

        @Override
        public void run() {
            if (mResponseBean.getErrors() == null
                    && mResponseBean.getStatus().equals(ResponseStatus.updated)) {
                ImageBean.update(getBaseContext(), imageBean);
                mHeadText.setText(imageBean.getName());
            }
        }
    }

    /**
     * Called through ImageUpdateObserver after a visibility change: it removes the progress view,
     * clears isChangingAllowed and redraws the icon from the photo's current code.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (!isFinishing()) {
            mMenu.findItem(R.id.allowed).setActionView(null);
            isChangingAllowed = false;
            mMenu.findItem(R.id.allowed).setIcon(
                            ImageBean.ALLOWED
                                    .init(mImageBeans.get(mPosition).getAllowed()).getIcon(this));
            if (isMe) {
                // The page view is found by its tag, which is the current photo's ID as a string.
                View root = mViewPager.findViewWithTag(String.valueOf(mImageBeans.get(mPosition).getId()));
                // The page's allowed indicator is visible only for to_anyone and hidden for every
                // other visibility code.
                if (ImageBean.ALLOWED
                        .init(mImageBeans.get(mPosition).getAllowed()).equals(ImageBean.ALLOWED.to_anyone)) {
                    root.findViewById(R.id.allowed_indicator).setVisibility(View.VISIBLE);
                } else {
                    root.findViewById(R.id.allowed_indicator).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Loads comments in two steps: the database copy for the current photo is shown right away,
     * then a photo.comment.list request is sent and InitCommentsList replaces the list with the
     * server's reply.
     */
    private class LoadCommnent implements Runnable {

        @Override
        public void run() {
            // The database read runs on the main thread, since the handler posts this runnable.
            ArrayList<CommentBean> commentBeans = CommentBean.getList(
                    getBaseContext(), mImageBeans.get(mPosition).getId());
            if (commentBeans != null) {
                Collections.sort(commentBeans, CommentBean.byDateInverse);
            }
            // Runs even when the database returns null, so the spinner is hidden while the server
            // request is pending.
            initCommentList(commentBeans);
            PreferencesStorage prefs = PreferencesStorage
                    .getInstance(getBaseContext());
            JSONObject request = new JSONObject();
            try {
                request.put("action",
                        "photo.comment.list");
                request.put("phonenumber",
                        prefs.getPhoneNumber());
                request.put("auth", prefs.getAuth());
                request.put("userphonenumber",
                        mUserID);
                request.put("id", mImageBeans.get(mPosition).getId());
                // Uses CommentsListParser to read the reply and InitCommentsList to apply it
                // through the shared handler.
                RequestThread requestThread = new RequestThread(
                        request.toString(),
                        handler,
                        getBaseContext(),
                        new CommentsListParser(),
                        new InitCommentsList());
                requestThread.start();
            } catch (Exception e) {
                Toast.makeText(getBaseContext(),
                        R.string.create_request_error,
                        Toast.LENGTH_SHORT).show();
            }

        }

    }

}
