/*
 * Scans the device's external audio MediaStore into a cached set of SongInfo records, dropping
 * rows whose file is missing or empty, whose MIME type is not listed, or that play under ten
 * seconds, and collapsing duplicates by an artist/title or duration/size key. A single lazily
 * created instance holds that set and its keys: refreshData rebuilds both, ensureLoaded triggers
 * the first build, and findSongInfo and getSortedSongInfos read them under the shared lock.
 * Separate queries read one item by URI, or find store entries whose tags, duration and size match
 * a given song, attaching album-art paths from a per-album lookup. Sorting helpers order Song or
 * SongInfo lists by a locale-aware comparison of titles.
 */
package com.talriza.wifiplay.manager;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talriza.wifiplay.aidl.Song;
import com.talriza.wifiplay.model.SongInfo;
import com.talriza.wifiplay.utils.CollectionUtils;
import com.talriza.wifiplay.utils.LogUtils;
import com.talriza.wifiplay.utils.StringUtils;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

// This utility will contain all the code that is dedicated to finding
// interesting media on media storage.
//
public class MediaManager {

    private String logTag = "MediaManager";

    // For looking up previous songs.
    private HashSet<SongInfo> songs;
    /**
     * Dedup keys of the songs already accepted in the current scan, either "artist┊title" or
     * "duration┊size"; cleared together with songs at the start of each refreshData.
     */
    private HashSet<String> songKeys = new HashSet<>();
    /**
     * Guards mutation of songs and songKeys during a scan and the reads in findSongInfo and
     * getSortedSongInfos.
     */
    private Object lock = new Object();
    /**
     * Holds the MIME type of the cursor row most recently read by refreshData or queryLinkedMusic;
     * each row overwrites it before it is checked.
     */
    private String mimeType;

    // Used to sort songs by title
    private Comparator<Song> songTitleComparator = new Comparator<Song>() {
        // Collator for the default locale, created once per comparator, so titles are ordered by
        // that locale's rules rather than by raw character codes.
        private final Collator collator = Collator.getInstance(Locale.getDefault());

        @Override
        public int compare(Song song1, Song song2) {
            // Null titles are compared as the empty string, so compare never hands null to the
            // collator.
            return collator.compare(orEmpty(song1.title), orEmpty(song2.title));
        }

        private String orEmpty(String in) {
            return in == null ? "" : in;
        }
    };

    // Used to sort songs by title
    private Comparator<SongInfo> songInfoTitleComparator = new Comparator<SongInfo>() {
        // Same locale-aware title ordering as songTitleComparator, applied to SongInfo's title
        // getter.
        private final Collator collator = Collator.getInstance(Locale.getDefault());

        @Override
        public int compare(SongInfo song1, SongInfo song2) {
            // Null titles again become the empty string before collation.
            return collator.compare(orEmpty(song1.getTitle()), orEmpty(song2.getTitle()));
        }

        private String orEmpty(String in) {
            return in == null ? "" : in;
        }
    };

    // Supported music MIME types.
    private List<String> wmaMimeTypes = new ArrayList<>();
    private List<String> supportedMimeTypes;

    // Cache the media object.
    private static volatile MediaManager instance;

    /**
     * Double-checked locking: the outer null test skips synchronization once the instance exists,
     * the inner test stops two threads that both saw null from each creating one, and the volatile
     * field makes the constructed object visible to other threads.
     */
    public static MediaManager getInstance() {
        if (instance == null) {
            synchronized (MediaManager.class) {
                if (instance == null) {
                    instance = new MediaManager();
                }
            }
        }
        return instance;
    }

    /**
     * Private so that getInstance is the only way to obtain a manager; it only fills the MIME type
     * lists.
     */
    private MediaManager() {
        // Initialize wma mime types.
        wmaMimeTypes.add("audio/x-ms-wma");

        // Initialize supported mime types
        supportedMimeTypes = new ArrayList<>();
        // The scan filters use List.contains, so only these exact strings pass; a row whose MIME
        // type is null or spelled differently is skipped.
        supportedMimeTypes.add("audio/mpeg");
        supportedMimeTypes.add("audio/flac");
        supportedMimeTypes.add("aac-adts");
        supportedMimeTypes.add("audio/mp4");
        supportedMimeTypes.add("audio/x-wav");
        supportedMimeTypes.add("audio/amr");
        supportedMimeTypes.add("audio/aac-adts");
        supportedMimeTypes.add("audio/aac");
    }

    /**
     * Builds the cache only when no scan has run yet; after that callers see the cached set until
     * refreshData is called again.
     */
    private void ensureLoaded(Context ctx) {
        if (songs == null) {
            refreshData(ctx);
        }
    }

    // Iterate all songs and put them in an array.
    //
    public HashSet<SongInfo> refreshData(Context ctx) {

        Log.d(logTag, "-->refreshData");

        // The set object is reused after the first scan, so a set returned by an earlier
        // refreshData sees this clear and the rows added afterwards.
        synchronized (lock) {
            if (songs == null) {
                songs = new HashSet<SongInfo>();
            }
            else {
                songs.clear();
            }
            songKeys.clear();
        }


        try {
            // A null projection and null selection return every column of every external audio
            // row; all filtering is done in the loop below.
            Cursor songcursor = ctx.getContentResolver().
                    query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
            // A null cursor leaves the freshly cleared, empty set as the result.
            if (songcursor == null) {
                return songs;
            }

            // Iterate songs
            while (songcursor.moveToNext()) {
                String data = songcursor.getString(songcursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                // Can have null as value
                mimeType = songcursor.getString(songcursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE));

                LogUtils.logDebug(logTag, "refreshData" +
                                "\ndata:" + data +
                                "\nmMimeType:" + mimeType );

                // Other filters:
                if (data == null) {
                    continue;
                }

                // Rows are dropped in order: null path, no file at that path, a file of zero
                // length, then a MIME type not in supportedMimeTypes.
                if (!new File(data).exists()) {
                    continue;
                }

                if (!(new File(data).length() > 0)) {
                    LogUtils.logDebug(logTag, "refreshData continue empty file:" + data);
                    continue;
                }

                if (!supportedMimeTypes.contains(mimeType)) {
                    continue;
                }

                // Duration is in milliseconds, so 10 * 1000 is ten seconds: a 9500 ms clip is
                // skipped, a 10000 ms one is kept.
                long duration = songcursor.getLong(songcursor.getColumnIndex(MediaStore.MediaColumns.DURATION));
                // Only support music with a playtime equal or exceeding 10 seconds
                if (duration < 10 * 1000) {
                    continue;
                }

                // Size feeds the fallback duplicate key when tags are missing.
                long size = songcursor.getLong(songcursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
                // If artist and name exists for Music, add them for checking
                String artist = songcursor.getString(songcursor.getColumnIndex(MediaStore.MediaColumns.ARTIST));
                String title = songcursor.getString(songcursor.getColumnIndex(MediaStore.MediaColumns.TITLE));

                // Limit scan to exclude duplicated songs.
                //
                String currSongKey = null;
                // if one of artist or music name is empty, only use duration and size tag for checking
                if (StringUtils.isEmpty(artist) || StringUtils.isEmpty(title)) {
                    currSongKey = duration + "┊" + size;
                    if (songKeys.contains(currSongKey)) {
                        LogUtils.logDebug(logTag, "refreshData continue same music already exists :" + currSongKey  + " ; duration and size exist. data:" + data);
                        continue;
                    }
                } else {
                    currSongKey = artist + "┊" + title;
                    if (songKeys.contains(currSongKey)) {
                        LogUtils.logDebug(logTag, "refreshData continue same music already exists :" + currSongKey);
                        continue;
                    }
                }

                // Create SongInfo and save it.
                SongInfo currSong = new SongInfo();
                // Volume starts at 0; the album-art path is not looked up in this bulk scan,
                // unlike getSpecificSongInfo and queryLinkedMusic.
                currSong.setVolume(0);
                currSong.setAlbum_id(songcursor.getString(songcursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID)));
                currSong.setTitle_key(songcursor.getString(songcursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE_KEY)));
                currSong.setArtist_key(songcursor.getString(songcursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST_KEY)));
                currSong.setAlbum_key(songcursor.getString(songcursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_KEY)));
                currSong.setArtist(artist);
                currSong.setAlbum(songcursor.getString(songcursor.getColumnIndex(MediaStore.MediaColumns.ALBUM)));
                currSong.setData(data);
                currSong.setDisplay_name(songcursor.getString(songcursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
                currSong.setTitle(title);
                currSong.setMime_type(mimeType);
                currSong.setYear(songcursor.getLong(songcursor.getColumnIndex(MediaStore.Audio.AudioColumns.YEAR)));
                currSong.setDuration(duration);
                currSong.setSize(songcursor.getLong(songcursor.getColumnIndex(MediaStore.MediaColumns.SIZE)));
                currSong.setDate_added(songcursor.getLong(songcursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED)));
                currSong.setDate_modified(songcursor.getLong(songcursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED)));

                // Safe block to add songs to the set.
                synchronized (lock) {
                    // The song and its key are added together under the lock, so later rows in
                    // this loop are checked against it as a duplicate.
                    songs.add(currSong);
                    // Add current song key into all song keys
                    if(currSongKey != null) {
                        songKeys.add(currSongKey);
                    }
                }
            }

            // END: Iterate songs

            // close cursor
            songcursor.close();

            Log.d(logTag, "songs.size = " + songs.size() + "this = " + this);

            // return the generated songs
            return songs;
        }
        catch(Exception e) {
            // Any exception thrown while querying or reading rows, such as a column lookup
            // failing, ends the scan and is logged instead of propagated.
            Log.d(logTag, "refreshData. err:" + e.getMessage() );
            e.printStackTrace();

            // A new empty set replaces the cached one, so a set returned by an earlier call is no
            // longer the one this manager reads.
            songs = new HashSet<SongInfo>();
            songKeys.clear();
            return songs;
        }
    }

    /**
     * Reads the first row behind songUri into a SongInfo without the file, MIME or duration
     * filters of refreshData. It returns null when the cursor is null, has no columns, or any read
     * throws.
     */
    public SongInfo getSpecificSongInfo(Context ctx, Uri songUri) {
        try {
            Cursor songcursor =
                    ctx.getContentResolver().query(songUri, null, null, null, null);
            if (songcursor == null) {
                return null;
            }

            // The result of moveToFirst is not checked: with no rows, the first getString call
            // throws, and the inner catch closes the cursor and returns null.
            songcursor.moveToFirst();
            SongInfo currSong;
            try {
                LogUtils.logDebug("TestColumn", "columnCount:" + songcursor.getColumnCount());
                String columns[] = songcursor.getColumnNames();
                if (columns == null || columns.length <= 0) {
                    return null;
                }
                // Column names are collected so each field is read only when its column exists,
                // since getColumnIndex on an absent column would give an unusable index.
                List<String> columnList = new ArrayList<>();
                for (String column : columns) {
                    columnList.add(column);
                    LogUtils.logDebug("TestColumn", "column:" + column);
                }

                currSong = new SongInfo();
                currSong.setVolume(0);

                // The album id also drives getAlbumArtPicPath, which runs one extra query to fill
                // the album-art path.
                if (columnList.contains(MediaStore.Audio.AudioColumns.ALBUM_ID)) {
                    currSong.setAlbum_id(songcursor.getString(songcursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID)));
                    currSong.setAlbum_path(getAlbumArtPicPath(ctx, currSong.getAlbum_id()));
                }
                if (columnList.contains(MediaStore.Audio.AudioColumns.TITLE_KEY)) {
                    currSong.setTitle_key(songcursor.getString(songcursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE_KEY)));
                }
                if (columnList.contains(MediaStore.Audio.AudioColumns.ARTIST_KEY)) {
                    currSong.setArtist_key(songcursor.getString(songcursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST_KEY)));
                }
                if (columnList.contains(MediaStore.Audio.AudioColumns.ALBUM_KEY)) {
                    currSong.setAlbum_key(songcursor.getString(songcursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_KEY)));
                }
                if (columnList.contains(MediaStore.MediaColumns.ARTIST)) {
                    currSong.setArtist(songcursor.getString(songcursor.getColumnIndex(MediaStore.MediaColumns.ARTIST)));
                }
                if (columnList.contains(MediaStore.MediaColumns.ALBUM)) {
                    currSong.setAlbum(songcursor.getString(songcursor.getColumnIndex(MediaStore.MediaColumns.ALBUM)));
                }
                if (columnList.contains(MediaStore.MediaColumns.DATA)) {
                    currSong.setData(songcursor.getString(songcursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
                }
                if (columnList.contains(MediaStore.MediaColumns.DISPLAY_NAME)) {
                    currSong.setDisplay_name(songcursor.getString(songcursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
                }
                if (columnList.contains(MediaStore.MediaColumns.TITLE)) {
                    currSong.setTitle(songcursor.getString(songcursor.getColumnIndex(MediaStore.MediaColumns.TITLE)));
                }
                if (columnList.contains(MediaStore.MediaColumns.MIME_TYPE)) {
                    currSong.setMime_type(songcursor.getString(songcursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)));
                }
                if (columnList.contains(MediaStore.Audio.AudioColumns.YEAR)) {
                    currSong.setYear(songcursor.getLong(songcursor.getColumnIndex(MediaStore.Audio.AudioColumns.YEAR)));
                }
                if (columnList.contains(MediaStore.MediaColumns.DURATION)) {
                    currSong.setDuration(songcursor.getLong(songcursor.getColumnIndex(MediaStore.MediaColumns.DURATION)));
                }
                if (columnList.contains(MediaStore.MediaColumns.SIZE)) {
                    currSong.setSize(songcursor.getLong(songcursor.getColumnIndex(MediaStore.MediaColumns.SIZE)));
                }
                if (columnList.contains(MediaStore.MediaColumns.DATE_ADDED)) {
                    currSong.setDate_added(songcursor.getLong(songcursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED)));
                }
                if (columnList.contains(MediaStore.MediaColumns.DATE_MODIFIED)) {
                    currSong.setDate_modified(songcursor.getLong(songcursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED)));
                }
            } catch (Exception e) {
                LogUtils.logDebug("TestColumn", "err:" + e.getMessage());
                e.printStackTrace();
                // Errors from closing are ignored so that the method still returns null after a
                // read failure.
                try {
                    songcursor.close();
                } catch (Exception closeError) {
                }
                return null;
            }

            // Reached only when every present column was read without error.
            songcursor.close();
            return currSong;
        } catch(Exception e) {
            Log.d(logTag, "getSpecificSongInfo. err:" + e.getMessage() );
            e.printStackTrace();
        }
        return null;
    }

    // Build selection for query linked music.
    // At least duration and size is neccessary
    private String buildSelection(@NonNull SongInfo oriMusic) {
        // Picks the where clause from which of title and artist are empty; duration and size are
        // always required. Its placeholder order must match buildSelectionArgs, for example title
        // "Song" with no artist gives "title=? and duration=? and size=?".
        String selection = "";
        if (StringUtils.isEmpty(oriMusic.getTitle()) && StringUtils.isEmpty(oriMusic.getArtist())) {
            // for music without title and artist tags
            selection = MediaStore.MediaColumns.DURATION + "=? and " +
                    MediaStore.MediaColumns.SIZE + "=?";
        } else if (StringUtils.isEmpty(oriMusic.getTitle())) {
            selection = MediaStore.MediaColumns.ARTIST + "=? and " +
                    MediaStore.MediaColumns.DURATION + "=? and " +
                    MediaStore.MediaColumns.SIZE + "=?";
        } else if (StringUtils.isEmpty(oriMusic.getArtist())) {
            selection = MediaStore.MediaColumns.TITLE + "=? and " +
                    MediaStore.MediaColumns.DURATION + "=? and " +
                    MediaStore.MediaColumns.SIZE + "=?";
        } else {
            // default selection, title and artist are both included
            selection = MediaStore.MediaColumns.TITLE + "=? and " +
                    MediaStore.MediaColumns.ARTIST + "=? and " +
                    MediaStore.MediaColumns.DURATION + "=? and " +
                    MediaStore.MediaColumns.SIZE + "=?";
        }

        Log.d("QueryLinkedMusicTag", "gainSelection. selection:" + selection);
        return selection;
    }

    /**
     * Mirrors each branch of buildSelection with one argument per placeholder, in the same order.
     * Numbers become decimal strings through string concatenation; for example title "Song",
     * duration 215000 and size 3456789 give {"Song", "215000", "3456789"}.
     */
    private String[] buildSelectionArgs(@NonNull SongInfo oriMusic) {
        String[] selectionArgs = null;
        if (StringUtils.isEmpty(oriMusic.getTitle()) && StringUtils.isEmpty(oriMusic.getArtist())) {
            selectionArgs = new String[2];
            selectionArgs[0] = "" + oriMusic.getDuration();
            selectionArgs[1] = "" + oriMusic.getSize();
        } else if (StringUtils.isEmpty(oriMusic.getTitle())) {
            selectionArgs = new String[3];
            selectionArgs[0] = oriMusic.getArtist();
            selectionArgs[1] = "" + oriMusic.getDuration();
            selectionArgs[2] = "" + oriMusic.getSize();
        } else if (StringUtils.isEmpty(oriMusic.getArtist())) {
            selectionArgs = new String[3];
            selectionArgs[0] = oriMusic.getTitle();
            selectionArgs[1] = "" + oriMusic.getDuration();
            selectionArgs[2] = "" + oriMusic.getSize();
        } else {
            selectionArgs = new String[4];
            selectionArgs[0] = oriMusic.getTitle();
            selectionArgs[1] = oriMusic.getArtist();
            selectionArgs[2] = "" + oriMusic.getDuration();
            selectionArgs[3] = "" + oriMusic.getSize();
        }

        return selectionArgs;
    }

    // Query music matching the original music.
    // We concern about selection when querying: duration, size, artist and name
    public List<SongInfo> queryLinkedMusic(@NonNull Context ctx
            , @NonNull SongInfo oriMusic) {
        Log.d("QueryLinkedMusicTag", "queryLinkedMusic begin. oriMusic:\n" + oriMusic.toString());

        List<SongInfo> linkedMusicList = new ArrayList<>();

        // Every row the provider matches is checked, and no dedup key is applied, so several files
        // sharing the same tags, duration and size are all returned. When oriMusic was itself read
        // from this store, its own row meets the selection too.
        try {
            Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Build selection and args according to ori music
            String selection = buildSelection(oriMusic);
            String[] selectionArgs = buildSelectionArgs(oriMusic);

            Cursor queriedLinkedSongCursor =
                    ctx.getContentResolver().query(musicUri, null, selection, selectionArgs, null);
            if (queriedLinkedSongCursor == null) {
                Log.d("QueryLinkedMusicTag", "queryLinkedMusic return. cursor is null");
                return linkedMusicList;
            }

            // Iterate songs
            while (queriedLinkedSongCursor.moveToNext()) {
                String data = queriedLinkedSongCursor.getString(queriedLinkedSongCursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                // Can have null as value
                mimeType = queriedLinkedSongCursor.getString(queriedLinkedSongCursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE));

                // The null check comes first, so File is never built from a null path; the
                // remaining filters are those of refreshData.
                if (data == null ||
                        !new File(data).exists() ||
                        !(new File(data).length() > 0) ||
                        !supportedMimeTypes.contains(mimeType)) {
                    continue;
                }

                // Same ten-second minimum as refreshData: 10 * 1000 ms.
                long duration = queriedLinkedSongCursor.getLong(queriedLinkedSongCursor.getColumnIndex(MediaStore.MediaColumns.DURATION));
                // Only support music with a playtime equal or exceeding 10 seconds
                if (duration < 10 * 1000) {
                    continue;
                }

                // Create SongInfo and save it.
                String artist = queriedLinkedSongCursor.getString(queriedLinkedSongCursor.getColumnIndex(MediaStore.MediaColumns.ARTIST));
                String title = queriedLinkedSongCursor.getString(queriedLinkedSongCursor.getColumnIndex(MediaStore.MediaColumns.TITLE));
                SongInfo currSong = new SongInfo();
                currSong.setVolume(0);
                currSong.setAlbum_id(queriedLinkedSongCursor.getString(queriedLinkedSongCursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID)));
                // Runs one album query per accepted row, so long result lists cost one extra
                // provider query each.
                currSong.setAlbum_path(getAlbumArtPicPath(ctx, currSong.getAlbum_id()));
                currSong.setTitle_key(queriedLinkedSongCursor.getString(queriedLinkedSongCursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE_KEY)));
                currSong.setArtist_key(queriedLinkedSongCursor.getString(queriedLinkedSongCursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST_KEY)));
                currSong.setAlbum_key(queriedLinkedSongCursor.getString(queriedLinkedSongCursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_KEY)));
                currSong.setArtist(artist);
                currSong.setAlbum(queriedLinkedSongCursor.getString(queriedLinkedSongCursor.getColumnIndex(MediaStore.MediaColumns.ALBUM)));
                currSong.setData(data);
                currSong.setDisplay_name(queriedLinkedSongCursor.getString(queriedLinkedSongCursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
                currSong.setTitle(title);
                currSong.setMime_type(mimeType);
                currSong.setYear(queriedLinkedSongCursor.getLong(queriedLinkedSongCursor.getColumnIndex(MediaStore.Audio.AudioColumns.YEAR)));
                currSong.setDuration(duration);
                currSong.setSize(queriedLinkedSongCursor.getLong(queriedLinkedSongCursor.getColumnIndex(MediaStore.MediaColumns.SIZE)));
                currSong.setDate_added(queriedLinkedSongCursor.getLong(queriedLinkedSongCursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED)));
                currSong.setDate_modified(queriedLinkedSongCursor.getLong(queriedLinkedSongCursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED)));

                // Rows are added in cursor order; the list is not sorted here.
                linkedMusicList.add(currSong);
            }

            // close cursor
            queriedLinkedSongCursor.close();

            // Both branches only log; the list is returned either way.
            if (CollectionUtils.isEmpty(linkedMusicList)) {
                Log.d("QueryLinkedMusicTag", "queryLinkedMusic end. no music found!");
            } else {
                Log.d("QueryLinkedMusicTag", "queryLinkedMusic end. find music. size:" + linkedMusicList.size() + " ; firstMusic:" + "\n" + linkedMusicList.get(0).toString());
            }

            // return the queried linked music list
            return linkedMusicList;
        }
        catch(Exception e) {
            Log.d("QueryLinkedMusicTag", "queryLinkedMusic. err:" + e.getMessage() );
            e.printStackTrace();

            // Any exception discards rows collected so far and yields a new empty list, never
            // null.
            return new ArrayList<>();
        }

    }

    private synchronized String getAlbumArtPicPath(Context context, String albumId) {
        if (!StringUtils.isNotEmpty(albumId)) {
            return null;
        }

        try{
            String[] proj = { MediaStore.Audio.Albums.ALBUM_ART };
            Uri albumUri = Uri.parse("content://media" +
                    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI.getPath() +
                    "/" + albumId);
            Cursor cur = context.getContentResolver().query(
                    albumUri, proj, null, null, null);
            if (cur == null) {
                return null;
            }
            String imagePath = null;
            // Guards against an empty cursor; moveToNext then moves from before the first row onto
            // the first, and column 0 is ALBUM_ART because the projection holds only that column.
            if (cur.getCount() > 0 && cur.getColumnCount() > 0) {
                cur.moveToNext();
                imagePath = cur.getString(0);
            }
            cur.close();

            LogUtils.logDebug(logTag, "getAlbumArtPicPath imagePath:" + imagePath);

            return imagePath;
        } catch (Exception e) {
            Log.d(logTag, "getAlbumArtPicPath. err:" + e.getMessage() );
            e.printStackTrace();
        }

        return null;
    }

    @Nullable
    public SongInfo findSongInfo(Context ctx, @NonNull Song song) {
        // Builds the cache on first use only, so songs added to storage since the last scan are
        // not found until refreshData runs.
        ensureLoaded(ctx);

        SongInfo si = null;
        if (song == null || song.path == null) {
            return si;
        }

        // Linear scan under the lock, matching the stored file path exactly against song.path and
        // returning the first match found in the set's iteration order.
        synchronized (lock) {
            for(SongInfo candidate : songs) {
                if(candidate.getData().equals(song.path)) {
                    si = candidate;
                    break;
                }
            }
        }
        return si;
    }

    /**
     * Converts each SongInfo into a Song holding path, title and title key, then sorts by title.
     * An empty input returns null rather than an empty list, so callers must handle null.
     */
    public List<Song> toSortedSongs(Context ctx, List<SongInfo> songInfoList) {
        if (songInfoList.size() == 0) {
            return null;
        }
        List<Song> songs = new ArrayList<>();
        for(SongInfo song : songInfoList) {
            songs.add(new Song(song.getData(), song.getTitle(), song.getTitle_key()));
        }
        Collections.sort(songs, songTitleComparator);
        return songs;
    }

    /**
     * Sorts the given list in place and returns that same list, so the caller's list is reordered.
     */
    public List<SongInfo> sortSongInfos(List<SongInfo> songInfoList) {
        Collections.sort(songInfoList, songInfoTitleComparator);
        return songInfoList;
    }

    /**
     * Unlike findSongInfo, always rescans storage first instead of relying on the cache.
     */
    public List<SongInfo> getSortedSongInfos(Context ctx) {
        refreshData(ctx);

        // The cached set is copied under the lock, so sorting touches only the copy and later
        // scans cannot change the returned list.
        List<SongInfo> sis = new ArrayList<>();
        synchronized (lock) {
            for (SongInfo si : songs) {
                sis.add(si);
            }
        }

        return sortSongInfos(sis);
    }
}
