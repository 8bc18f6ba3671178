/*
 * Callback taking a jid, a name and an IMBean.Type through onAddUIN.
 */
package ru.garvetor.mysender.beans;

public interface OnAddUINListener {
    public void onAddUIN (String jid, String name, IMBean.Type type);
}
