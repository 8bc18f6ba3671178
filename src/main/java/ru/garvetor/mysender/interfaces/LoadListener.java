/*
 * Callback interface that receives one success-or-failure flag when a load finishes.
 */
package ru.garvetor.mysender.interfaces;

public interface LoadListener {
	void onResult(boolean result);
}
