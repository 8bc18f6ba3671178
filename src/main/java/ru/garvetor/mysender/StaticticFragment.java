/*
 * Shows message and payment statistics for a chosen period. onCreateView builds a list whose
 * header holds a period spinner limited by the account's age, then loads the longest allowed
 * period; the update button reloads the selected one. loadPurchaseData maps the spinner position
 * to a Periods value, shows the loading state and posts a RequestStatistic to the shared handler,
 * which starts a gethistory request on a RequestThread. The handler writes the answer into the
 * header, the adapter and PreferencesStorage, then restores the list.
 */
package ru.garvetor.mysender;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;


import ru.garvetor.mysender.adapter.PurchaseAdapter;
import ru.garvetor.mysender.beans.ResponseBean;
import ru.garvetor.mysender.enums.Periods;
import ru.garvetor.mysender.enums.ResponseStatus;
import ru.garvetor.mysender.parsers.BalanceParamParser;
import ru.garvetor.mysender.threads.RequestThread;
import ru.garvetor.mysender.ui.ExpiresFragment;
import ru.garvetor.mysender.utils.PreferencesStorage;
import ru.garvetor.mysender.utils.Utils;

public class StaticticFragment extends ExpiresFragment implements View.OnClickListener {
	
	
	private TextView mTextView;
	private PurchaseAdapter mAdapter;
	private Spinner mSpinner;
	private ListView mListView;
	private static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 // The host must be an ActionBarActivity; the bar takes the colour that the current
		 // theme's theme_color attribute resolves to.
		 ActionBarActivity ab = (ActionBarActivity)getActivity();
		 ActionBar bar = ab.getSupportActionBar();
		 ColorDrawable color = new ColorDrawable(getResources().
		            getColor(Utils.getThemeResourse(getActivity(), R.attr.theme_color)));
		 bar.setBackgroundDrawable(color);
		EasyTracker.getInstance(getActivity()).send(MapBuilder
				.createEvent("ui_action",     // Event category (required)
						"visit",  // Event action (required)
						"statictic",   // Event label
						null)            // Event value
				.build()
		); 
		
		View mRootView = inflater.inflate(R.layout.statistic_fragment, container, false);
		// mLoadingView, mTitle and mDate are fields of ExpiresFragment, assigned here before
		// setExpires() is called.
		mLoadingView = mRootView.findViewById(R.id.loading_spinner);
		View headerView = inflater.inflate(R.layout.statistic_header, null);
		mTitle = (TextView) headerView.findViewById(R.id.title);
		mDate = (TextView) headerView.findViewById(R.id.date);
		setExpires();
		mSpinner = (Spinner) headerView.findViewById(R.id.period);
		ArrayList<String> periods = getPeriods();
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, periods);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(adapter);
		mSpinner.setPrompt(getString(R.string.choose_period));
		// Selects the last entry, the longest period allowed; loadPurchaseData below gets the same
		// index, so the first load matches the spinner.
		mSpinner.setSelection(periods.size()-1);
		View update = headerView.findViewById(R.id.update);
		update.setOnClickListener(this);
		mTextView = (TextView) headerView.findViewById(R.id.count_messages);

		mListView = (ListView) mRootView.findViewById(R.id.list);
		mAdapter = new PurchaseAdapter(getActivity());
		View left_header = LayoutInflater.from(getActivity()).inflate(R.layout.balance_left_frame, null);
		TextView title = (TextView) left_header.findViewById(R.id.left_sms);
		title.setText(R.string.payments_for_the_selected_period);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		title.setTextColor(getResources().getColor(Utils.getThemeResourse(getActivity(), R.attr.divider_color)));
		// Both headers are added before setAdapter, which older Android versions require;
		// headerView comes first, then the payments title.
		mListView.addHeaderView(headerView);
		mListView.addHeaderView(left_header);
		mListView.setAdapter(mAdapter);
		loadPurchaseData(periods.size()-1);
		return mRootView;
	}
	
	// Offers only the periods that have passed since registration (times in milliseconds)
	private ArrayList<String> getPeriods(){
		long currentDate = System.currentTimeMillis();
		long registrationDate = PreferencesStorage.getInstance(getActivity()).getRegistrationDate();
		long  result = currentDate - registrationDate;
		ArrayList<String> periods = new ArrayList<String>();
		periods.add(getString(R.string.by_today));
		// The long difference is compared with float products. Example: registered three days ago,
		// result is about 259,200,000 ms, which passes the one-day check but not the seven-day
		// one, so the list holds today and yesterday and the spinner starts at index 1.
		if(result >= 24f * 3600 * 1000){
			periods.add(getString(R.string.by_yesterday));
		}
		if (result >= 7f * 24 * 3600 * 1000){
			periods.add(getString(R.string.by_week));
		}
		if (result >= 28f * 24 * 3600 * 1000){
			periods.add(getString(R.string.by_month));
		}
		return periods;
	}

	@SuppressLint("SimpleDateFormat")
	private void addPeriod(Periods periods, JSONObject object)
			throws JSONException {
		// getPeriod is taken as seconds, hence the factor of 1000; for byYesterday start and end
		// fall on the same day, for every other period the range ends today.
		long period = periods.getPeriod();
		long startDate = System.currentTimeMillis() - 1000 * period;
		object.put("start", format.format(startDate));
		if (periods.equals(Periods.byYesterday)) {
			object.put("end", format.format(startDate));
		} else {
			object.put("end", format.format(System.currentTimeMillis()));
		}
	}

	@Override
	public void onClick(View v) {
		// Build and send an Event.
		EasyTracker.getInstance(getActivity()).send(MapBuilder
				.createEvent("ui_action",     // Event category (required)
						"click",  // Event action (required)
						"refresh_staticstic",   // Event label
						null)            // Event value
				.build()
		);
		
		int position = mSpinner.getSelectedItemPosition();
		loadPurchaseData(position);
	}
	
	private void loadPurchaseData(int position){
		Periods period = Periods.byToday;
		// Spinner entries are only ever cut from the end, so positions 0 to 3 line up with today,
		// yesterday, week and month here.
		switch (position) {
		case 0:
			period = Periods.byToday;
			break;
		case 1:
			period = Periods.byYesterday;
			break;
		case 2:
			period = Periods.byWeek;
			break;
		case 3:
			period = Periods.byMonth;
			break;
		case 4:
			period = Periods.byAllTime;
		default:
			break;
		}
		crossfadeIn();
		mListView.setVisibility(View.INVISIBLE);
		// The request starts 400 ms later through the handler, so run() executes on the handler's
		// thread, not in this call.
		handler.postDelayed(new RequestStatistic(period), 400);
	}
	
	private class RequestStatistic implements Runnable{
		
		private Periods periods;
		
		public RequestStatistic(Periods periods) {
			this.periods = periods;
		}
		
		@Override
		public void run() {
			PreferencesStorage storage = PreferencesStorage.getInstance(getActivity());
			JSONObject json = new JSONObject();
			try {
				json.put("action", "gethistory");
				json.put("phonenumber", storage.getPhoneNumber());
				json.put("auth", storage.getAuth());
				addPeriod(periods, json);
				RequestThread load = new RequestThread(json.toString(), handler, getActivity(), new BalanceParamParser());
				load.start();
			} catch (JSONException e) {
				Toast.makeText(getActivity(), R.string.create_request_error, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	
	/**
	 * Created without a looper, so it is bound to the thread that constructs the fragment.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			ResponseBean bean;
			switch (msg.what) {
			// The ResponseBean is used only while the fragment is visible, and an error bean is
			// reported instead of shown.
			case 1:
				if (isVisible()){
					bean = (ResponseBean) msg.obj;
					if (bean.getErrors() != null){
						bean.printError(getActivity());
					}else{
						ResponseStatus status = bean.getStatus();
						// Only a found status updates the count, stores the day-unlimited volume,
						// SMS count and registration date, and refreshes the expiry display.
						if (status.equals(ResponseStatus.found)) {
							mTextView.setText(bean.getAllSMS()+"");
							PreferencesStorage.getInstance(getActivity()).setDayUnlimCount(bean.getVolumeDayUnlim());
							PreferencesStorage.getInstance(getActivity()).setSMSCOUNT(bean.getSmsCount());
							PreferencesStorage.getInstance(getActivity()).setRegistrationDate(bean.getRegistrationDate());
							setExpires();
							// The period's rows are those of the answer: none when it lists no
							// payment.
							mAdapter.setObject(bean.getPurchaseList());
							mAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			default:
				break;
			}
			// Runs for every message, including errors and ignored answers, so the loading state
			// ends each time.
			mListView.setVisibility(View.VISIBLE);
			crossfadeOut();
		};
	};

}
