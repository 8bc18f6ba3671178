package ru.garvetor.mysender;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

import ru.garvetor.mysender.utils.PreferencesStorage;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: the app's host for start.sh, which runs it alone (-Dtest=StartHost) once the servers are up.
 * It runs the real Application with url-api pointed at the API replacement (system property mysender.api),
 * launches the manifest's launcher activity, follows every activity that one starts, and saves a picture
 * of each screen under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartHost {

    /**
     * Runs one pass from the launcher activity to the last screen reached; each screen is saved
     * once settled, and again after the registration hand-off if that button is shown.
     */
    @Test
    public void run() throws Exception {
        // View animations run as the screen is drawn (draw below), not on Robolectric's own timer.
        ShadowView.setUseRealViewAnimations(true);
        Application app = RuntimeEnvironment.getApplication();
        // The API address comes from the mysender.api system property, so the whole run talks only
        // to the server start.sh brought up.
        PreferencesStorage.getInstance(app).setUrlAPI(System.getProperty("mysender.api"));
        new File("target/screens").mkdirs();
        // The manifest's launcher activity; the loop ends as soon as a screen starts nothing.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        int n = 0;
        while (intent != null) {
            // asSubclass throws if the started component is not an Activity, which stops the run
            // instead of saving a wrong screen.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            settle(activity);
            // The running number puts the files in the order the screens were reached, e.g.
            // "1-RegistrationActivity", "2-RegistrationActivity".
            save(activity, ++n + "-" + type.getSimpleName());
            // On a fresh install the launcher lays its presentation over the registration form: go on to it as a person would.
            View toRegistration = activity.findViewById(R.id.go_to_registration);
            // isShown is false when the view or any of its parents is hidden, so a button under a
            // gone presentation is not clicked.
            if (toRegistration != null && toRegistration.isShown()) {
                toRegistration.performClick();
                settle(activity);
                save(activity, ++n + "-" + type.getSimpleName());
            }
            // Only the next started activity is followed; null ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    /** The screen's own timers, its animations (which run as it is drawn) and the servers' answers get a few seconds. */
    private static void settle(Activity activity) throws Exception {
        // 60 rounds of 100 ms on the main looper make 6 s of app time; the 50 ms sleeps give real
        // threads, such as network replies, about 3 s of wall time.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            draw(activity);
            Thread.sleep(50);
        }
    }

    /** Draws a frame as the screen would: at the clock's time, so that view animations move on. */
    private static Bitmap draw(Activity activity) throws Exception {
        View view = activity.getWindow().getDecorView();
        // Animations take their time from AttachInfo.mDrawingTime, which nothing sets outside a
        // real draw pass; without it they stay on their first frame.
        Field attachInfo = View.class.getDeclaredField("mAttachInfo");
        attachInfo.setAccessible(true);
        Object info = attachInfo.get(view);
        Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
        drawingTime.setAccessible(true);
        drawingTime.setLong(info, SystemClock.uptimeMillis());
        // Measured and laid out at the display's size, 720 x 1280 px at xhdpi for 360 x 640 dp, so
        // the picture fills the screen.
        int width = view.getResources().getDisplayMetrics().widthPixels;
        int height = view.getResources().getDisplayMetrics().heightPixels;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void save(Activity activity, String name) throws Exception {
        File file = new File("target/screens", name + ".png");
        // A fresh frame, so the file shows the state after settle and not a stale bitmap.
        Bitmap bitmap = draw(activity);
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            // Closed even when compress throws, so no file handle stays open for the next screen.
            out.close();
        }
        System.out.println("screen " + activity.getClass().getName() + ": " + file.getAbsolutePath());
    }
}
