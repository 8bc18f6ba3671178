/*
 * Lists the contacts of one IM type, loaded on a background AsyncTask and sorted with
 * comparatorByStatus. Every reload goes through loadContacts, which keeps only the newest task.
 * Reloads come from the initial load with an empty query, from onSearch, and from
 * StatusContactObserver notifications, which reuse the last query. crossfadeIn runs when the
 * screen is set up and crossfadeOut when results arrive. Tapping a contact opens
 * MessageListActivity for that contact's UIN.
 */
package ru.garvetor.mysender;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Observable;
import java.util.Observer;

import ru.garvetor.mysender.adapter.IMContactsListAdapter;
import ru.garvetor.mysender.beans.IMBean;
import ru.garvetor.mysender.beans.IMContactBean;
import ru.garvetor.mysender.interfaces.Searchable;
import ru.garvetor.mysender.observers.StatusContactObserver;
import ru.garvetor.mysender.ui.CrossfadeFragment;

public class IMContactsListFragment  extends CrossfadeFragment implements
AdapterView.OnItemClickListener, Observer, Searchable{
	/**
	 * Android re-creates fragments through the no-argument constructor, and such an instance shows
	 * icq contacts.
	 */
	public IMContactsListFragment(){
		mType = IMBean.Type.icq;
	}

	@SuppressLint("ValidFragment")
	public IMContactsListFragment(IMBean.Type type){
		mType = type;		
	}

	private IMBean.Type mType;
	private IMContactsListAdapter mAdapter;
	private ListView mListView;
	private LoadContacts mLoadContacts;
	private TextView mEmptyTitle;
	private String mLastSearchQuery;
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// cancel(false) lets a running background query finish, but its result is never applied to
		// views that are going away.
		StatusContactObserver.getInstance().deleteObserver(this);
		if (mLoadContacts != null) {
			mLoadContacts.cancel(false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.im_contact_list,container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mLoadingView = getView().findViewById(R.id.loading_spinner);

		mListView = (ListView) getView().findViewById(android.R.id.list);
		mListView.setOnItemClickListener(this);
		mAdapter = new IMContactsListAdapter(getActivity());
		mListView.setAdapter(mAdapter);
		mEmptyTitle = (TextView) getView().findViewById(R.id.internalEmpty);
		mEmptyTitle.setVisibility(View.GONE);

		ArrayList<IMBean> imBeans = IMBean.getRegistrationIMsList(getActivity());
		
		for (IMBean imBean : imBeans) {
			if (imBean.getType().equals(mType)) {
				if (!imBean.isRegistered()) {
					// registration required
				}
			}
		}

		// An empty query takes the getIMContacts path in doInBackground, so every contact of this
		// type is listed.
		loadContacts("");
			
		crossfadeIn();
		StatusContactObserver.getInstance().addObserver(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		IMContactsListAdapter adapter = (IMContactsListAdapter) parent.getAdapter();
		IMContactBean bean = adapter.getItem(position);
		Intent i = new Intent(getActivity(), MessageListActivity.class);
		i.putExtra("init_type", "im");
		i.putExtra("data", bean.getUIN());
		startActivity(i);
	}
	
	private void loadContacts(String query) {
		// Only the newest task is kept; the one before it is cancelled, so a stale query that
		// finishes later does not overwrite the list.
		if (mLoadContacts != null) {
			mLoadContacts.cancel(false);
		}
		mLoadContacts = new LoadContacts(getActivity());

		// From Honeycomb on, plain execute() runs tasks one at a time, so the thread pool keeps
		// this query from waiting behind other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mLoadContacts.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					query);
		} else {
			mLoadContacts.execute(query);
		}
	}
	
	private class LoadContacts extends
			AsyncTask<String, Void, ArrayList<IMContactBean>> {
		private Context mContext;

		public LoadContacts(Context context) {
			this.mContext = context;
		}

		@Override
		protected ArrayList<IMContactBean> doInBackground(String... params) {
			String query = params[0];
			ArrayList<IMContactBean> contactBeans;
			// A null query, which occurs before any search, also lists all contacts. search takes
			// the type's ordinal, while getIMContacts takes the enum.
			if (query != null && !TextUtils.isEmpty(query)) {
				contactBeans = IMContactBean.search(mContext, query,
						mType.ordinal());
			} else {
				contactBeans = IMContactBean.getIMContacts(mContext, mType);
			} 
			// A null result is passed on unsorted and shows the empty title.
			if(contactBeans != null) Collections.sort(contactBeans, IMContactBean.comparatorByStatus);
			return contactBeans;
		}

		@Override
		protected void onPostExecute(ArrayList<IMContactBean> result) {
			super.onPostExecute(result);
			// A cancelled task leaves the list, the empty title and the spinner untouched for the
			// newer task.
			if (!isCancelled()) {
				mAdapter.setList(result);
				mAdapter.notifyDataSetChanged();
				if (result != null && result.size() > 0) {
					mEmptyTitle.setVisibility(View.GONE);
				}
				else {
					mEmptyTitle.setVisibility(View.VISIBLE);
				}
				crossfadeOut();
			}
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Null data reloads regardless of type. A Status reloads only when its type equals this
		// fragment's ordinal, so an icq status change does not reload other lists.
		if (data == null) loadContacts(mLastSearchQuery); else {
		    StatusContactObserver.Status status = (StatusContactObserver.Status) data;
			if (mType.ordinal() == status.getType())
				loadContacts(mLastSearchQuery);
		}
	}

	public int getType() {
		return mType.ordinal();
	}

	@Override
	public void onSearch(String query) {
		// The comparison ignores case, so "Bob" after "bob" does not reload. The first search
		// always loads because mLastSearchQuery starts null.
		if (mLastSearchQuery == null || !mLastSearchQuery.equalsIgnoreCase(query)) {
			mLastSearchQuery = query;
			loadContacts(mLastSearchQuery);
		}
	}
}
