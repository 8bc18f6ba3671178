/*
 * Callback interface that receives a loaded list of ConversationBean objects through onLoad.
 */
package ru.garvetor.mysender.threads;

import java.util.ArrayList;

import ru.garvetor.mysender.beans.ConversationBean;

public interface OnLoadConversationList {

	void onLoad(ArrayList<ConversationBean> list);
}
