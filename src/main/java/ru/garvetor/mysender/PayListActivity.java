/*
 * Shows the payment methods offered for one product and carries out the one the user picks.
 * onCreate reads the product id from the intent extras, starts in-app billing setup and, 400 ms
 * later, a pay.paytypelist server request whose reply InitPayTypeList filters into the list.
 * Tapping an entry opens an in-app purchase, an SMS composer or a web page. A finished in-app
 * purchase is sent to the server as androidpurchase; PurchaseFinishedInit consumes it once
 * verified, or keeps its SKU in preferences so the inventory check after the next setup sends it
 * again. mHelper, the shared handler and the loading view tie these steps together.
 */
package ru.garvetor.mysender;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import ru.garvetor.mysender.beans.PayTypeBean;
import ru.garvetor.mysender.beans.ResponseBean;
import ru.garvetor.mysender.billing.IabHelper;
import ru.garvetor.mysender.billing.IabResult;
import ru.garvetor.mysender.billing.Inventory;
import ru.garvetor.mysender.billing.Purchase;
import ru.garvetor.mysender.enums.Errors;
import ru.garvetor.mysender.enums.ResponseStatus;
import ru.garvetor.mysender.parsers.PayTypeParser;
import ru.garvetor.mysender.threads.AbsInitRunnable;
import ru.garvetor.mysender.threads.RequestThread;
import ru.garvetor.mysender.utils.ConstsManager;
import ru.garvetor.mysender.utils.ErrorDescription;
import ru.garvetor.mysender.utils.GPPurchaseValidator;
import ru.garvetor.mysender.utils.PreferencesStorage;
import ru.garvetor.mysender.utils.Utils;

public class PayListActivity extends StatisticActivity implements AdapterView.OnItemClickListener {

	/**
	 * Log tag, also passed to ConstsManager.debug.
	 */
	private static final String DEBUG = PayListActivity.class.getSimpleName();

	public static final String PRODUCT_ID = "product_id";

	private View mLoadingView;
	private ListView mListView;

	/**
	 * Starts true and is changed only by the billing setup callback; InitPayTypeList reads it to
	 * decide whether "google" entries are listed.
	 */
	private boolean isInAppAvailable = true;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();

        actionBar.setBackgroundDrawable(new ColorDrawable(
                this.getResources().getColor(
                        Utils.getThemeResourse(getApplicationContext(),
                                R.attr.theme_color))));
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setIcon(R.drawable.ic_launcher);

        setContentView(R.layout.list);

        mLoadingView = findViewById(R.id.progressContainer);
        mListView = (ListView) findViewById(android.R.id.list);

        // Without extras there is no product to list, so the activity finishes at once.
        Bundle b = getIntent().getExtras();

        if (b != null) {
            String id = b.getString(PRODUCT_ID);
            // The list request is posted before billing setup starts; both finish asynchronously
            // and in no fixed order.
            requestPayTypeList(id);
	        mHelper = new IabHelper(getBaseContext(), base64PublicKey);
	        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						Log.d(DEBUG, "Problem setting up In-app Billing: " + result);
						isInAppAvailable = false;
					} else {
						isInAppAvailable = true;
						// The inventory is queried only after a successful setup, so stored
						// unverified purchases are re-sent no earlier than that.
						mHelper.queryInventoryAsync(check); // проверим есть ли непривязанные покупки.
					}
				}
			});

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.choose_pay_type);
            actionBar.setHomeButtonEnabled(true);

        } else {
            finish();
        }
    }
    
    private IabHelper mHelper;
    // (arbitrary) request code for the purchase flow
    public static final int REQUEST_CODE = 22;



	/**
	 * Key handed to IabHelper when it is constructed in onCreate.
	 */
	private String base64PublicKey = "YOUR_BASE64_PUBLIC_KEY";


	/**
	 * Re-sends to the server each purchase whose SKU was saved after a failed verification and
	 * which the inventory still holds; SKUs missing from the inventory are skipped and stay
	 * stored.
	 */
	private IabHelper.QueryInventoryFinishedListener check = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

	        // Have we been disposed of in the meantime? If so, quit.
	        if (mHelper == null) return;

	        // Is it a failure?
	        if (result.isFailure()) {
	            ConstsManager.debug(DEBUG, "Failed to query inventory: " + result);
	            return;
	        } else {
	        	// The stored SKU set is read only on API 11 and above; on older versions nothing
	        	// is re-sent.
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					final PreferencesStorage ps = PreferencesStorage.getInstance(getBaseContext());
	        		// Набор yet-to-be-verified покупок [1 шт.] / непривязанных покупок [coin]
	        		Set<String> hashSet = ps.getNotVerifiedSKU();
	        		if (null != hashSet) {
	        			// Возьмем идентификаторы покупок для текущего клиента
	        			for (String sku : hashSet) {
	        				Purchase purchase = inventory.getPurchase(sku);
	        				// Passes false, so a failure here shows no dialog and a success shows
	        				// the shorter verify message.
	        				if (null != purchase)
	        					verifyPurchase(purchase, false);
	        			}
	        		}
	        	}
	        }
	        
	    }
    };
    
    /**
     * Sends androidpurchase; its answer goes to PurchaseFinishedInit.
     * @param purchase покупка которую надо обработать
     * @param isVerify true for a purchase just made, false for a stored one checked again
     */
    private void verifyPurchase(Purchase purchase, boolean isVerify) {
        PreferencesStorage ps = PreferencesStorage.getInstance(getBaseContext());
        // The server gets the purchase JSON and signature as billing returned them, together with
        // the stored phone number and auth.
        JSONObject query = new JSONObject();
        try {
            query.put("action", "androidpurchase");
            query.put("phonenumber", ps.getPhoneNumber());
            query.put("auth", ps.getAuth());
            query.put("inapp_signed_data", purchase.getOriginalJson());
            query.put("inapp_signature", purchase.getSignature());
            // PurchaseFinishedInit keeps the purchase and the flag so the reply can be matched to
            // them.
            new RequestThread(query.toString(), handler, getBaseContext(), new PurchaseFinishedInit(purchase, isVerify)).start();
        } catch (JSONException e) {
            Toast.makeText(getBaseContext(), "Ошибка при запросе данных", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called when the purchase flow started in onItemClick ends; on failure the loading view it
     * left up is hidden here, otherwise the consume callback hides it for a new purchase.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// A failed purchase (cancelled, unavailable) carries no purchase to validate.
			if (result.isFailure()) {
				Toast.makeText(getBaseContext(), "Ошибка", Toast.LENGTH_SHORT).show();
				crossfadeOut();
				return;
			}
			verifyPurchase(purchase, true);
		}
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home arrow behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    Log.d(getClass().getSimpleName(), "onActivityResult| " +
	    		"resultCode = " + resultCode + "| requestCode = " + requestCode + "| data = " + data);

	    // Pass on the activity result to the helper for handling
		if (requestCode == REQUEST_CODE) {
			if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
			    Log.d(getClass().getSimpleName(), "onActivityResult handled by IABUtil.");
				return;
			}
		}
			
	}

	/**
	 * Opens the messaging app with recipient and body filled in; the user still has to send the
	 * message.
	 */
	public void sendSMS(String phonenumber, String text) {
		
		Uri uri = Uri.parse("smsto:" + phonenumber);
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		it.putExtra("sms_body", text);
		startActivity(it);
		
	}
    
    private void requestPayTypeList(String id) {
        crossfadeIn();
        // The loading view appears at once, and the request starts 400 ms later on the main
        // looper, when the fade-in of the same length is done.
        handler.postDelayed(new RequestPayTypeList(new InitPayTypeList(), id), 400L);
    }

    /**
     * Builds the pay.paytypelist query for one product and hands a PayTypeParser and the given
     * AbsInitRunnable to a RequestThread.
     */
    private class RequestPayTypeList implements Runnable {
        private AbsInitRunnable mRunnable;
        private String mID;

        public RequestPayTypeList(AbsInitRunnable initRunnable, String ID) {
            mRunnable = initRunnable;
            mID = ID;
        }

        public void run() {
            PreferencesStorage ps = PreferencesStorage.getInstance(getBaseContext());
            JSONObject query = new JSONObject();
            try {
                query.put("action", "pay.paytypelist");
                query.put("phonenumber", ps.getPhoneNumber());
                query.put("auth", ps.getAuth());
                query.put("product", mID);

                RequestThread load = new RequestThread(query.toString(),
                        handler, getBaseContext(), new PayTypeParser(),
                        mRunnable);
                load.start();
            } catch (JSONException e) {
                Toast.makeText(getBaseContext(),
                        "Ошибка при запросе данных",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

	/**
	 * Receives RequestThread results; only messages with what == 1 are acted on, and their obj
	 * must be a ResponseBean.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // message from handler
				ResponseBean response = (ResponseBean) msg.obj;
				// Errors take precedence: when any are present the status is not looked at, and
				// each error is shown through ErrorDescription.
				if (response.getErrors() != null) {
					ErrorDescription ed = new ErrorDescription(getBaseContext());
					for (Errors error : response.getErrors()) {
						ed.showError(error);
					}
				} else if (response.getStatus() != null) {
					switch (response.getStatus()) {
					// A verified status only shows a toast; every other status is ignored.
					case verified:

						Toast.makeText(getBaseContext(), R.string.payment_was_successful, Toast.LENGTH_SHORT).show();
						break;
					default:
						break;

					}
				}
				break;
			default:
				break;
			}
		}

	};
	/**
	 * Turns the pay.paytypelist reply into the list, keeping "google" entries only while in-app
	 * billing is available, "sms" entries always, and any other type only when its external URL is
	 * non-empty; e.g. google, sms and a web entry with an empty URL give two rows with billing
	 * available, one without.
	 */
	private class InitPayTypeList extends AbsInitRunnable {
		@Override
		public void run() {
			List<PayTypeBean> beans = mResponseBean.getPayTypeBeans();
			if (null != beans) {
                List<PayTypeBean> rbeans = new ArrayList<PayTypeBean>();
                for (PayTypeBean ptb : beans) {
                    if (ptb.getType().equals("google")) {
                        if (isInAppAvailable) {
                            rbeans.add(ptb);
                        }
                    } else if (ptb.getType().equals("sms")) {
                        rbeans.add(ptb);
                    } else {
                        if (!ptb.getExternalUrl().equals("")) {
                            rbeans.add(ptb);
                        }
                    }
                }
				PayListAdapter adapter = new PayListAdapter(getBaseContext(), 0, rbeans);
				mListView.setAdapter(adapter);
			    mListView.setOnItemClickListener(PayListActivity.this);
				// Converts an 8 dp gap to pixels for the screen density, e.g. 16 px at density
				// 2.0.
				float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
			    mListView.setDividerHeight((int) dp);
			    mListView.setDivider(null);
			}
			// The loading view is hidden even when the reply carried no entries.
			crossfadeOut();
		}
	}

	/**
	 * Handles the androidpurchase reply for one purchase; isFromVerify is true for a purchase just
	 * made and false for one re-sent from the stored set.
	 */
	private class PurchaseFinishedInit extends AbsInitRunnable {

        private boolean isFromVerify = false;
        private Purchase mPurchase;

        public PurchaseFinishedInit(Purchase purchase, boolean isVerify) {
            super();
            mPurchase = purchase;
            isFromVerify = isVerify;
        }

        @Override
		public void run() {
			final ResponseBean response = mResponseBean;
			if (response.getErrors() != null) {
                // On any error the SKU is stored so the inventory check after the next setup sends
                // the purchase again; the error titles are joined line by line for the dialog.
                PreferencesStorage.getInstance(getBaseContext()).addSKU(mPurchase.getSku());
                StringBuilder sb = new StringBuilder();
                for (Errors error : mResponseBean.getErrors()) {
                    sb.append(error.getTitle(PayListActivity.this.getBaseContext()));
                    sb.append("\n");
                }
                // The dialog is built only for a new purchase and while the activity is not
                // finishing, since an AlertDialog needs a live activity window.
                if (isFromVerify && !PayListActivity.this.isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PayListActivity.this);
                    builder.setTitle(R.string.payment_verify_error);
                    builder.setMessage(sb.toString());
                    builder.setPositiveButton(R.string.ok, null);
                    builder.create().show();
                }
			} else if (response.getStatus() != null) {
				switch (response.getStatus()) {
				case verified:
                    // The SKU leaves the stored set as soon as the server verifies it, before
                    // consumption starts.
                    PreferencesStorage.getInstance(getBaseContext()).removeSKU(mPurchase.getSku());
					// Days granted, read now to show in the toast after consumption finishes.
					final int dayUnlim = response.getVolumeDayUnlim();

					// Consume product
					mHelper.consumeAsync(mPurchase, new IabHelper.OnConsumeFinishedListener() {
						public void onConsumeFinished(Purchase purchase, IabResult result) {
							ConstsManager.debug(DEBUG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
							if (result.isSuccess()) {
                                if (isFromVerify) {
                                    Toast.makeText(getBaseContext(),
                                            getString(R.string.payment_was_successful)
                                                    .concat("\n")
                                                    .concat(String.format(getString(R.string.balance_increased_by_days), dayUnlim)),
                                            Toast.LENGTH_SHORT).show();
                                    crossfadeOut();
                                } else {
                                    Toast.makeText(getBaseContext(),
                                            R.string.payment_verify_successful,
                                            Toast.LENGTH_SHORT).show();
                                }
							}
						}
					});
					break;
				default:
					break;

				}
			}
			
		}
	}

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Items come from PayListAdapter, so each is a PayTypeBean.
        PayTypeBean ptb = (PayTypeBean) adapterView.getAdapter().getItem(i);

        // The type and title of the tapped method are reported to the analytics libraries before
        // it is acted on.
        Map<String, String> mapString = new HashMap<String, String>();
        mapString.put("type", ptb.getType());
        FlurryAgent.logEvent("made_payment", mapString);
        AppsFlyerLib.sendTrackingWithEvent(getBaseContext(), "made_payment", "");
		EasyTracker.getInstance(this).send(
				MapBuilder.createEvent( "Purchase", "Initiated",
                        ptb.getTitle(),
                        null)
						.build());

        if (ptb.getType().equals("google")) {

	    	// The loading view stays up until validation succeeds and consumption ends, or the
	    	// purchase fails; a purchase refused at once ends before launchPurchaseFlow returns.
	    	crossfadeIn();
			mHelper.launchPurchaseFlow(this, ptb.getExternalId(),22, mPurchaseFinishedListener);

        } else if (ptb.getType().equals("sms")) {

            sendSMS(ptb.getExternalId(), ptb.getExternalText());

        } else {

            // Each occurrence of [phonenumber] in the URL is replaced by the stored phone number
            // before an app that can view it is opened.
            final String url = ptb.getExternalUrl().replace("[phonenumber]", PreferencesStorage.getInstance(getBaseContext()).getPhoneNumber());
            Intent i1 = new Intent(Intent.ACTION_VIEW);
            i1.setData(Uri.parse(url));
            startActivity(i1);

        }

    }
    /**
     * Shows each PayTypeBean's title in pay_list_item; the resource id passed to super is 0
     * because getView inflates the row itself.
     */
    private class PayListAdapter extends ArrayAdapter<PayTypeBean> {

        private LayoutInflater mInflater;

        public PayListAdapter(Context context, int textViewResourceId, List<PayTypeBean> objects) {
            super(context, textViewResourceId, objects);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and only their text is reset.
            if(convertView == null){
                convertView = mInflater.inflate(R.layout.pay_list_item, parent, false);
            }
            PayTypeBean ptb = getItem(position);
            TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
            tv.setText(ptb.getTitle());
            return convertView;
        }
    }

	/**
	 * Shows the loading view and hides the list; on API 11 and above it fades in from transparent
	 * over 400 ms, and setListener(null) drops the listener left by crossfadeOut so an earlier
	 * fade-out cannot hide the view afterwards.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void crossfadeIn() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mLoadingView.setAlpha(0F);
			mLoadingView.setVisibility(View.VISIBLE);
			mLoadingView.animate().alpha(1F).setDuration(400L).setListener(null);
		} else {
			mLoadingView.setVisibility(View.VISIBLE);
		}

		mListView.setVisibility(View.GONE);

	}
    
	/**
	 * Hides the loading view and shows the list; on API 11 and above the view fades over 500 ms
	 * and is set GONE only when the animation ends.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void crossfadeOut() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mLoadingView.animate().alpha(0F).setDuration(500L).setListener(new AnimatorListenerAdapter() {
				@Override public void onAnimationEnd(Animator animation) {
					mLoadingView.setVisibility(View.GONE);
				}
			});
		} else {
			mLoadingView.setVisibility(View.GONE);
		}

		// The list becomes visible at once, beneath the fading view.
		mListView.setVisibility(View.VISIBLE);

	}
	
    /**
     * The action bar background is recomputed from theme_color on each resume as well as in
     * onCreate.
     */
    @Override
    protected void onResume() {
    	super.onResume();
		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(
				this.getResources().getColor(
						Utils.getThemeResourse(getApplicationContext(),
								R.attr.theme_color))));
    }
}
