/*
 * Shows one stored image full screen with zoom and pan. onCreate looks up an ImageBean by the id
 * and phone number in the intent extras. It fills the photo template with the current session and
 * the screen size, then loads the result through AQuery with memory and file caching. On success
 * the cached file's EXIF orientation decides the rotation, and the bean records the session and is
 * saved on a background thread; with no bitmap, the copy cached under the last session's URL is
 * shown. The PhotoViewAttacher made in the load callback is released in onDestroy.
 */
package ru.garvetor.mysender;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import java.io.File;
import java.io.IOException;

import ru.garvetor.mysender.beans.ImageBean;
import ru.garvetor.mysender.utils.ConstsManager;
import ru.garvetor.mysender.utils.PreferencesStorage;
import ru.garvetor.mysender.utils.Utils;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageFullViewActivity extends StatisticActivity {

	/**
	 * Intent extra key for the image id, read with getLong, so a missing key gives 0.
	 */
	public static final String IMAGE_ID = "image_id";
    private ImageView mImageView;
    private PhotoViewAttacher mAttacher;
    /**
     * Set once in onCreate and read again inside the asynchronous load callback; null makes the
     * activity finish at once.
     */
    private ImageBean mImageBean;
    private AQuery aQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView below, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(Utils.getThemeResourse(getApplicationContext(), R.attr.theme_color)));
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        setContentView(R.layout.image_full_view);
        mImageView = (ImageView) findViewById(R.id.image);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	long id = extras.getLong(IMAGE_ID);
        	String userPhonenumber = extras.getString("USERPHONENUMBER");
        	mImageBean = ImageBean.getImageBeanByID(getBaseContext(), id, userPhonenumber);
        	if (mImageBean == null) {
        		Toast.makeText(getApplicationContext(), R.string.image_not_found, Toast.LENGTH_LONG).show();
        		// Nothing else is set up on this path, so mAttacher stays null, which onDestroy
        		// checks for.
        		finish();
        	} else {
        		aQuery = new AQuery(this);
        		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    			Display display = wm.getDefaultDisplay();
        		int width = display.getWidth();
        		int height = display.getHeight();
        		// The stored photo string carries a "[session]" placeholder that must be filled
        		// before the server accepts the request.
        		String url = mImageBean.getPhoto().replace("[session]", PreferencesStorage.getInstance(getBaseContext()).getSession());
        		// Only the appended literal is substituted, e.g. a 720x1280 screen appends
        		// "&action=resize&width=720&height=1280".
        		url = url + "&action=resize&width=[width]&height=[height]".replace("[width]", width + "").replace("[height]", height + "");
        		ConstsManager.debug(getClass().getSimpleName(), "load url: " + mImageBean.getPhoto());
        		// Arguments are memory cache, file cache, a target width that downsamples to the
        		// screen width, and no fallback image; overriding callback means this code, not
        		// AQuery, must put the bitmap into the view.
        		aQuery.id(mImageView).image(url, true, true, width, 0, new BitmapAjaxCallback() {
    				@Override
    				protected void callback(String url, ImageView iv,
    						Bitmap bm, AjaxStatus status) {
    					try {
    						if (bm != null) {
    	    					// A Bitmap keeps no EXIF data, so the orientation has to be read
    	    					// from the file AQuery cached for this URL.
    	    					File file = aQuery.getCachedFile(url);
    	    					String path = file.getAbsolutePath();
    	    					iv.setImageBitmap(ImageFullViewActivity.this.getBitmap(path, bm));
    	    					// Stores the session that produced this copy, so the offline
    	    					// branch below can rebuild the same cache key later.
    	    					mImageBean.setLastSession(PreferencesStorage.getInstance(getBaseContext()).getSession());
    	    					// The database write runs off the UI thread; the callback does not
    	    					// wait for it.
    	    					new Thread() {
    	    						public void run() {
    	    							ImageBean.insert(getBaseContext(), mImageBean);
    	    						}
    	    					}.start();
    						} else {
    							// When no bitmap arrived, the URL is rebuilt with the session of
    							// the last successful load, so the copy cached under that URL can
    							// still be shown offline. Without such a load or such a file nothing
    							// is cached, and the view is left empty.
    							String lastUrl = mImageBean.getLastSession() == null ? mImageBean.getPhoto() : mImageBean.getPhoto().replace("[session]", mImageBean.getLastSession());
    							bm = new AQuery(getBaseContext()).getCachedImage(lastUrl);
    							File file = aQuery.getCachedFile(lastUrl);
    		                    // Without a cached file the bitmap is shown unrotated and may be
    		                    // null.
    		                    iv.setImageBitmap(file == null ? bm : ImageFullViewActivity.this.getBitmap(file.getAbsolutePath(), bm));
    						}
    						
    		                // Enables zoom and pan on the image
    		                mAttacher = new PhotoViewAttacher(iv);

    		                // FIT_CENTER scales the whole image into the view keeping its aspect
    		                // ratio; the attacher is created on both branches.
    		                mAttacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
    					} catch (IOException e) {}
    				}
    			});
        	}
        }
    }

    /**
     * Reads the EXIF orientation of the file at path and returns bm itself when no rotation
     * applies, otherwise a rotated copy; a 90 or 270 degree turn swaps the sides, e.g. 800x600
     * becomes 600x800.
     */
    private Bitmap getBitmap(String path, Bitmap bm) throws IOException {
    	ExifInterface exif = new ExifInterface(path);
    	int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    	
    	int degrees = 0;
    	// Only the three pure rotations are handled; mirrored and unknown orientations keep degrees at 0
    	// and the bitmap is returned unrotated.
    	switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			degrees = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			degrees = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			degrees = 270;
			break;
		}
    	
    	if (degrees == 0) {
    		return bm;
    	}
    	
    	Matrix matrix = new Matrix();
    	matrix.postRotate(degrees);
    	
    	// The full source rectangle goes through the rotation matrix, and filter true smooths the
    	// resampled pixels.
    	return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
	}

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Null when the image was not found or the load callback never ran.
    	if (mAttacher != null) {
    		mAttacher.cleanup();
    	} 
    }
}
