package ru.garvetor.mysender;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.Callable;

import ru.garvetor.mysender.enums.LeftMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: on a fresh install the launcher shows the registration screen; with a stored auth it opens the main
 * screen, whose drawer opens every section.
 */
public class SmokeTest extends AppTestBase {
    @Test
    public void registrationScreenOpens() {
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // One second of idling is enough for the start to show frame1.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frame1).getVisibility());
    }

    /** Idles the main looper for a second, so that the sections' loads come back and are shown. */
    private static void settle() throws Exception {
        // The condition depends only on time, so waitFor keeps idling until a full second has
        // passed.
        final long end = System.currentTimeMillis() + 1000;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return System.currentTimeMillis() > end;
            }
        });
    }

    private static Fragment section(MainActivity activity) {
        // Without this, a replacement the drawer just requested would not be seen yet.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void signedInStartOpensEveryDrawerSection() throws Exception {
        signIn(newPhoneNumber());
        final RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // Robolectric does not start the next activity, so the test waits for registration to
        // finish and builds it.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return registration.isFinishing();
            }
        });
        // This call takes the intent out of the queue, so MainActivity is built from this exact
        // intent.
        Intent next = shadowOf(registration).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();

        // The user allows what the main screen asks for; then it shows the conversations.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The grant goes to the shadow application, so later checks pass; the result is then
        // delivered as the system would.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        settle();
        assertEquals(LeftMenuItem.conversations.name(), section(activity).getTag());

        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // There is one row per LeftMenuItem, in declaration order, so a row's position equals its
        // ordinal.
        assertEquals(LeftMenuItem.values().length, drawer.getCount());
        // From the last item up, so that every item (conversations too) is a change of section.
        for (int i = LeftMenuItem.values().length - 1; i >= 0; i--) {
            LeftMenuItem item = LeftMenuItem.values()[i];
            drawer.performItemClick(drawer.getChildAt(i), i, drawer.getItemIdAtPosition(i));
            settle();
            // like_me opens the store instead of a section, so the current section stays and is
            // not checked.
            if (item == LeftMenuItem.like_me) {
                Intent store = shadowOf(activity).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, store.getAction());
                assertEquals("https://play.google.com/store/apps/details?id=ru.garvetor.mysender", store.getDataString());
            } else {
                Fragment fragment = section(activity);
                assertEquals(item.name(), fragment.getTag());
                // The item name in the message shows which section failed.
                assertTrue(item.name(), fragment.isResumed() && fragment.getView() != null);
                assertEquals(item.getTitle(activity), activity.getSupportActionBar().getTitle().toString());
            }
        }
    }

    @Test
    public void lastSectionSurvivesRecreationAndNotificationChoosesItsOwn() throws Exception {
        signIn(newPhoneNumber());
        // Granting these up front keeps MainActivity from stopping at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_SMS,
                android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS,
                android.Manifest.permission.RECEIVE_SMS, android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CALL_PHONE,
                android.Manifest.permission.GET_ACCOUNTS, android.Manifest.permission.READ_PHONE_STATE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ListView drawer = (ListView) controller.get().findViewById(R.id.left_drawer);
        // The ordinal serves as the drawer position, as in the test above.
        int photos = LeftMenuItem.my_photos.ordinal();
        drawer.performItemClick(drawer.getChildAt(photos), photos, drawer.getItemIdAtPosition(photos));
        settle();
        controller.recreate();
        settle();
        // The section chosen before recreation must come back and be resumed.
        assertEquals(LeftMenuItem.my_photos.name(), section(controller.get()).getTag());
        assertTrue(section(controller.get()).isResumed());

        // A notification names its section in the "data" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("from_notification", true).putExtra(MainActivity.DATA, LeftMenuItem.settings.name());
        // The notification's section wins over the one restored from before.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        assertEquals(LeftMenuItem.settings.name(), section(activity).getTag());
    }
}
