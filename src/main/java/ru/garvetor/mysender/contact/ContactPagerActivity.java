/*
 * Shows one address-book contact as a set of swipeable pages, and handles editing and deleting it.
 * onCreate reads the contact id from the launching intent and loads the contact. It then builds an
 * info page, an IM settings page and, when the contact has a phone number, a photo album page, all
 * given one argument bundle holding that id. Editing goes to an external contacts editor through
 * ACTION_EDIT; on a successful return the pages and title are refreshed and SyncService is told.
 * Deletion waits for a confirmation dialog, then runs on an AsyncTask that closes the screen if
 * the contact was removed.
 */
package ru.garvetor.mysender.contact;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import ru.garvetor.mysender.DataManagement.LocalContactManager;
import ru.garvetor.mysender.IMSettingFragment;
import ru.garvetor.mysender.ImageAlbumGalleryFragment;
import ru.garvetor.mysender.R;
import ru.garvetor.mysender.SherlocFragmentHelper;
import ru.garvetor.mysender.adapter.ContactDetailsPagerAdapter;
import ru.garvetor.mysender.beans.ContactBean;
import ru.garvetor.mysender.beans.ConversationBean;
import ru.garvetor.mysender.services.SyncService;
import ru.garvetor.mysender.ui.RobotoTabPageIndicator;
import ru.garvetor.mysender.utils.ZoomFragmentTransformer;

public class ContactPagerActivity extends SherlocFragmentHelper {
    private ViewPager mViewPager;
    private ContactBean mContactBean;
    /**
     * Kept as fields so onActivityResult can refresh these two pages after an edit.
     */
    private IMSettingFragment mImSettingFragment;
    private ContactInfoFragment mInfoFragment;
    /**
     * Contact id from the "contact_id" extra; it is used for the title, the edit URI and deletion.
     */
    private long mId;

    public static final String IS_CONTAST_LIST = "IS_CONTAST_LIST";

    /**
     * Matched in onActivityResult to recognise the return from the contacts editor.
     */
    private static final int REQUEST_CODE_EDIT = 11;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contacts_list_pager_fragment);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        if (getIntent().getExtras() != null)
        {
            // A missing "contact_id" extra gives 0; with no extras at all mId stays 0 and
            // mContactBean stays null.
            mId = getIntent().getExtras().getLong("contact_id", 0);
            mContactBean = LocalContactManager.getContactByID(getBaseContext(), mId);
        }
        // Without extras, or for a contact that no longer exists, there is nothing to show.
        if (mContactBean == null) {
            finish();
            return;
        }

        // The title is looked up by id through LocalContactManager rather than taken from
        // mContactBean; the same call is repeated after an edit.
        setTitleAB();

        RobotoTabPageIndicator titleIndicator= (RobotoTabPageIndicator) findViewById(R.id.titles);
        mViewPager = (ViewPager)findViewById(R.id.pager);

        // Two slots by default. The album branch below replaces this array with a three-slot one,
        // which is why slots 0 and 1 are filled only after that branch.
        Fragment []fragments = new Fragment[2];

        Bundle bundle = new Bundle();
        bundle.putLong("contact_id",mId);

        mInfoFragment = new ContactInfoFragment();
        mInfoFragment.setArguments(bundle);

        mImSettingFragment = new IMSettingFragment();
        mImSettingFragment.setArguments(bundle);

        // The photo album page is only shown for contacts with a phone number
        if (mContactBean.getUserphonenumber() != null && mContactBean.getUserphonenumber().length() >0) {
            Fragment imageAlbumGalleryFragment = new ImageAlbumGalleryFragment();
            bundle.putString("LAUNCH_FROM", "FROM_CONTACT_VIEW");
            bundle.putString("USERPHONENUMBER", mContactBean.getUserphonenumber());
            imageAlbumGalleryFragment.setArguments(bundle);

            fragments = new Fragment[3];
            fragments[2] = imageAlbumGalleryFragment;
        }

        fragments[0] = mInfoFragment;
        fragments[1] = mImSettingFragment;

        // Pages appear in array order: info, IM settings, then the album if present.
        FragmentPagerAdapter pagerAdapter = new ContactDetailsPagerAdapter(
                this, getSupportFragmentManager(), fragments);
        mViewPager.setAdapter(pagerAdapter);

        // Page transformers only work from HONEYCOMB (API 11), so the zoom effect is set only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mViewPager.setPageTransformer(true, new ZoomFragmentTransformer());
        }

        // Bound after the adapter is set, so the indicator has pages to show tabs for.
        titleIndicator.setViewPager(mViewPager);
    }

    private void setTitleAB()
    {
        // Reads the name fresh on each call, so calling it after an edit shows a changed name.
        setTitle(LocalContactManager.getContactName(getBaseContext(), mId));

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_contact_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.edit: {
                Intent intent = new Intent(Intent.ACTION_EDIT);
                // Builds a lookup URI from the id and the lookup key, loading the contact again
                // instead of using mContactBean.
                Uri uri = ContactsContract.Contacts.getLookupUri(mId,
                        LocalContactManager.getContactByID(getBaseContext(), mId).getLookupKey());
                intent.setDataAndType(uri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                // finishActivityOnSaveCompleted asks the editor to close once saving is done; it
                // is added only when SDK_INT is above ICE_CREAM_SANDWICH.
                if (Build.VERSION.SDK_INT> Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    intent.putExtra("finishActivityOnSaveCompleted", true);
                }
                // The editor's result comes back in onActivityResult under REQUEST_CODE_EDIT.
                startActivityForResult(intent, REQUEST_CODE_EDIT);

            }
                break;
            case R.id.remove: {
                showDeleteDialog(mId);
            }
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * The delete starts only from the positive button; contactID is final so the listener can
     * capture it.
     */
    private void showDeleteDialog(final long contactID)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(R.string.delete_contact_dialog_title);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DeleteContact deleteContact = new DeleteContact();
                // The work runs off the UI thread, and its result is handled in onPostExecute.
                deleteContact.execute(contactID);
            }
        });
        // The negative button does nothing beyond closing the dialog.
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.create().show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a saved edit counts; if the editor is cancelled, the pages stay as they were.
        if (requestCode == REQUEST_CODE_EDIT && resultCode == RESULT_OK) {
            mInfoFragment.refresh();
            mImSettingFragment.refresh();
            setTitleAB();

            if (requestCode == REQUEST_CODE_EDIT && resultCode == RESULT_OK)
            {
                Uri contactData = data.getData();
                // The id comes from the last path segment of the URI the editor returns, so a URI
                // ending in /contacts/42 gives 42.
                long id = ContentUris.parseId(contactData);

                // SyncService gets the change as an action string plus the contact id.
                Intent intent = new Intent(this, SyncService.class);
                intent.setAction("action_edit_contact");
                intent.putExtra("contact_id", id);
                startService(intent);
            }
        }
    }

    /**
     * Runs the delete in the background. It removes the contact through its lookup URI, deletes
     * its local conversations and notifies SyncService, then reports whether the provider removed
     * any row.
     */
    private class DeleteContact extends AsyncTask<Long, Void, Boolean>
    {

        @Override
        protected Boolean doInBackground(Long... params) {

            long contactID = params[0];

            ContactBean contactBean = LocalContactManager.getContactByID(getBaseContext(), contactID);
            int deleteRows = getContentResolver().delete(ContactsContract.Contacts.getLookupUri(contactID,
                    contactBean.getLookupKey()), null, null);
            // The conversations are deleted and SyncService is notified whether or not the
            // provider delete removed anything.
            ConversationBean.delete(getBaseContext(), contactID);

            Intent intent = new Intent(getApplicationContext(), SyncService.class);
            intent.setAction("action_delete_contact");
            intent.putExtra("contact_id", contactID);
            startService(intent);

            // True when one or more rows were removed; 0 rows means the delete failed.
            return deleteRows > 0;
        }

        @Override
        protected void onPostExecute(Boolean isDeleted) {
            super.onPostExecute(isDeleted);
            if (isDeleted)
            {
                finish();
            }
            else
            {
                Toast.makeText(getBaseContext(), "Не удалось удалить контакт", Toast.LENGTH_LONG).show();
            }
        }
    }
}
