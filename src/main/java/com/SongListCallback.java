/*
 * Callback reporting either the loaded song list or a failed load.
 */
package com;

import com.talriza.wifiplay.model.SongInfo;

import java.util.List;

public interface SongListCallback {
	void onSongsLoaded(List<SongInfo> songList);
	void onLoadFailed();
}
