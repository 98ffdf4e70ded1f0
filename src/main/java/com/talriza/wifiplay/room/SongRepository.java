/*
 * Static entry point to SongDatabase's two DAOs, plus a small observer registry. Methods ending in
 * Async hand their work to a shared executor and return at once; the others run on the caller's
 * thread. Only deleteSongsAndNotify tells registered observers, passing them the list it has just
 * deleted.
 */
package com.talriza.wifiplay.room;

import com.talriza.wifiplay.model.SongInfo;
import com.talriza.wifiplay.utils.CollectionUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SongRepository {


    /**
     * A SynchronousQueue holds no tasks, so each submitted task either goes straight to an idle
     * thread or makes the pool start a new one.
     */
    private static final BlockingQueue<Runnable> workQueue =new SynchronousQueue<>();

    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);
        @Override
        public Thread newThread(Runnable r) {
            int andIncrement = counter.getAndIncrement();
            // Threads are named DBRoom #1, DBRoom #2 and so on, counting every thread this factory
            // ever creates.
            return new Thread(r, "DBRoom #" +andIncrement);
        }
    };

    /**
     * Holds one observer per class key, held weakly so a registered observer can still be garbage
     * collected; entries whose observer is gone are removed during notification.
     */
    private static HashMap<Class,WeakReference<ListObserver>> observers = new HashMap<>();

    /**
     * Beyond the first two threads, a task that no idle thread can take starts another thread,
     * with no upper limit. Threads above two exit after 3 seconds idle.
     */
    public final static ExecutorService executor =new ThreadPoolExecutor(2, Integer.MAX_VALUE,
            3L, TimeUnit.SECONDS,
            workQueue,
            threadFactory);

    public static void insertSongAsync(SongInfo songInfo){
        executor.execute(new Runnable() {
            @Override
            public void run() {
                SongDatabase.getInstance().getSongInfoDao().insert(songInfo);
            }
        });
    }
    public static void insertLocalSongs(List<LocalSongInfo> list){
        SongDatabase.getInstance().getPlaylistDao().insertAll(list);
    }
    public static void insertSong(SongInfo songInfo){
        SongDatabase.getInstance().getSongInfoDao().insert(songInfo);
    }
    public static void insertSongs(List<SongInfo> list){
        SongDatabase.getInstance().getSongInfoDao().insertAll(list);
    }

    public static void deleteSongAsync(SongInfo songInfo){
        executor.execute(new Runnable() {
            @Override
            public void run() {
                SongDatabase.getInstance().getSongInfoDao().delete(songInfo);
            }
        });
    }
    /**
     * Deletes on the calling thread and only then notifies, so observers get the list after the
     * rows are gone. The observers also run on this same thread.
     */
    public static void deleteSongsAndNotify(List<SongInfo> list){
        SongDatabase.getInstance().getSongInfoDao().deleteAll(list);
        notifyObservers(list);
    }

    public static List<SongInfo> searchSongs(String key){
        return SongDatabase.getInstance().getSongInfoDao().searchByTitle(key);
    }

    public static void registerObserver(Class clazz,ListObserver listObserver){
        // A second registration for the same class is ignored, so the first observer is kept even
        // when the new one is a different object.
        if(observers.containsKey(clazz)) return;
        WeakReference reference = new WeakReference(listObserver);
        observers.put(clazz,reference);
    }

    public static void unregisterObserver(Class clazzc){
        observers.remove(clazzc);
    }

    private static void notifyObservers(List<SongInfo> list){
        if(CollectionUtils.isEmpty(observers)) return;
        Iterator<Map.Entry<Class, WeakReference<ListObserver>>> iterator = observers.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<Class, WeakReference<ListObserver>> next = iterator.next();
            // An observer that has been garbage collected has its entry removed through the
            // iterator, which avoids a ConcurrentModificationException during the loop.
            if(null==next.getValue().get()){
                iterator.remove();
            }else{
                next.getValue().get().onDataChanged(list);
            }
        }
    }

    public static List<SongInfo> getVolumeOneSongs(){
        return SongDatabase.getInstance().getSongInfoDao().findByVolume(1);
    }

    public static SongInfo findSongByPath(String path){
        return SongDatabase.getInstance().getSongInfoDao().findByPath(path);
    }

    public static void clearLocalSongsAsync() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                SongDatabase.getInstance().getPlaylistDao().clearAll();
            }
        });
    }

    public static void deleteSong(SongInfo item) {
        SongDatabase.getInstance().getSongInfoDao().delete(item);
    }

    public static List<LocalSongInfo> searchLocalSongs(String key) {
        return SongDatabase.getInstance().getPlaylistDao().searchByTitle(key);
    }
}
