/*
 * Uploads a list of named images to the server on its own thread and reports progress to a
 * Handler. run first announces the total chunk count. For each bundle, iteration sends the bytes
 * in CHUNK_LENGTH pieces under a random session ID, then sends a photo.add request naming the file
 * session returned for the last chunk. Each added image is inserted locally and its ID collected.
 * Progress, errors, completion and the IDs reach the handler as messages that use the int codes
 * declared here.
 */
package ru.garvetor.mysender.threads;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;

import org.json.JSONObject;

import ru.garvetor.mysender.beans.ImageBean;
import ru.garvetor.mysender.beans.ResponseBean;
import ru.garvetor.mysender.enums.ResponseStatus;
import ru.garvetor.mysender.exceptions.AbortUploadException;
import ru.garvetor.mysender.parsers.AddImageParser;
import ru.garvetor.mysender.utils.ConnectionManager;
import ru.garvetor.mysender.utils.ConstsManager;
import ru.garvetor.mysender.utils.PreferencesStorage;
import ru.garvetor.mysender.utils.ResponseValidator;

public class UploadImageThread extends Thread {

	private static final String DEBUG = UploadImageThread.class.getSimpleName();

	/**
	 * Chunks uploaded so far across all bundles. It is reset in run, so ITERATION_SUCCESS carries
	 * a running total comparable with the ITERATION_COUNT figure.
	 */
	private int mIter;

	/**
	 * Zero, as left by the three-argument constructor, keeps the group field out of the photo.add
	 * request.
	 */
	private long groupID;

	private Context mContext;

	private Handler mDialogHandler;

	private List<PhotoUploadBundle> mData;

	/**
	 * Bytes sent per request; also the divisor getSize and iteration use to count chunks.
	 */
	private static final int CHUNK_LENGTH = 200000;

	public static final int ITERATION_COUNT = 1;

	public static final int ITERATION_SUCCESS = 2;

	public static final int ITERATION_ERROR = 3;

	public static final int START_UPLOAD = 4;

	public static final int FINISH_UPLOAD = 5;

	public static final int ERROR = 6;

	public static final int MOVE_ERROR = 7;

	public static final int IDS = 8;

	private static final long billion = 1_000_000_000;
	
	/**
	 * Pairs the name sent with an upload and the image bytes.
	 */
	public static class PhotoUploadBundle {

		String displayName;

		byte[] bytes;

		public PhotoUploadBundle(String displayName, byte[] bytes) {
			this.displayName = displayName;
			this.bytes = bytes;
		}

		public String getDisplayName() {
			return displayName;
		}

		public byte[] getBytes() {
			return bytes;
		}
	}

	/**
	 * Constructor for upload content
	 * @param context
	 * @param data
	 * @param dialogHandler
     */
	public UploadImageThread(Context context, List<PhotoUploadBundle> data, Handler dialogHandler) {
		mContext = context;
		mData = data;
		mDialogHandler = dialogHandler;
	}

	/**
	 * Constructor for upload content
	 * @param context
	 * @param data
	 * @param dialogHandler
	 * @param groupID
	 */
	public UploadImageThread(Context context, List<PhotoUploadBundle> data, Handler dialogHandler, long groupID) {
		this.mContext = context;
		this.mData = data;
		this.mDialogHandler = dialogHandler;
		this.groupID = groupID;
	}

	/**
	 * Total chunks over all bundles, using the same formula as iteration; bundles of 450000 and
	 * 100000 bytes give 3 + 1 = 4.
	 */
	private int getSize() {
		int size = 0;
		for (PhotoUploadBundle photoUploadBundle : mData) {
			size += photoUploadBundle.getBytes().length / CHUNK_LENGTH + 1;
		}
		return size;
	}

	@Override
	public void run() {
		Message message = new Message();
		message.what = ITERATION_COUNT;
		message.arg1 = getSize();
		mIter = 0;
		mDialogHandler.sendMessage(message);
		// One slot per bundle. i advances only when iteration returns, so a bundle that throws is
		// skipped, later IDs shift down and zeros remain at the end.
		long[] ids = new long[mData.size()];
		int i = 0;
		for (PhotoUploadBundle bundle : mData) {
			try {
				ids[i] = iteration(bundle);
				i++;
			} catch (InterruptedException|AbortUploadException e) {
				ConstsManager.debug(DEBUG, "run " + e.getLocalizedMessage());
			}
		}
		// FINISH_UPLOAD is queued before IDS, so the handler sees completion first and then the
		// long[] of IDs.
		mDialogHandler.sendEmptyMessage(UploadImageThread.FINISH_UPLOAD);
		Message resultMessage = new Message();
		resultMessage.what = IDS;
		resultMessage.obj = ids;
		mDialogHandler.sendMessage(resultMessage);
	}

	private long iteration(final PhotoUploadBundle bundle) throws InterruptedException, AbortUploadException {
		ConnectionManager manager = new ConnectionManager(mContext);
		final long sessionID = getSessionID();
		Log.d(DEBUG, "Start Image Upload");
		Log.d(DEBUG, "sessionID = " + sessionID);
		// Reused for every full chunk; a shorter final chunk gets an array of exactly its length.
		byte[] buffer = new byte[CHUNK_LENGTH];
		// An exact multiple of CHUNK_LENGTH yields one extra empty chunk; e.g. 400000 bytes gives
		// 3 chunks, the last of length 0.
		int iter = bundle.getBytes().length / CHUNK_LENGTH + 1;
		String result = null;
		// upload the image in chunks of CHUNK_LENGTH bytes
		for (int i = 0; i < iter; i++) {
			int start = i * CHUNK_LENGTH;
			int length;
			if (bundle.getBytes().length - start >= CHUNK_LENGTH) {
				length = CHUNK_LENGTH;
			} else {
				length = bundle.getBytes().length - start;
				buffer = new byte[length];
			}
			System.arraycopy(bundle.getBytes(), start, buffer, 0, length);
			// Range is first-last/total; for a 450000-byte image, the second chunk is
			// 200000-399999/450000 and the third is 400000-449999/450000.
			String range = String.valueOf(start)
                    .concat("-").concat(String.valueOf(start + length - 1))
                    .concat("/".concat(String.valueOf(bundle.getBytes().length)));
			Log.d(DEBUG, "range = " + range);
			try {
				result = manager.sendData(buffer, bundle.getDisplayName(), String.valueOf(sessionID), range);
			} catch (AbortUploadException e) {
				// An abort while the thread is interrupted is reported as an interruption, without
				// ITERATION_ERROR.
				if (isInterrupted()) {
					throw new InterruptedException();
				}
				mDialogHandler.sendEmptyMessage(ITERATION_ERROR);
				throw new AbortUploadException();
			}
			if (isInterrupted()) {
				throw new InterruptedException();
			}
			mIter++;
			Message message = new Message();
			message.what = ITERATION_SUCCESS;
			message.arg1 = mIter;
			mDialogHandler.sendMessage(message);
		}
		// result now holds the reply to the last chunk, which supplies the file session ID for
		// photo.add.
		ResponseValidator responseValidator = new ResponseValidator();
		ResponseBean responseBean = responseValidator.parseJSON(result);
        String fileSessionID = responseBean.getFileSessionID();
        try {
            PreferencesStorage storage = PreferencesStorage.getInstance(mContext);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "photo.add");
            jsonObject.put("phonenumber", storage.getPhoneNumber());
            jsonObject.put("auth", storage.getAuth());
            jsonObject.put("name", bundle.getDisplayName());
            jsonObject.put("filesessionid", fileSessionID);
			if (groupID != 0)
				jsonObject.put("group", groupID);
            result = manager.sendDataApache(jsonObject.toString());
            responseValidator = new ResponseValidator(mContext, new AddImageParser());
            responseBean = responseValidator.parseJSON(result);
            // Only an added status stores the image, tagged with the user's phone number and
            // group, and returns its ID. Any other status or any exception sends ERROR and returns
            // 0.
            if (responseBean.getStatus().equals(ResponseStatus.added)) {
                final ImageBean resp = responseBean.getImageBean();
                resp.setUserphonenumber(storage.getPhoneNumber());
				resp.setGroupID(groupID);
                ImageBean.insert(mContext, resp);
				return resp.getId();
            } else {
				mDialogHandler.sendEmptyMessage(ERROR);
			}
        } catch(Exception e) {
			ConstsManager.debug(DEBUG, e.toString());
			mDialogHandler.sendEmptyMessage(ERROR);
        }
		return 0;
	}

	/**
	 * Math.random is below 1, so the product is below billion and the result always falls between
	 * 1000000000 and 1999999999.
	 */
	private long getSessionID() {
		long sessionID = (long) (Math.random() * billion);
		return sessionID < billion ? sessionID + billion: sessionID;
	}
}
