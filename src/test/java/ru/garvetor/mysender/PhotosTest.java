package ru.garvetor.mysender;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import ru.garvetor.mysender.beans.ContactBean;
import ru.garvetor.mysender.beans.ImageAlbumBean;
import ru.garvetor.mysender.beans.CommentBean;
import ru.garvetor.mysender.beans.ImageBean;
import ru.garvetor.mysender.beans.UserBean;
import ru.garvetor.mysender.services.MessageSendService;
import ru.garvetor.mysender.ui.ClickableSlidingDrawer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Photo albums, photos, upload, viewer, likes, comments and sharing against the API replacement. */
public class PhotosTest extends AppTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // ------------------------------------------------------------------ albums

    @Test
    public void albumsAreCreatedAndRenamedFromTheDrawer() throws Exception {
        signIn(newPhoneNumber());
        final Fragment albums = openMyPhotos();
        createAlbum(albums, "Море");
        createAlbum(albums, "Горы");
        final ListView list = (ListView) albums.getView().findViewById(android.R.id.list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() == 2;
            }
        });

        // the first album is not checkable; the second is selected and renamed through the action mode
        list.getChildAt(1).performLongClick();
        clickActionItem(albums.getActivity(), R.id.rename_album);
        DialogFragment dialog = dialog(albums, "rename_album");
        assertEquals("Горы", ((EditText) dialog.getView().findViewById(R.id.field1)).getText().toString());
        ((EditText) dialog.getView().findViewById(R.id.field1)).setText("Горы 2014");
        dialog.getView().findViewById(R.id.done).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The rename must keep two albums and not add a third.
                return list.getCount() == 2 && "Горы 2014".equals(title(list, 1));
            }
        });
        assertEquals("Море", title(list, 0));
        // The server's album order is expected to match the list: index 1 is the second album
        // created.
        JSONArray stored = call("photo.group.list").getJSONArray("result");
        assertEquals("Горы 2014", stored.getJSONObject(1).getString("name"));
    }

    /** An album id that two users both have is stored once for each of them. */
    @Test
    public void sameAlbumIdIsKeptForEachUser() {
        // Both users get album id 7. Each must still see exactly one album, so the stored key has
        // to include the owner.
        for (String user : new String[]{"79160000001", "79160000002"}) {
            ImageAlbumBean album = new ImageAlbumBean();
            album.setId(7);
            album.setName("Лето");
            album.setUserPhonenumber(user);
            ImageAlbumBean.insert(RuntimeEnvironment.getApplication(), album);
        }
        assertEquals(1, ImageAlbumBean.getAlbums(RuntimeEnvironment.getApplication(), "79160000001").size());
        assertEquals(1, ImageAlbumBean.getAlbums(RuntimeEnvironment.getApplication(), "79160000002").size());
    }

    @Test
    public void emptyAlbumNameAndEmptyCommentAreRefused() throws Exception {
        String phone = newPhoneNumber();
        signIn(phone);
        Fragment albums = openMyPhotos();
        albums.onOptionsItemSelected(new RoboMenuItem(R.id.create_album));
        DialogFragment dialog = dialog(albums, "addAlbum");
        ((EditText) dialog.getView().findViewById(R.id.field1)).setText("   ");
        // A name of only spaces counts as empty.
        dialog.getView().findViewById(R.id.done).performClick();
        assertEquals(albums.getString(R.string.empty_field), ShadowToast.getTextOfLatestToast());
        // A refused name leaves the dialog open.
        assertTrue(dialog.isAdded());

        long group = call("photo.group.add", "name", "Лето").getLong("id");
        addPhoto(group, jpeg(1));
        ImageViewActivity viewer = openViewer(openAlbum(true, group, phone));
        EditText input = (EditText) viewer.findViewById(R.id.input_message);
        // A comment of only spaces must not be sent. Only "Первый" may reach the list.
        input.setText("  ");
        viewer.findViewById(R.id.send_message).performClick();
        input.setText("Первый");
        viewer.findViewById(R.id.send_message).performClick();
        final ListView comments = (ListView) viewer.findViewById(R.id.listview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return comments.getAdapter().getCount() > 0;
            }
        });
        // Lets any late second comment arrive before the count is checked for exactly one.
        idle();
        assertEquals(1, comments.getAdapter().getCount());
        assertEquals("1", ((TextView) viewer.findViewById(R.id.commnent_count)).getText().toString());
    }

    // ------------------------------------------------------------------ photos

    @Test
    public void twoChosenImagesAreUploadedAndListed() throws Exception {
        String phone = newPhoneNumber();
        signIn(phone);
        long group = call("photo.group.add", "name", "Дом").getLong("id");
        final ImageGalleryActivity gallery = openAlbum(true, group, phone);
        byte[] first = jpeg(1);
        byte[] second = jpeg(2);

        // the upload menu's gallery row starts the chooser, whose result comes back to the fragment
        Fragment fragment = gallery.getSupportFragmentManager().findFragmentByTag("image_gallery");
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.upload_photo));
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(gallery).peekNextStartedActivityForResult() != null;
            }
        });
        Intent chooser = shadowOf(gallery).getNextStartedActivityForResult().intent;
        // The chooser is checked by class name only, so the test does not depend on that library's
        // classes.
        assertEquals("com.forgottensystems.multiimagechooserV2.MultiImageChooserActivity", chooser.getComponent().getClassName());
        ArrayList<String> paths = new ArrayList<String>(Arrays.asList(file("a.jpg", first), file("b.jpg", second)));
        // The chooser answers with absolute file paths under the "images" extra, as an ArrayList
        // of strings.
        shadowOf(gallery).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("images", paths));

        final GridView grid = (GridView) gallery.findViewById(R.id.grid);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter().getCount() == 2;
            }
        });
        JSONArray listed = call("photo.list", "group", group).getJSONArray("result");
        assertEquals(2, listed.length());
        ImageBean shown = (ImageBean) grid.getAdapter().getItem(0);
        // The later of the two chosen images is expected first in the grid.
        assertEquals("b.jpg", shown.getName());
        String url = shown.getImageURLForGrid(100, gallery);
        // The grid URL must have no '[' left in it and must serve the exact bytes of the uploaded
        // file.
        assertFalse(url, url.contains("["));
        assertArrayEquals(second, fetch(url));
    }

    @Test
    @Config(qualifiers = "w600dp")  // room for the third action item, remove
    public void photoRemovedOnTheServerIsDroppedOnPhotoNotfound() throws Exception {
        String phone = newPhoneNumber();
        signIn(phone);
        long group = call("photo.group.add", "name", "Разное").getLong("id");
        long id = addPhoto(group, jpeg(3));
        final ImageGalleryActivity gallery = openAlbum(true, group, phone);
        final GridView grid = (GridView) gallery.findViewById(R.id.grid);
        final String owner = phone;
        final long removed = id;
        // The local row has to exist before the server copy is deleted. Otherwise the null check
        // below would pass without the remove ever running.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ImageBean.getImageBeanByID(gallery, removed, owner) != null;
            }
        });
        // The photo is deleted on the server first, so the later remove from the grid meets a
        // photo the server no longer has. The grid entry and the local row must still go.
        send(request("photo.del").put("photos", new JSONArray().put(new JSONObject().put("id", id))));

        grid.getChildAt(0).performLongClick();
        clickActionItem(gallery, R.id.remove);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter().getCount() == 0 && ImageBean.getImageBeanByID(gallery, removed, owner) == null;
            }
        });
    }

    // ------------------------------------------------------------------ sharing

    @Test
    public void selectedPhotoIsSharedAsALink() throws Exception {
        String phone = newPhoneNumber();
        signIn(phone);
        ContactsTestProvider.install();
        ContactsTestProvider.add(RuntimeEnvironment.getApplication().getContentResolver(), "Анна", "79161234567");
        long group = call("photo.group.add", "name", "Друзья").getLong("id");
        long id = addPhoto(group, jpeg(4));
        ImageGalleryActivity gallery = openAlbum(true, group, phone);

        ((GridView) gallery.findViewById(R.id.grid)).getChildAt(0).performLongClick();
        clickActionItem(gallery, R.id.share);
        Intent share = shadowOf(gallery).getNextStartedActivity();
        // The share screen receives the selected photo ids as a long array in "images".
        assertArrayEquals(new long[]{id}, share.getLongArrayExtra("images"));

        // The contacts screen uses a StickyListHeadersListView. Its wrapped ListView holds the
        // rows and takes the item click.
        final ShareContactListActivity contacts = Robolectric.buildActivity(ShareContactListActivity.class, share).setup().get();
        final ListView list = (ListView) ((se.emilsjolander.stickylistheaders.StickyListHeadersListView)
                contacts.findViewById(android.R.id.list)).getWrappedList();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() == 1;
            }
        });
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return contacts.isFinishing();
            }
        });
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MessageSendService.ACTION_SEND, sent.getAction());
        assertArrayEquals(new String[]{"79161234567"}, sent.getStringArrayExtra(MessageSendService.RECIPIENTS));
        // The message body is itself a URL, and the page it serves must show the photo in an img
        // tag.
        String page = new String(fetch(sent.getStringExtra(MessageSendService.BODY)), "UTF-8");
        assertTrue(page, page.contains("<img"));
    }

    // ------------------------------------------------------------------ another user

    @Test
    public void anotherUserLikesAndCommentsAPhotoAndOpensItFullSize() throws Exception {
        String owner = newPhoneNumber();
        signIn(owner);
        long group = call("photo.group.add", "name", "Отпуск").getLong("id");
        byte[] image = jpeg(5);
        addPhoto(group, image);

        // Signing in again switches the session to a second user, who opens the owner's album with
        // IS_ME false.
        signIn(newPhoneNumber());
        final ImageViewActivity viewer = openViewer(openAlbum(false, group, owner));
        viewer.findViewById(R.id.like).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "1".equals(((TextView) viewer.findViewById(R.id.like_count)).getText().toString());
            }
        });
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.like_title).getVisibility());

        ((EditText) viewer.findViewById(R.id.input_message)).setText("Красиво!");
        viewer.findViewById(R.id.send_message).performClick();
        final ListView comments = (ListView) viewer.findViewById(R.id.listview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return comments.getAdapter().getCount() == 1;
            }
        });
        assertEquals("1", ((TextView) viewer.findViewById(R.id.commnent_count)).getText().toString());
        JSONObject photo = call("photo.list", "userphonenumber", owner, "group", group).getJSONArray("result").getJSONObject(0);
        assertEquals(1, photo.getInt("likecount"));
        // Only the presence of is_liked is checked, not its value.
        assertTrue(photo.has("is_liked"));
        JSONArray stored = call("photo.comment.list", "userphonenumber", owner, "id", photo.getLong("id")).getJSONArray("result");
        assertEquals("Красиво!", stored.getJSONObject(0).getString("text"));

        // a tap on the page opens the full view, which loads the photo with the session filled in
        View page = ((android.support.v4.view.ViewPager) viewer.findViewById(R.id.viewpager)).getChildAt(0);
        page.performClick();
        Intent full = shadowOf(viewer).getNextStartedActivity();
        final ImageFullViewActivity fullView = Robolectric.buildActivity(ImageFullViewActivity.class, full).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((android.widget.ImageView) fullView.findViewById(R.id.image)).getDrawable() != null;
            }
        });
    }

    // ------------------------------------------------------------------ screens made in code, restarts

    @Test
    public void albumListsMadeInCodeOpenTheirOwnersAlbums() throws Exception {
        String contact = newPhoneNumber();
        signIn(contact);
        call("photo.group.add", "name", "Чужое");
        signIn(newPhoneNumber());
        long mine = call("photo.group.add", "name", "Моё").getLong("id");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageAlbumGalleryActivity.class).putExtra("USERPHONENUMBER", contact);
        ImageAlbumGalleryActivity host = Robolectric.buildActivity(ImageAlbumGalleryActivity.class, intent).setup().get();
        tapFirstAlbum(host, null, "Чужое");

        // a list made without arguments shows the own albums, and a tap opens one
        Intent opened = tapFirstAlbum(host, new ImageAlbumGalleryFragment(), "Моё");
        assertTrue(opened.getBooleanExtra("IS_ME", false));
        assertEquals(mine, opened.getLongExtra("group_id", 0));
        // a restart makes the contact's list again from its class and arguments
        Bundle arguments = new ImageAlbumGalleryFragment(contact).getArguments();
        // Fragment.instantiate builds the fragment through its no-argument constructor plus the
        // saved arguments, the same way a restore does. So the contact must come from the
        // arguments and not from the constructor.
        opened = tapFirstAlbum(host, Fragment.instantiate(host, ImageAlbumGalleryFragment.class.getName(), arguments), "Чужое");
        assertFalse(opened.getBooleanExtra("IS_ME", true));
        assertEquals(contact, opened.getStringExtra("USERPHONENUMBER"));
    }

    @Test
    public void photoGridsMadeInCodeOpenTheirOwnersPhotos() throws Exception {
        String contact = newPhoneNumber();
        signIn(contact);
        // Group 0 adds the photo outside any album.
        addPhoto(0, jpeg(6));
        String me = newPhoneNumber();
        signIn(me);
        addPhoto(0, jpeg(7));

        // opened without extras, the gallery shows the own photos outside albums
        ImageGalleryActivity host = Robolectric.buildActivity(ImageGalleryActivity.class).setup().get();
        assertEquals(me, tapFirstPhoto(host, null).getStringExtra("user_id"));
        // a grid made from an address book contact linked to its user shows that user's photos
        ContactsTestProvider.install();
        long id = ContactsTestProvider.add(RuntimeEnvironment.getApplication().getContentResolver(), "Анна", contact);
        ContactBean anna = new ContactBean();
        anna.setUserphonenumber(contact);
        // Links the address book contact id to the contact's user. The grid below is made from
        // that id.
        UserBean.insert(RuntimeEnvironment.getApplication(), new UserBean(anna, id));
        assertEquals(contact, tapFirstPhoto(host, new ImageGalleryFragment((int) id)).getStringExtra("user_id"));
    }

    @Test
    @Config(qualifiers = "w600dp")  // room for the move action item
    public void renameAndMoveDialogsSurviveARestart() throws Exception {
        String phone = newPhoneNumber();
        signIn(phone);
        call("photo.group.add", "name", "Море");
        long group = call("photo.group.add", "name", "Горы").getLong("id");
        addPhoto(group, jpeg(8));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
        Fragment albums = openMyPhotos(main);
        final ListView list = (ListView) albums.getView().findViewById(android.R.id.list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() == 2;
            }
        });
        list.getChildAt(1).performLongClick();
        clickActionItem(albums.getActivity(), R.id.rename_album);
        dialog(albums, "rename_album");
        // No assertion follows either restart. The test fails only if rebuilding the screen with
        // the rename or move dialog open throws.
        main.recreate();
        idle();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageGalleryActivity.class)
                .putExtra("IS_ME", true).putExtra("group_id", group).putExtra("USERPHONENUMBER", phone);
        ActivityController<ImageGalleryActivity> gallery = Robolectric.buildActivity(ImageGalleryActivity.class, intent).setup();
        final GridView grid = (GridView) gallery.get().findViewById(R.id.grid);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getChildCount() > 0;
            }
        });
        grid.getChildAt(0).performLongClick();
        clickActionItem(gallery.get(), R.id.move);
        dialog(gallery.get().getSupportFragmentManager().findFragmentByTag("image_gallery"), "moveImages");
        // Same check for the move dialog, which lives under the gallery fragment and not under the
        // activity.
        gallery.recreate();
        idle();
    }

    @Test
    public void fullViewOfAPhotoGoneFromTheServerStaysOpenAndAClosedViewerIsLetGo() throws Exception {
        String phone = newPhoneNumber();
        signIn(phone);
        long group = call("photo.group.add", "name", "Старое").getLong("id");
        long id = addPhoto(group, jpeg(9));
        Intent intent = tapFirstPhoto(openAlbum(true, group, phone), null);
        // The observer count is taken before the viewer opens. Once the viewer is destroyed it
        // must be back to this number, so a viewer that stays registered fails the test.
        int observers = ImageBean.ImageUpdateObserver.getInstance().countObservers();
        ActivityController<ImageViewActivity> viewer = Robolectric.buildActivity(ImageViewActivity.class, intent).setup();
        idle();

        // Deleted after the viewer has loaded, so the full view is opened for a photo the server
        // no longer has.
        send(request("photo.del").put("photos", new JSONArray().put(new JSONObject().put("id", id))));
        ((android.support.v4.view.ViewPager) viewer.get().findViewById(R.id.viewpager)).getChildAt(0).performClick();
        Intent full = shadowOf(viewer.get()).getNextStartedActivity();
        final ImageView image = (ImageView) Robolectric.buildActivity(ImageFullViewActivity.class, full).setup().get().findViewById(R.id.image);
        // the zoom is attached once the load has ended
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // MATRIX only shows up once loading has ended, so this also proves a failed load
                // still finishes instead of closing the screen.
                return image.getScaleType() == ImageView.ScaleType.MATRIX;
            }
        });
        viewer.pause().stop().destroy();
        assertEquals(observers, ImageBean.ImageUpdateObserver.getInstance().countObservers());
    }

    @Test
    public void aSecondButtonInTheHandleKeepsItsTouches() throws Exception {
        String phone = newPhoneNumber();
        signIn(phone);
        long group = call("photo.group.add", "name", "Лес").getLong("id");
        addPhoto(group, jpeg(2));
        ImageViewActivity viewer = openViewer(openAlbum(true, group, phone));
        ClickableSlidingDrawer drawer = (ClickableSlidingDrawer) viewer.findViewById(R.id.slidingDrawer);
        ViewGroup row = (ViewGroup) viewer.findViewById(R.id.like).getParent();
        Button second = new Button(viewer);
        row.addView(second);
        drawer.addHandleButton(second);
        idle();
        // One pixel inside the added button, in the drawer's coordinates. This adds handle, row
        // and button offsets and assumes the row sits directly in the handle. A false intercept
        // leaves the touch to the button.
        int x = drawer.getHandle().getLeft() + row.getLeft() + second.getLeft() + 1;
        int y = drawer.getHandle().getTop() + row.getTop() + second.getTop() + 1;
        assertFalse(drawer.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0)));
    }

    @Test
    public void commentTimeReadsTheServersSixFractionDigitsAsMicroseconds() throws Exception {
        CommentBean comment = new CommentBean();
        comment.parse(new JSONObject().put("id", 1).put("userphonenumber", "79160000000")
                .put("created", "2015-03-01 12:00:00.250000+0300").put("text", "Красиво!"));
        // "250000" is six fraction digits, read as microseconds: 0.250000 s is 250 ms. The result
        // is epoch milliseconds for the +03:00 offset.
        assertEquals(OffsetDateTime.parse("2015-03-01T12:00:00.250+03:00").toInstant().toEpochMilli(), comment.getCreatedDateUTS());
    }

    // ------------------------------------------------------------------ helpers

    /** The own albums, from the drawer of the main screen. */
    private static Fragment openMyPhotos() throws Exception {
        return openMyPhotos(Robolectric.buildActivity(MainActivity.class));
    }

    private static Fragment openMyPhotos(ActivityController<MainActivity> controller) throws Exception {
        // Permissions are granted before setup, so the main screen starts without asking for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_SMS",
                "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS", "android.permission.RECEIVE_SMS",
                "android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CALL_PHONE",
                "android.permission.GET_ACCOUNTS", "android.permission.READ_PHONE_STATE");
        MainActivity main = controller.setup().get();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // The drawer row is found by the enum's ordinal, so the enum order must match the drawer
        // order.
        int position = ru.garvetor.mysender.enums.LeftMenuItem.my_photos.ordinal();
        drawer.performItemClick(drawer.getChildAt(position), position, 0);
        idle();
        // Without this, the content frame could still hold the previous fragment when it is looked
        // up.
        main.getSupportFragmentManager().executePendingTransactions();
        Fragment albums = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(String.valueOf(albums), albums instanceof ImageAlbumGalleryFragment);
        return albums;
    }

    private static void createAlbum(final Fragment albums, final String name) throws Exception {
        albums.onOptionsItemSelected(new RoboMenuItem(R.id.create_album));
        DialogFragment dialog = dialog(albums, "addAlbum");
        ((EditText) dialog.getView().findViewById(R.id.field1)).setText(name);
        dialog.getView().findViewById(R.id.done).performClick();
        final ListView list = (ListView) albums.getView().findViewById(android.R.id.list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < list.getCount(); i++) {
                    if (name.equals(title(list, i))) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private static String title(ListView list, int position) {
        // Builds a fresh row from the adapter instead of reading a child view, so positions off
        // screen can be read too.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    private static DialogFragment dialog(Fragment parent, String tag) throws Exception {
        idle();
        DialogFragment dialog = (DialogFragment) parent.getChildFragmentManager().findFragmentByTag(tag);
        // Fails with the tag as message if the dialog is missing or has no view yet.
        assertTrue(tag, dialog != null && dialog.getView() != null);
        return dialog;
    }

    /** A tap on an item of the contextual action bar. */
    private static void clickActionItem(Activity activity, int id) throws Exception {
        idle();
        View item = activity.getWindow().getDecorView().findViewById(id);
        // The item must be on screen, not just in the layout. Tests needing a third item or the
        // move item set a wider screen for that.
        assertTrue("action item shown", item != null && item.isShown());
        item.performClick();
        idle();
    }

    /** One album's grid, opened the way an album tap opens it. */
    private static ImageGalleryActivity openAlbum(boolean isMe, long group, String phone) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageGalleryActivity.class)
                .putExtra("IS_ME", isMe).putExtra("group_id", group).putExtra("USERPHONENUMBER", phone);
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, intent).setup().get();
        final GridView grid = (GridView) gallery.findViewById(R.id.grid);
        final View empty = gallery.findViewById(R.id.empty_text);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Either the grid has cells or the empty text is visible. Both mean the album has
                // finished loading, even when it has no photos.
                return grid.getChildCount() > 0 || empty.getVisibility() == View.VISIBLE;
            }
        });
        return gallery;
    }

    /** The viewer of the grid's first photo, opened by a tap on it. */
    private static ImageViewActivity openViewer(ImageGalleryActivity gallery) throws Exception {
        GridView grid = (GridView) gallery.findViewById(R.id.grid);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
        idle();
        return viewer;
    }

    /** A tap on the first album of the list, after it shows the named album first; null taps the one already shown. */
    private static Intent tapFirstAlbum(ImageAlbumGalleryActivity host, Fragment albums, final String name) throws Exception {
        if (albums != null) {
            // commitNow puts the fragment in place at once, so the list lookup below finds its
            // view.
            host.getSupportFragmentManager().beginTransaction().replace(R.id.frame, albums).commitNow();
        }
        final ListView list = (ListView) host.findViewById(android.R.id.list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() > 0 && name.equals(title(list, 0));
            }
        });
        list.performItemClick(list.getChildAt(0), 0, 0);
        return shadowOf(host).getNextStartedActivity();
    }

    /** A tap on the first photo of the grid; null taps the one already shown. */
    private static Intent tapFirstPhoto(ImageGalleryActivity host, Fragment photos) throws Exception {
        if (photos != null) {
            host.getSupportFragmentManager().beginTransaction().replace(R.id.frame, photos).commitNow();
        }
        final GridView grid = (GridView) host.findViewById(R.id.grid);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getChildCount() > 0;
            }
        });
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        return shadowOf(host).getNextStartedActivity();
    }

    /**
     * The condition holds at once, so this returns on waitFor's first check. Callers use it before
     * looking at dialogs, action items or views that earlier work has to produce.
     */
    private static void idle() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return true;
            }
        });
    }

    private static JSONObject request(String action) throws Exception {
        return new JSONObject().put("action", action).put("phonenumber", prefs().getPhoneNumber())
                .put("auth", prefs().getAuth());
    }

    private static JSONObject call(String action, Object... fields) throws Exception {
        JSONObject request = request(action);
        // Fields are name/value pairs. An odd count throws ArrayIndexOutOfBoundsException, and a
        // name that is not a String throws ClassCastException.
        for (int i = 0; i < fields.length; i += 2) {
            request.put((String) fields[i], fields[i + 1]);
        }
        return post(request);
    }

    /** A call whose answer is not an object. */
    private static String send(JSONObject request) throws Exception {
        // The request goes out as a raw UTF-8 JSON body on the API address. photo.del goes through
        // here rather than through call, because its answer is not read as an object.
        HttpURLConnection connection = (HttpURLConnection) new URL(prefs().getUrlAPI()).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(request.toString().getBytes("UTF-8"));
        return new String(read(connection.getInputStream()), "UTF-8");
    }

    /** A photo of the signed-in user, uploaded in one chunk and added to the album. */
    private static long addPhoto(long group, byte[] jpeg) throws Exception {
        HttpURLConnection upload = (HttpURLConnection) new URL(prefs().getUrlPhotoUpload()).openConnection();
        upload.setDoOutput(true);
        // The upload answer carries a filesessionid, and photo.add takes that value to turn the
        // uploaded bytes into a photo. The fixed Session-ID here only has to be the same across
        // the request.
        upload.setRequestProperty("Session-ID", "1234567890");
        // The range covers the whole file as one chunk, with an inclusive last byte index. A
        // 700-byte JPEG gives "bytes 0-699/700". An empty array would give "bytes 0--1/0".
        upload.setRequestProperty("X-Content-Range", "bytes 0-" + (jpeg.length - 1) + "/" + jpeg.length);
        upload.getOutputStream().write(jpeg);
        // Throws if the upload answer is not a JSON object with a filesessionid string.
        String session = new JSONObject(new String(read(upload.getInputStream()), "UTF-8")).getString("filesessionid");
        return call("photo.add", "name", "p.jpg", "filesessionid", session, "group", group).getLong("id");
    }

    /** A small JPEG whose pixels depend on the seed. */
    private static byte[] jpeg(int seed) throws Exception {
        BufferedImage image = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            // One pixel per column, on row x % 12, so columns 12 to 15 wrap back to rows 0 to 3.
            // The colour mixes seed and column: seed 1 at x = 3 gives 0x102033. Different seeds
            // give different bytes, so the byte comparisons can tell the photos apart.
            image.setRGB(x, x % 12, 0x102030 * seed + x);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private String file(String name, byte[] bytes) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), bytes);
        return file.getAbsolutePath();
    }

    private static byte[] fetch(String url) throws Exception {
        return read(new URL(url).openStream());
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read returns -1, then closes the stream. An empty stream gives an empty
        // array.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
