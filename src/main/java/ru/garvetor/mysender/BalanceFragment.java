/*
 * Builds the balance top-up screen. onCreateView shows the expiry header and a spinner, then posts
 * a product-list request 400ms later. The request carries the stored phone number and auth and
 * runs on a RequestThread with a ProductsToPayParser and an InitProductToPayList callback. If the
 * fragment is still visible, that callback fills a two-column grid with square tiles for each
 * product group, or prints the response errors, and then hides the spinner. Tapping a product logs
 * a Flurry event and opens PayListActivity. Between onActivityCreated and onDestroy the fragment
 * observes BalanceObserver, so the expiry header is refreshed whenever it is notified.
 */
package ru.garvetor.mysender;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.GridLayout;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

import ru.garvetor.mysender.beans.PayTypeBean;
import ru.garvetor.mysender.beans.ProductGroup;
import ru.garvetor.mysender.beans.ProductPayBean;
import ru.garvetor.mysender.observers.BalanceObserver;
import ru.garvetor.mysender.parsers.ProductsToPayParser;
import ru.garvetor.mysender.threads.AbsInitRunnable;
import ru.garvetor.mysender.threads.RequestThread;
import ru.garvetor.mysender.ui.ExpiresFragment;
import ru.garvetor.mysender.utils.ConstsManager;
import ru.garvetor.mysender.utils.PreferencesStorage;
import ru.garvetor.mysender.utils.Utils;

public class BalanceFragment extends ExpiresFragment implements Observer {
	/**
	 * Created with the looper of the thread that builds the fragment. It delays the product
	 * request, is handed to RequestThread, and carries observer updates.
	 */
	private Handler handler = new Handler();
	private GridLayout mGridLayout;
	private FrameLayout mRootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		((ActionBarActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(Utils.getThemeResourse(getActivity(), R.attr.theme_color))));
	
        // Sends a ui_action/visit/balance event each time the view is created, not only once per
        // activity.
        EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("ui_action",
        		"visit",
        		"balance",
        		null).build());
		
        mRootView = (FrameLayout)inflater.inflate(R.layout.balance_fragment, container, false);
        // mLoadingView, mTitle and mDate belong to ExpiresFragment. They are assigned here before
        // setExpires() and crossfadeIn() are called.
        mLoadingView = mRootView.findViewById(R.id.loading_spinner);        
        mGridLayout = (GridLayout)mRootView.findViewById(R.id.grid);
        // Two columns: a group's title tile and its product tiles fill the cells in order, and
        // initGrid pads each group so that the next one starts in column 0.
        mGridLayout.setColumnCount(2);
        
        mTitle = (TextView)mRootView.findViewById(R.id.title);
        mDate = (TextView)mRootView.findViewById(R.id.date);
        setExpires();
        
        crossfadeIn();
        handler.postDelayed(new RequestProductToPayList(new InitProductToPayList()), 400);
        
        // The footnote stays hidden unless initGrid lays out a group of type "sms".
        mRootView.findViewById(R.id.footnote).setVisibility(View.INVISIBLE);
		return mRootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    // Paired with deleteObserver in onDestroy. BalanceObserver is a shared singleton, so
	    // without that removal it would keep a reference to this fragment.
	    BalanceObserver.getInstance().addObserver(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		 BalanceObserver.getInstance().deleteObserver(this);
		// A product-list request still waiting its 400ms is not sent for a screen that is gone.
		handler.removeCallbacksAndMessages(null);
	}
	
	private void initGrid(ArrayList<ProductGroup> productGroups){
		WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Two square tiles per row: the screen width less 32dp, halved. For example, on a 720px
		// screen where 32dp converts to 64px, each tile is (720 - 64) / 2 = 328px on each side.
		int width = (display.getWidth() - ConstsManager.convertDP2PX(getActivity(), 32)) / 2;
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		
		for (int i=0; i<productGroups.size(); i++){
			ProductGroup productGroup = productGroups.get(i);
			
			View productTitle = inflater.inflate(R.layout.balance_product_title, null);
			productGroup.bind(productTitle);
			// Any "sms" group makes the footnote visible and gives it a medium sans-serif face.
			if(productGroup.getType().equals("sms")){
			    mRootView.findViewById(R.id.footnote).setVisibility(View.VISIBLE);
			    ((TextView)mRootView.findViewById(R.id.footnote)).setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
			}
			mGridLayout.addView(productTitle);
			
			// Sizes are set only after addView. A view inflated with a null root has no
			// LayoutParams until addView gives it GridLayout defaults, so getLayoutParams() would
			// be null before that.
			productTitle.getLayoutParams().width = width;
			productTitle.getLayoutParams().height = width;
			
			for(ProductPayBean productPayBean : productGroup.getProductPayBeans()){
				View productPayBeanView = inflater.inflate(R.layout.products_list_item, null);
				productPayBean.bind(productPayBeanView);
				productPayBeanView.setOnClickListener(new ProductClickListener(productPayBean));
				mGridLayout.addView(productPayBeanView);
				
				productPayBeanView.getLayoutParams().width = width;
				productPayBeanView.getLayoutParams().height = width;
			}
			
			// The title takes one cell, so a group uses N + 1 cells. When N is even that count is
			// odd, and one empty tile completes the last row. With 2 products, title + 2 = 3
			// cells, plus the filler makes 4. With 3 products, 4 cells need no filler.
			if(productGroup.getProductPayBeans().size() % 2 == 0){
				View emptyView = inflater.inflate(R.layout.balance_product_empty_item, null);
				mGridLayout.addView(emptyView);
				emptyView.getLayoutParams().width = width;
				emptyView.getLayoutParams().height = width;
			}
			
			// A separator goes between groups but not after the last one. It spans both columns
			// (spec(0, 2)), is 15dp high, and fills its cells. Its params are cast after addView
			// for the same reason as the tiles.
			if (i != productGroups.size()-1){
				View separator = inflater.inflate(R.layout.grid_separator, null);
				separator.setMinimumHeight(ConstsManager.convertDP2PX(getActivity(), 15));
				mGridLayout.addView(separator);
				GridLayout.LayoutParams params = ((GridLayout.LayoutParams)separator.getLayoutParams());
				params.height = ConstsManager.convertDP2PX(getActivity(), 15);	
				params.columnSpec = GridLayout.spec(0, 2);
				params.setGravity(Gravity.FILL);
			}
		}
	}
	
	/**
	 * Runs on the handler after the delay. It builds the pay.productlist request from the stored
	 * phone number and auth, then starts a RequestThread with the handler, the ProductsToPayParser
	 * and the callback it was given.
	 */
	private class RequestProductToPayList implements Runnable{
		
		private AbsInitRunnable mRunnable;
		
		public RequestProductToPayList(AbsInitRunnable runnable){
			mRunnable = runnable;
		}
		@Override
		public void run() {
			PreferencesStorage preferencesStorage = PreferencesStorage.getInstance(getActivity());
			JSONObject requestJSON = new JSONObject();
			try {
				requestJSON.put("action", "pay.productlist");
				requestJSON.put("phonenumber", preferencesStorage.getPhoneNumber());
				requestJSON.put("auth", preferencesStorage.getAuth());
				
				RequestThread thread = new RequestThread(requestJSON.toString(), handler, getActivity(), new ProductsToPayParser(), mRunnable);
				thread.start();
			} catch (JSONException e) {
				Toast.makeText(getActivity(), R.string.error_to_responce_data, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private class InitProductToPayList extends AbsInitRunnable{

		@Override
		public void run() {
			// Once the fragment is no longer visible, the response is dropped entirely,
			// crossfadeOut included, so the views of a screen that is gone are not touched.
			if(isVisible()){
				// Null errors count as success. A null group list leaves the grid empty, but the
				// spinner is still hidden below.
				if(mResponseBean.getErrors() == null){
					ArrayList<ProductGroup> productGroups = (ArrayList<ProductGroup>) mResponseBean.getProductGroups();
					if (productGroups != null)
						initGrid(productGroups);
				}else{
					mResponseBean.printError(getActivity());
				}
				crossfadeOut();			
			}
		}	
	}
	
	/**
	 * Each product tile gets its own listener holding its bean. A tap logs the bean's price as
	 * "revenue" under "made_payment" and opens PayListActivity with the bean's id as "product_id".
	 */
	private class ProductClickListener implements View.OnClickListener{
		
		private ProductPayBean mProductPayBean;
		
		public ProductClickListener(ProductPayBean bean){
			mProductPayBean = bean;
        }
		
		@Override
		public void onClick(View v) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("revenue", mProductPayBean.getPrice());
			FlurryAgent.logEvent("made_payment", params);
			
			Intent intent = new Intent(getActivity(), PayListActivity.class);
			intent.putExtra("product_id", mProductPayBean.getId());
			startActivity(intent);			
		}		
	}
	
	/**
	 * A non-static inner dialog that receives its pay types and click listener through the
	 * constructor, which is why the lint warning is suppressed. It shows the pay types in a list,
	 * and a row click goes straight to the supplied listener.
	 */
	@SuppressLint("ValidFragment") 
	public class PayTypeListDialogFragment extends DialogFragment{
		
		private AdapterView.OnItemClickListener mItemClickListener;
		private List<PayTypeBean> mPayTypeBeans;
		
		public PayTypeListDialogFragment(List<PayTypeBean> beans, AdapterView.OnItemClickListener listener) {
			mPayTypeBeans = beans;
			mItemClickListener = listener;
		}
	    
	    /**
	     * The action-bar tint is applied here before super.onCreate and again in onCreateView.
	     */
	    @Override
		public void onCreate(Bundle savedInstanceState) {
			((ActionBarActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(Utils.getThemeResourse(getActivity(), R.attr.theme_color))));
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			((ActionBarActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(Utils.getThemeResourse(getActivity(), R.attr.theme_color))));
			
	        // getDialog() is only non-null when the fragment is shown as a dialog.
	        getDialog().setTitle(R.string.choose_pay_type);
		    
		    ListView limitFrame = (ListView)LayoutInflater.from(getActivity()).inflate(R.layout.balance_listview_frame, null);
		    limitFrame.setAdapter(new PayTypeFrameAdapter(getActivity(), mPayTypeBeans));
		    limitFrame.setOnItemClickListener(mItemClickListener);
	  
		    return limitFrame;
		}
		
		/**
		 * getView inflates a fresh simple_list_item_1 row on each call and sets the bean's title.
		 * getItemId returns 0 for every row.
		 */
		private class PayTypeFrameAdapter extends BaseAdapter{
			
			private LayoutInflater mInflater;
			private List<PayTypeBean> mList;
			  
			public PayTypeFrameAdapter(Context context, List<PayTypeBean> list){
			  	mInflater = LayoutInflater.from(context);    
				mList = list;
			}			
			  
			@Override
			public int getCount() {
				return mList.size();
			}

			@Override
			public PayTypeBean getItem(int position){
				return mList.get(position);
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent){
				TextView title = (TextView)mInflater.inflate(android.R.layout.simple_list_item_1, null);
				title.setText(getItem(position).getTitle());				
			    return title;
			}
			  
		}		
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// The balance may change on a request thread; the header is set on the UI thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				setExpires();
			}
		});
	}
}
