/*
 * Callback that receives an ImageAlbumBean together with a flag for whether it is selected.
 */
package ru.garvetor.mysender.listener;

import ru.garvetor.mysender.beans.ImageAlbumBean;

public interface OnAddAlbumListener {
	void addAlbum(ImageAlbumBean albumBean, boolean isSelect);
}
