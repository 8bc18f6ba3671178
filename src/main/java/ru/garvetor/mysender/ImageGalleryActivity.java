/*
 * Hosts the photo gallery of one album. It applies the transparent theme chosen in preferences and
 * tints the action bar with the theme colour. It looks up the album by the "group_id" and
 * "USERPHONENUMBER" extras to title the bar, then places an ImageGalleryFragment in R.id.frame
 * with the same extras as its arguments. The home button logs an analytics event and closes the
 * screen.
 */
package ru.garvetor.mysender;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import ru.garvetor.mysender.beans.ImageAlbumBean;
import ru.garvetor.mysender.utils.PreferencesStorage;
import ru.garvetor.mysender.utils.Utils;

public class ImageGalleryActivity extends StatisticActivity {

    public static final String TITLE = "TITLE";

    private ImageGalleryFragment myFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// The theme is set before setContentView so the layout below inflates with it.
    	setTheme(PreferencesStorage.getInstance(getBaseContext()).getDefaultTheme().getTransparentThemeID());
    	
        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(Utils.getThemeResourse(getApplicationContext(), R.attr.theme_color)));
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        
        setContentView(R.layout.image_gallery_activity);
        
	    Bundle extras = getIntent().getExtras();
	    if (extras != null) {
	    	long groupID = extras.getLong("group_id");
    		String userphonenumber = extras.getString("USERPHONENUMBER");
	    	ImageAlbumBean album = ImageAlbumBean.getAlbum(getBaseContext(), userphonenumber, groupID);
	    	// An unknown album leaves the action bar with its default title.
	    	if (album != null) {
	    		getSupportActionBar().setTitle(album.getName());
	    	}
	    }
	    
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setLogo(R.drawable.ic_action_content_picture);

        myFragment = new ImageGalleryFragment();
        // The fragment reads its album selection from these extras; when the intent had none it
        // gets null arguments.
        myFragment.setArguments(extras);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace removes anything already in the container, and the tag lets the fragment be
        // found later by findFragmentByTag.
        ft.replace(R.id.frame, myFragment, "image_gallery");
        ft.commit();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True marks the item as handled; other items fall through to the superclass.
        boolean res = true;
        if (item.getItemId() == android.R.id.home) {
            EasyTracker easyTracker = EasyTracker.getInstance(this);
            easyTracker.send(MapBuilder.createEvent("ui_action", "click", "albums_photo_home", null).build());
            // app icon in action bar clicked; close this screen
            finish();
        } else {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }
}
