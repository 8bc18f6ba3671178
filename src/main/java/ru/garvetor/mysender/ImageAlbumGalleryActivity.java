/*
 * Shows one user's photo albums. It reads the USERPHONENUMBER extra and, if a stored contact
 * matches that number, uses the contact's name and avatar for the action bar title and logo. The
 * extras are then handed to an ImageAlbumGalleryFragment, which loads and lists the albums.
 */
package ru.garvetor.mysender;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import ru.garvetor.mysender.beans.ContactBean;
import ru.garvetor.mysender.beans.UserBean;
import ru.garvetor.mysender.utils.Utils;

public class ImageAlbumGalleryActivity extends StatisticActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(Utils.getThemeResourse(getApplicationContext(), R.attr.theme_color))));
		setContentView(R.layout.image_gallery_activity);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Default logo, replaced below only when a contact is found for the number.
		getSupportActionBar().setLogo(R.drawable.ic_action_content_picture);
		Bundle bundle = getIntent().getExtras();
		String userphonenumber = bundle.getString("USERPHONENUMBER");
		ContactBean contactBean = UserBean.getContactByUserPhonenumber(getBaseContext(), userphonenumber);
		if (contactBean != null) {
			getSupportActionBar().setTitle(contactBean.getSortName());
			getSupportActionBar().setLogo(contactBean.getAvatar(getBaseContext(), getResources().getDrawable(R.drawable.ic_contact_picture)));
		}
		ImageAlbumGalleryFragment fragment = new ImageAlbumGalleryFragment();
		// The whole extras bundle becomes the fragment's arguments, so the fragment's onCreate
		// reads the same USERPHONENUMBER key.
		fragment.setArguments(bundle);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.frame, fragment, "image_album_gallery");
		transaction.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// The up button simply finishes this activity instead of navigating to a declared parent.
		case android.R.id.home:
			finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

}
