package ru.garvetor.mysender.threads;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import ru.garvetor.mysender.beans.ResponseBean;
import ru.garvetor.mysender.parsers.AbsParser;
import ru.garvetor.mysender.utils.ConnectionManager;
import ru.garvetor.mysender.utils.ResponseValidator;

public class RequestThread extends Thread {

	private String mData;

	private Handler mHandler;

	private Context mContext;

	private AbsParser mParser;

	private AbsInitRunnable mRunnable;

	private boolean isAsync = false;	

	/** Code send after successful complete and parse object */
	public static final int SEND_RESPONSE = 1;

	public static final int SEND_ERROR = 2;

	/**
	 * Constructor. The function return nothing. On complete return to
	 * the-Handler response. 
	 * @param data String for send request
	 * @param h Handler to return response in UIThread
	 * @param c Context for send request
	 */
	public RequestThread(String data, Handler h, Context c) {
		init(data, h, c);
	}

	/**
	 * Constructor. The function return nothing. On complete return to
	 * the-Handler response. 
	 * @param data String for send request
	 * @param h Handler to return response in UIThread
	 * @param c Context for send request
	 * @param p AbsParser used to validate the response
	 */
	public RequestThread(String data, Handler h, Context c, AbsParser p) {
		init(data, h, c);
		mParser = p;
	}

	/**
	 * Constructor. The function return nothing. On complete run
	 * the-Runnable with initialize response object (see setResponseBean)
	 * @param data String for sending request
	 * @param c Context for sending request
	 */
	public RequestThread(String data, Context c) {
		init(data, null, c);
	}

	/**
	 * Constructor. The function return nothing. On complete run
	 * the-Runnable with initialize response object (see setResponseBean)
	 * @param data String for sending request
	 * @param c Context for sending request
	 * @param p AbsParser used to validate the response
	 * @param rn Runnable for run after response parsed
	 * @param isAsync run the Runnable in a new thread instead of posting it
	 */
	public RequestThread(String data, Context c, AbsParser p, AbsInitRunnable rn, boolean isAsync) {
		init(data, null, c);
		mParser = p;
		mRunnable = rn;
		this.isAsync = isAsync;
	}

	/**
	 * Constructor. The function return nothing. On complete run
	 * the-Runnable with initialize response object (see setResponseBean)
	 * @param data String for sending request
	 * @param h Handler to return response in UIThread
	 * @param c Context for sending request
	 * @param p AbsParser used to validate the response
	 * @param rn Runnable for run after response parsed
	 */
	public RequestThread(String data, Handler h, Context c, AbsParser p, AbsInitRunnable rn) {
		init(data, h, c);
		mParser = p;
		mRunnable = rn;
	}

	/**
	 * Constructor. The function return nothing. On complete run
	 * the-Runnable with initialize response object (see setResponseBean)
	 * @param data String for sending request
	 * @param h Handler to return response in UIThread
	 * @param c Context for sending request
	 * @param rn Runnable for run after response parsed 
	 */
	public RequestThread(String data, Handler h, Context c, AbsInitRunnable rn) {
		init(data, h, c);
		mRunnable = rn;
	}
	
	/**
	 * Set runnable for run after the request completes
	 * @param rn Runnable
	 */
	public void setRunnable(AbsInitRunnable rn) {
		this.mRunnable = rn;
	}

	@Override
	public void run() {
		ConnectionManager manager = new ConnectionManager(
				mContext);
		Log.d("json-send (run)", mData);
		String answer = manager.sendDataApache(mData);
		ResponseValidator validator = new ResponseValidator(mContext, mParser);
		// The bean is passed on as parsed, even if the request failed; consumers must check its
		// status.
		ResponseBean bean = validator.parseJSON(answer);
		if (mRunnable != null) {
			mRunnable.setResponseBean(bean);
			// Async, or without a handler, runs the runnable on a fresh thread; otherwise it runs
			// on the handler's thread.
			if (isAsync || mHandler == null) {
				Thread t = new Thread(mRunnable);
				t.start();
			} else {
				mHandler.post(mRunnable);
			}
		} else {
			// Interruption and a null handler only suppress the plain message path; the runnable
			// path ignores both.
			if (!isInterrupted() && mHandler != null) {
				mHandler.sendMessage(mHandler.obtainMessage(SEND_RESPONSE, bean));
			}
		}
	}

	/**
	 * Function initialize fields in constructors without parser and runnable params
	 * @param data JSON request String for sending
	 * @param h Handler for notifying in UIThread
	 * @param c Context for send request
	 */
	private void init(String data, Handler h, Context c) {
		mData = data;
		mHandler = h;
		mContext = c;
		setName("RequestThread");
		// Set here so every constructor gets the same thread name and low priority.
		setPriority(MIN_PRIORITY + 3);
	}

	/**
	 * Synchronous variant of run; blocks the caller for the network round trip, so keep it off the
	 * UI thread.
	 */
	public static ResponseBean getResponse(Context context, String data, AbsParser parser) {
		Log.d("json-send", data);
		ConnectionManager manager = new ConnectionManager(context);
		String answer = manager.sendDataApache(data);
		ResponseValidator validator = new ResponseValidator(context, parser);
		return validator.parseJSON(answer);
	}
}
