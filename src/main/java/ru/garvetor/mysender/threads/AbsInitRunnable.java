/*
 * Base for a Runnable that receives a ResponseBean through setResponseBean before running.
 */
package ru.garvetor.mysender.threads;

import ru.garvetor.mysender.beans.ResponseBean;

public abstract class AbsInitRunnable implements Runnable {

    protected ResponseBean mResponseBean;

    public void setResponseBean(ResponseBean bean) {
        mResponseBean = bean;
    }
}
