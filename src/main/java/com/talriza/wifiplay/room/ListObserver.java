/*
 * Callback handed a changed list; SongRepository passes it the songs it has just deleted.
 */
package com.talriza.wifiplay.room;

import java.util.List;

public interface ListObserver<T> {

    void onDataChanged(List<T> list);
}
