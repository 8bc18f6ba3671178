/*
 * Lists the conversations of one type, mType. LoadConversations reads them from
 * ContentDataProvider off the main thread, sorts them with ConversationBean.comparatorForList and
 * hands them to a ConversationAdapter. A tap opens MessageListActivity and marks the conversation
 * read, both in memory and on a background thread. A long press offers Remove, plus Call for type
 * -1. From onCreate to onDestroy the fragment observes StatusContactObserver and reloads without
 * the spinner on a matching notice. Each finished load and each removal calls the optional
 * OnLoadListListener.
 */
package ru.garvetor.mysender;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Observable;
import java.util.Observer;

import ru.garvetor.mysender.DataManagement.ContentDataProvider;
import ru.garvetor.mysender.DataManagement.LocalContactManager;
import ru.garvetor.mysender.adapter.ConversationAdapter;
import ru.garvetor.mysender.beans.ContactBean;
import ru.garvetor.mysender.beans.ConversationBean;
import ru.garvetor.mysender.interfaces.OnLoadListListener;
import ru.garvetor.mysender.observers.StatusContactObserver;
import ru.garvetor.mysender.ui.CrossfadeFragment;
import ru.garvetor.mysender.utils.Utils;

public class ConversationListFragment extends CrossfadeFragment implements 
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, Observer {
	
	private View mRootView;
	private TextView mEmpty;
	private ListView mListView;
	private ConversationAdapter mAdapter;
	private LoadConversations mLoadConversations;
	private OnLoadListListener mOnLoadListListener;
	
	private int mType;
	
	/**
	 * Gives the fragment its type and listener. The empty constructor below leaves mType at 0 and
	 * the listener null.
	 */
	@SuppressLint("ValidFragment") 
	public ConversationListFragment(int type, OnLoadListListener onLoadListListener){
		this.mType = type;
		this.mOnLoadListListener = onLoadListListener;
	}
	
	public ConversationListFragment(){	
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		((ActionBarActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(Utils.getThemeResourse(getActivity(), R.attr.theme_color))));
    	
		// Registered before any view exists. It is removed in onDestroy, after any running load is
		// cancelled.
		StatusContactObserver.getInstance().addObserver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {  
    	super.onCreateView(inflater, container, savedInstanceState);
    	mRootView = inflater.inflate(R.layout.list, container, false);
    	
    	mEmpty = (TextView)mRootView.findViewById(R.id.internalEmpty);
    	mEmpty.setText(R.string.empty);
    	
    	mLoadingView = mRootView.findViewById(R.id.progressContainer);

        mAdapter = new ConversationAdapter(getActivity());
    	mListView = (ListView) mRootView.findViewById(android.R.id.list);
    	mListView.setAdapter(mAdapter);
    	mListView.setOnItemClickListener(this);
    	mListView.setOnItemLongClickListener(this);
    	
    	return mRootView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	// Only the first load shows the spinner; reloads through update() pass false.
    	load(true);
    }
    
    private void showRemoveDialog(final ConversationBean conversationBean) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.actions);
		
		final String[] actionNames;
		// Type -1 gets Call and Remove; every other type gets Remove only.
		if(conversationBean.getType() == -1){
			actionNames = new String[]{getString(R.string.call),getString(R.string.remove)};	
		}else{
			actionNames = new String[]{getString(R.string.remove)};
		}
		
		builder.setAdapter(new ArrayAdapter<String>(getActivity().getBaseContext(),
				android.R.layout.simple_list_item_1, actionNames),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The choice is matched by label rather than by index, because Remove sits
						// at index 1 in one array and at index 0 in the other.
						if(actionNames[which].equals(getString(R.string.remove))) {
							ConversationBean.delete(getActivity(), conversationBean);
							mAdapter.removeItem(conversationBean);
							
							if (mAdapter.getCount() == 0){
								mEmpty.setVisibility(View.VISIBLE);
							}
                            if (mOnLoadListListener != null) {
                                mOnLoadListListener.onLoad();
                            }
						}else if(actionNames[which].equals(getString(R.string.call))){
							// A contact ID of 0 falls back to calling getRecipietsID directly.
							// Otherwise phones are loaded only if the contact has none cached.
							// More than one phone opens a chooser, exactly one is dialled, and
							// none does nothing.
							if(conversationBean.getContactID() != 0L){
								ContactBean contactBean = LocalContactManager.getContactByID(getActivity(), conversationBean.getContactID());
								if(contactBean != null){
									if(contactBean.getPhones().isEmpty()){
										LocalContactManager.getPhones(getActivity(), contactBean);
									}
									
									if(contactBean.getPhones().size() > 1){
										Utils.phoneListDialog(getActivity(), contactBean.getPhones());
									}else if(contactBean.getPhones().size() == 1){
										Utils.call(getActivity(), contactBean.getPhones().get(0).getNum());
									}					
								}else{
									Toast.makeText(getActivity(), R.string.cant_find_contact, Toast.LENGTH_LONG).show();
								}
							}else{
								Utils.call(getActivity(), conversationBean.getRecipietsID());
							}
						}
					}
				});
		builder.create().show();
    }

    private void load(boolean isShowLoading){
    	mLoadConversations = new LoadConversations(isShowLoading);
        // From Honeycomb on, plain execute() runs tasks one at a time. The thread pool lets this
        // load run alongside other AsyncTasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	mLoadConversations.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getType());        
        } else {
        	mLoadConversations.execute(getType());
        }    	
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	// cancel(false) lets the running query finish but keeps its result from reaching the list.
    	if ( mLoadConversations != null)
    		mLoadConversations.cancel(false);
   	
    	StatusContactObserver.getInstance().deleteObserver(this);
    }
    
    /**
     * Takes the type as its single parameter, queries and sorts in doInBackground, and applies the
     * result on the UI thread.
     */
    private class LoadConversations extends AsyncTask<Integer, Void, ArrayList<ConversationBean>>{

    	private boolean isShowLoading;
    	
    	public LoadConversations(boolean isShowLoading){
    		this.isShowLoading = isShowLoading;
    	}
    	
        @Override
        protected void onPreExecute() {
        	super.onPreExecute();
            if(isShowLoading)
            	crossfadeIn();
        }

		@Override
		protected ArrayList<ConversationBean> doInBackground(Integer ... params) {
        	int type = params[0];			
			ArrayList<ConversationBean> list = ContentDataProvider.getInstance(getActivity()).getConversationsByType(type);
			
			// No conversations come back as null; an empty list lets onPostExecute empty the
			// adapter as well.
			if(list != null){
				Collections.sort(list, ConversationBean.comparatorForList);
			}else
				list = new ArrayList<ConversationBean>();
    		return list;
		}
	
		@Override
		protected void onPostExecute(ArrayList<ConversationBean> conversationBeans) {
			super.onPostExecute(conversationBeans);
			
			if (!isCancelled()) {
				crossfadeOut();
		    	// An empty result empties the adapter and shows the empty text.
		    	if (conversationBeans != null && mAdapter != null) {
			    	mAdapter.setObjects(conversationBeans);
			    	mAdapter.notifyDataSetChanged();

                    if (mOnLoadListListener != null) {
                        mOnLoadListListener.onLoad();
                    }
			    	
			    	mEmpty.setVisibility(conversationBeans.isEmpty() ? View.VISIBLE : View.GONE);
		    	} else if(mEmpty != null) {
		    		mEmpty.setVisibility(View.VISIBLE);
		    	}
			}
		}			
    }
    
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
		ConversationAdapter conversationAdapter = (ConversationAdapter)adapterView.getAdapter();
		final ConversationBean conversationBean = (ConversationBean)conversationAdapter.getItem(pos);		
		Intent intent = new Intent(getActivity(), MessageListActivity.class);
        intent.putExtra("init_type", "conversation");
		intent.putExtra("data", conversationBean.getID());
		startActivity(intent);
        // Passing 0, 0 turns off the opening animation.
        getActivity().overridePendingTransition(0, 0);
		
		// The in-memory bean is marked read first, so notifyDataSetChanged below shows the change
		// without waiting for the background write.
		conversationBean.setRead(0);
		
		Thread thread = new Thread(){
			@Override
			public void run() {
				ConversationBean.setRead(conversationBean, getActivity());
			}
		};
		
		// The thread is named after the conversation ID, and the write runs off the UI thread.
		thread.setName("Set Read " + conversationBean.getID());
		thread.start();
		
		mAdapter.notifyDataSetChanged();
	}
	
    public void update(){
    	load(false);
    }
	
	/**
	 * Adds each bean's getRead() value. Opening a conversation sets it to 0, so opened
	 * conversations add nothing. With no adapter yet, the count is 0.
	 */
	public int getUnReadMessageCount(){
		int count = 0;
		
		if(mAdapter != null){
			for (int i=0; i<mAdapter.getCount(); i++){
				ConversationBean bean = (ConversationBean)mAdapter.getItem(i);
				count += bean.getRead();
			}
		}
		
		return count;
	}
	
	public int getType(){
		return mType;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view,
			int pos, long id) {
		ConversationBean conversationBean = (ConversationBean)mAdapter.getItem(pos);
		showRemoveDialog(conversationBean);		
		return true;	
	}

	/**
	 * Null data reloads regardless of type. Otherwise data is read as a Status, and only a status
	 * of this fragment's type triggers the reload without the spinner.
	 */
	@Override
	public void update(Observable observable, Object data) {
		if (data == null){
			update();
		}else{
			StatusContactObserver.Status status = (StatusContactObserver.Status)data;
			
			if(mType == status.getType()){
				update();
			}
		}
	}
}
