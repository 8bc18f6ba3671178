/*
 * Collects what one server response carried: status, error codes, SMS balances, purchases, payment
 * types, images, albums, comments, statuses, settings and product groups. Each field is filled by
 * its own setter or adder and read back by its getter, and unfilled fields stay null or zero.
 * Errors and purchases are appended one at a time, with their lists created on the first add,
 * while every other collection is replaced wholesale. getErrors(Context) turns the error codes
 * into user-facing text, and printError shows that text as a toast.
 */
package ru.garvetor.mysender.beans;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.garvetor.mysender.enums.Errors;
import ru.garvetor.mysender.enums.ResponseStatus;

public class ResponseBean {

	// объект для отладки
	public String mDebugComment;

	// список ошибок
	private ArrayList<Errors> errors;

	// статус
	private ResponseStatus status;

	// смски на сервере и внутреннего идентификатора сервера
	private int allSMS;
	private int allFreeSMS;
	private long[] serverID;
	private ArrayList<PurchaseBean> purchaseList;
	private List<PayTypeBean> mPayTypeBeans;

	// ид сессии для прикрепления файлов
	private String mFileSessionID;

	// вытягиваем картинки из сервера
	private List<ImageBean> imageBeans;

	/**
	 * List of albums, as opposed to mImageAlbumBean, which holds a single added album.
	 */
	private List<ImageAlbumBean> albumBeans;

	// вытягиваем комментарии из сервера
	private List<CommentBean> commentBeans;

	// вытягиваем ответ child а
	private ArrayList<ListResponseBean> mResponseData;

	// список статусов
	private StatusListBean mStatusListBean;

	// ид добавленного комментария
	private long mAddedCommentID;

	// добавляем картинку
	private ImageBean mImageBean;

	// добавляем альбом
	private ImageAlbumBean mImageAlbumBean;

	// расшариваем
	private String mShareLink;

	// смс-ки на день
	private int mVolumeDayUnlim;

	// настройки
	private HashMap<String, String> settings;

	// счетчик смс
	private int smsCount;

	// дата регистрации
	private long mRegistrationDate;

	// список услуг и цен на сервисе
	private List<ProductGroup> mProductGroups;

	/**
	 * Shows the joined error text as a long toast; when no error was ever added, the text is
	 * empty.
	 */
	public void printError (Context context) {
		Toast.makeText(context, getErrors(context), Toast.LENGTH_LONG).show();
	}

	/**
	 * Joins each error's localized title with newlines and cuts the final newline; two errors give
	 * the first title, a newline, then the second. A null list gives an empty string.
	 */
	public String getErrors (Context context) {
		String errString = "";
		if (errors != null) {
			StringBuilder builder = new StringBuilder();
			for (Errors error : errors) {
				builder.append(error.getTitle(context));
				builder.append("\n");
			}
			errString = builder.substring(0, builder.length() - 1);
		}
		return errString;
	}

	/**
	 * Raw list, null until addError first runs; the caller receives the stored list itself.
	 */
	public ArrayList<Errors> getErrors() {
		return errors;
	}

	/**
	 * Creates the list on first use, so a response without errors keeps it null; duplicates are
	 * kept.
	 */
	public void addError (Errors error) {
		if (errors == null) {
			errors = new ArrayList<Errors>();
		}
		errors.add(error);
	}

	public ResponseStatus getStatus() {
		return status;
	}

	public void setStatus(ResponseStatus status) {
		this.status = status;
	}

	/**
	 * Stores the caller's array itself, and getServerID hands back that same array.
	 */
	public void setServerID(long[] serverID) {
		this.serverID = serverID;
	}

	public long[] getServerID() {
		return serverID;
	}

	public void setAllSMS(int allSMS) {
		this.allSMS = allSMS;
	}

	public int getAllSMS() {
		return allSMS;
	}

	public void setAllFreeSMS(int allFreeSMS) {
		this.allFreeSMS = allFreeSMS;
	}

	public int getAllFreeSMS() {
		return allFreeSMS;
	}

	public void setPurchaseList(ArrayList<PurchaseBean> purchaseList) {
		this.purchaseList = purchaseList;
	}

	public ArrayList<PurchaseBean> getPurchaseList() {
		return purchaseList;
	}

	/**
	 * Creates the list on first use, like addError; a later setPurchaseList replaces it and drops
	 * earlier additions.
	 */
	public void addPurchase(PurchaseBean purchaseBean) {
		if (purchaseList == null) {
			purchaseList = new ArrayList<PurchaseBean>();
		}
		purchaseList.add(purchaseBean);
	}

	public List<PayTypeBean> getPayTypeBeans() {
		return mPayTypeBeans;
	}

	public void setPayTypeBeans(List<PayTypeBean> payTypeBeans) {
		mPayTypeBeans = payTypeBeans;
	}

	public String getFileSessionID() {
		return mFileSessionID;
	}

	public void setFileSessionID(String fileSessionID) {
		mFileSessionID = fileSessionID;
	}

	public List<ImageBean> getImageBeans() {
		return imageBeans;
	}

	public void setImageBeans(List<ImageBean> imageBeans) {
		this.imageBeans = imageBeans;
	}

	public List<CommentBean> getCommentBeans() {
		return commentBeans;
	}

	public void setCommentBeans(List<CommentBean> commentBeans) {
		this.commentBeans = commentBeans;
	}

	public long getAddedCommentID() {
		return mAddedCommentID;
	}

	public void setAddedCommentID(long addedCommentID) {
		mAddedCommentID = addedCommentID;
	}

	public ImageBean getImageBean() {
		return mImageBean;
	}

	public void setImageBean(ImageBean imageBean) {
		mImageBean = imageBean;
	}

	public List<ImageAlbumBean> getAlbumBeans() {
		return albumBeans;
	}

	public void setAlbumBeans(List<ImageAlbumBean> albumBeans) {
		this.albumBeans = albumBeans;
	}

	public ImageAlbumBean getAlbumBean() {
		return mImageAlbumBean;
	}

	public void setAlbumBean(ImageAlbumBean imageAlbumBean) {
		mImageAlbumBean = imageAlbumBean;
	}

	public ArrayList<ListResponseBean> getResponseData() {
		return mResponseData;
	}

	public void setResponseData(ArrayList<ListResponseBean> responseData) {
		mResponseData = responseData;
	}

	public String getShareLink() {
		return mShareLink;
	}

	public void setShareLink(String shareLink) {
		mShareLink = shareLink;
	}

	public StatusListBean getStatusListBean() {
		return mStatusListBean;
	}

	public void setStatusListBean(StatusListBean statusListBean) {
		mStatusListBean = statusListBean;
	}

	public int getVolumeDayUnlim() {
		return mVolumeDayUnlim;
	}

	public void setVolumeDayUnlim(int volumeDayUnlim) {
		mVolumeDayUnlim = volumeDayUnlim;
	}

	public int getSmsCount() {
		return smsCount;
	}

	public void setSmsCount(int smsCount) {
		this.smsCount = smsCount;
	}

	public long getRegistrationDate() {
		return mRegistrationDate;
	}

	public void setRegistrationDate(long registrationDate) {
		mRegistrationDate = registrationDate;
	}

	public List<ProductGroup> getProductGroups() {
		return mProductGroups;
	}

	public void setProductGroups(List<ProductGroup> productGroups) {
		mProductGroups = productGroups;
	}

	/**
	 * The map as given to setSettings, returned as is; null if it was never set.
	 */
	public HashMap<String, String> getSettings() {
		return settings;
	}

	public void setSettings(HashMap<String, String> settings) {
		this.settings = settings;
	}
}
