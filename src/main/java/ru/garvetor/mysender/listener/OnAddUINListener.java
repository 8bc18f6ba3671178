/*
 * Callback that receives a uin string, a display name and an IMBean.Type.
 */
package ru.garvetor.mysender.listener;

import ru.garvetor.mysender.beans.IMBean;

public interface OnAddUINListener {
	void onAddUIN(String uin, String name, IMBean.Type type);
}
