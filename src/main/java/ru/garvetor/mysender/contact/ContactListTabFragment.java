package ru.garvetor.mysender.contact;

import android.content.ContentUris;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;

import ru.garvetor.mysender.IMContactsListFragment;
import ru.garvetor.mysender.R;
import ru.garvetor.mysender.adapter.ContactListAdapter;
import ru.garvetor.mysender.adapter.ContactPagerAdapter;
import ru.garvetor.mysender.beans.ContactBean;
import ru.garvetor.mysender.beans.IMBean;
import ru.garvetor.mysender.interfaces.Searchable;
import ru.garvetor.mysender.loaders.ContactsLoader;
import ru.garvetor.mysender.services.SyncService;
import ru.garvetor.mysender.ui.CounterTabPageIndicatior;
import ru.garvetor.mysender.ui.CrossfadeFragment;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The contacts section: the address book on page 0 and one IM contact list per registered IM,
 * with a search field that filters every page and an "add contact" action.
 */
public class ContactListTabFragment extends Fragment implements SearchView.OnQueryTextListener {
    /**
     * Only identifies this fragment's own request in onActivityResult.
     */
    private static final int REQUEST_CODE_ADD = 12;

    private CounterTabPageIndicatior mIndicator;
    private Fragment[] mFragments;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the search and add actions are
        // missing.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.contact_list_tab_fragment, container, false);

        mIndicator = (CounterTabPageIndicatior) rootView.findViewById(R.id.titles);
        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);

        // ContactPagerAdapter expects the address book at page 0 and an IMContactsListFragment on
        // every other page.
        ArrayList<IMBean> imBeans = IMBean.getRegistrationIMsList(getActivity());
        // One page per registered IM plus the address book, e.g. two IMs give three pages.
        mFragments = new Fragment[imBeans.size() + 1];
        mFragments[0] = new AddressBookFragment();
        for (int i = 0; i < imBeans.size(); i++) {
            mFragments[i + 1] = new IMContactsListFragment(imBeans.get(i).getType());
        }

        viewPager.setAdapter(new ContactPagerAdapter(getChildFragmentManager(), mFragments, getActivity()));
        mIndicator.setViewPager(viewPager);
        // With no registered IMs there is one page and the tab strip is hidden.
        mIndicator.setVisibility(mFragments.length > 1 ? View.VISIBLE : View.GONE);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_contacts, menu);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add_contact:
                Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                // As in ContactPagerActivity: the editor returns here after saving.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    // The extra is only sent on versions above ICE_CREAM_SANDWICH.
                    intent.putExtra("finishActivityOnSaveCompleted", true);
                }
                startActivityForResult(intent, REQUEST_CODE_ADD);
                return true;
        }
        // Other items are left to the activity or other fragments.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled editor starts nothing.
        if (requestCode == REQUEST_CODE_ADD && resultCode == FragmentActivity.RESULT_OK) {
            // The editor returns the new contact's URI; its last segment is the contact id.
            long id = ContentUris.parseId(data.getData());

            Intent intent = new Intent(getActivity(), SyncService.class);
            intent.setAction("action_add_contact");
            intent.putExtra("contact_id", id);
            // SyncService gets the new contact's id under the "action_add_contact" action.
            getActivity().startService(intent);
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Pages the pager has not created yet are skipped; they load unfiltered when created.
        for (Fragment fragment : mFragments) {
            if (fragment.isAdded()) {
                ((Searchable) fragment).onSearch(newText);
            }
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The list is already filtered while typing; false lets the search view hide the keyboard.
        return false;
    }

    /**
     * Page 0: the address book with sticky letter headers. A tap opens the contact's details.
     */
    public static class AddressBookFragment extends CrossfadeFragment implements Searchable,
            AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<ArrayList<ContactBean>> {
        private StickyListHeadersListView mListView;
        private ContactListAdapter mAdapter;
        private String mSearchQuery;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.contact_list_content, container, false);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            mLoadingView = getView().findViewById(R.id.loading_spinner);
            mListView = (StickyListHeadersListView) getView().findViewById(android.R.id.list);
            // The adapter casts its context to an Activity for the phone chooser.
            mAdapter = new ContactListAdapter(getActivity());
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(this);
        }

        @Override
        public void onStart() {
            super.onStart();
            // Reloads on every return, so contacts added, edited or removed meanwhile are shown.
            load();
        }

        private void load() {
            Bundle params = new Bundle();
            params.putString(ContactsLoader.QUERY, mSearchQuery);
            // ContactsLoader does not start loading by itself.
            getLoaderManager().restartLoader(0, params, this).forceLoad();
        }

        @Override
        public void onSearch(String query) {
            // The query is kept, so the reload in onStart keeps the filter.
            mSearchQuery = query;
            load();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(getActivity(), ContactPagerActivity.class);
            // The contact id goes under "contact_id", the key ContactInfoFragment reads.
            intent.putExtra("contact_id", mAdapter.getItem(position).getId());
            startActivity(intent);
        }

        @Override
        public Loader<ArrayList<ContactBean>> onCreateLoader(int id, Bundle args) {
            return new ContactsLoader(getActivity(), args);
        }

        @Override
        public void onLoadFinished(Loader<ArrayList<ContactBean>> loader, ArrayList<ContactBean> data) {
            mAdapter.setContactBeans(data);
            // Set only after a load, so the empty message is not shown while loading.
            mListView.setEmptyView(getView().findViewById(R.id.empty));
            crossfadeOut();
        }

        @Override
        public void onLoaderReset(Loader<ArrayList<ContactBean>> loader) {
        }
    }
}
