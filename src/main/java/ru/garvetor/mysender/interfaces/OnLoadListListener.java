/*
 * Callback interface with a single argument-free method, invoked to signal that a load happened.
 */
package ru.garvetor.mysender.interfaces;

public interface OnLoadListListener {
	void onLoad();
}
