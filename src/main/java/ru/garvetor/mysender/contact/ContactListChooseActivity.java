package ru.garvetor.mysender.contact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import ru.garvetor.mysender.R;
import ru.garvetor.mysender.SherlocFragmentHelper;
import ru.garvetor.mysender.adapter.ContactListChooseAdapter;
import ru.garvetor.mysender.beans.ContactAccessoriesBean;
import ru.garvetor.mysender.beans.ContactBean;
import ru.garvetor.mysender.loaders.ContactsLoader;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Searchable contact picker. The chosen number is returned in the "address" extra; a contact with
 * several numbers is asked which one.
 */
public class ContactListChooseActivity extends SherlocFragmentHelper implements SearchView.OnQueryTextListener,
        AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<ArrayList<ContactBean>> {
    private StickyListHeadersListView mListView;
    private ContactListChooseAdapter mAdapter;
    private String mSearchQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_list_content);
        setTitle(R.string.ct_choose_contact);

        mListView = (StickyListHeadersListView) findViewById(android.R.id.list);
        mAdapter = new ContactListChooseAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loading in onStart reloads on every return, so contacts changed meanwhile are shown.
        load();
    }

    private void load() {
        Bundle params = new Bundle();
        // The query is null until something is typed.
        params.putString(ContactsLoader.QUERY, mSearchQuery);
        // ContactsLoader does not start loading by itself.
        getSupportLoaderManager().restartLoader(0, params, this).forceLoad();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_contacts, menu);
        // Only the search of the contacts menu is used here.
        menu.findItem(R.id.add_contact).setVisible(false);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every keystroke restarts the loader; the unfinished previous load is dropped.
        mSearchQuery = newText;
        load();
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The list is already filtered while typing; false lets the search view hide the keyboard.
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final ContactBean contactBean = mAdapter.getItem(position);
        ArrayList<ContactAccessoriesBean> phones = contactBean.getPhones();
        // A contact with no phones is ignored on tap: neither branch runs and the picker stays
        // open.
        if (phones.size() > 1) {
            // As in Utils.phoneListDialog, but the chosen number is returned instead of called.
            final CharSequence[] items = new CharSequence[phones.size()];
            for (int i = 0; i < phones.size(); i++) {
                items[i] = phones.get(i).getNum();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.choose_number);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // item is the dialog row index, which matches the items array.
                    onPhoneChosen(contactBean, items[item].toString());
                }
            });
            builder.create().show();
        } else if (phones.size() == 1) {
            onPhoneChosen(contactBean, phones.get(0).getNum());
        }
    }

    /**
     * Called with the picked contact and number; returns the number to the caller.
     */
    protected void onPhoneChosen(ContactBean contactBean, String number) {
        // The caller reads the number from the "address" extra.
        setResult(RESULT_OK, new Intent().putExtra("address", number));
        finish();
    }

    @Override
    public Loader<ArrayList<ContactBean>> onCreateLoader(int id, Bundle args) {
        return new ContactsLoader(this, args);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<ContactBean>> loader, ArrayList<ContactBean> data) {
        mAdapter.setContactBeans(data);
        // The empty view is set only after a load, so the empty message is not shown while
        // loading.
        mListView.setEmptyView(findViewById(R.id.empty));
        findViewById(R.id.loading_spinner).setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<ContactBean>> loader) {
    }
}
