/*
 * Feeds MediaManager a device song list through a content provider registered under the media
 * store authority, then carries the scanned songs through SongRepository. The songs pass through a
 * local copy for searching, the volume-one playlist, a bulk removal that notifies observers, and a
 * single removal. The song helper builds each provider row together with a real file in the cache
 * directory, so every row points at a file whose size matches, or on purpose at no file at all.
 * The test is one ordered sequence in which each step reads the database state the step before it
 * left, so the steps cannot be reordered or split up without rebuilding that state.
 */
package com.talriza.wifiplay.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.talriza.wifiplay.manager.MediaManager;
import com.talriza.wifiplay.model.SongInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The song library: the device's songs (rows of a stand-in "media" provider, over real files)
 * are read into SongInfo, added to the party playlist, searched, removed, and observers told.
 */
@RunWith(RobolectricTestRunner.class)
public class SongLibraryTest {

    /**
     * The column order is the contract with song: each row array fills these columns by position,
     * so the two must change together.
     */
    private static final String[] COLUMNS = {
            MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.DURATION, MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.ARTIST, MediaStore.MediaColumns.TITLE,
            MediaStore.MediaColumns.ALBUM, MediaStore.Audio.AudioColumns.ALBUM_ID,
            MediaStore.Audio.AudioColumns.TITLE_KEY, MediaStore.Audio.AudioColumns.ARTIST_KEY,
            MediaStore.Audio.AudioColumns.ALBUM_KEY, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.Audio.AudioColumns.YEAR, MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.DATE_MODIFIED};

    /** The rows the media provider serves (the host screen's test adds its songs here too). */
    public static final List<Object[]> rows = new ArrayList<>();

    /** The device's media store: serves the rows the test adds. */
    public static class FakeMediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns all rows in column order, whatever the URI, projection,
            // selection or sort order. Any filtering, deduplication or sorting the test sees
            // therefore comes from MediaManager. Rows are read at query time, so every row added
            // before the scan is served.
            MatrixCursor cursor = new MatrixCursor(COLUMNS);
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The write methods do nothing and report no rows, since the scan only reads.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Writes a file of the given number of zero bytes and adds a matching row. A negative count
     * writes no file but still adds the row, and the size column then records 0; e.g. -1 gives a
     * size-0 row pointing at a missing file.
     */
    private static String song(File dir, String name, int bytes, String mime, long durationMs,
                               String artist, String title) throws IOException {
        File file = new File(dir, name);
        if (bytes >= 0) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[bytes]);
            }
        }
        // The key columns are built from title and artist, so two songs with the same title and
        // artist get the same keys.
        rows.add(new Object[]{file.getPath(), mime, durationMs, (long) Math.max(bytes, 0), artist,
                title, "Album", "7", title + "_key", artist + "_key", "album_key", name, 2020L,
                1700000000L, 1700000001L});
        return file.getPath();
    }

    @Test
    public void deviceSongsGoIntoThePartyPlaylistAndOut() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        File dir = context.getCacheDir();
        String beta = song(dir, "beta.mp3", 300, "audio/mpeg", 200_000, "Band", "Beta");
        String alpha = song(dir, "alpha.flac", 200, "audio/flac", 180_000, "Band", "Alpha");
        song(dir, "alpha-copy.mp3", 200, "audio/mpeg", 180_000, "Band", "Alpha"); // same tags
        song(dir, "jingle.mp3", 100, "audio/mpeg", 9_999, "Band", "Jingle");      // under 10 s
        song(dir, "gone.mp3", -1, "audio/mpeg", 60_000, "Band", "Gone");         // no file
        song(dir, "empty.mp3", 0, "audio/mpeg", 60_000, "Band", "Empty");        // 0 bytes
        song(dir, "notes.txt", 50, "text/plain", 60_000, "Band", "Notes");       // not audio
        // Registered after the rows exist and before the scan, under MediaStore.AUTHORITY, so
        // MediaManager's media store queries reach it.
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);

        // The device's songs, deduplicated, filtered and sorted by title.
        List<SongInfo> scanned = MediaManager.getInstance().getSortedSongInfos(context);
        // Of the seven rows only alpha.flac and beta.mp3 remain, and the Alpha that is kept is the
        // flac file, not the mp3 copy with the same tags.
        assertEquals(2, scanned.size());
        assertEquals(alpha, scanned.get(0).getData());
        assertEquals(beta, scanned.get(1).getData());
        // Duration, size and MIME type are carried into SongInfo unchanged, and a scanned song
        // starts at volume 0.
        assertEquals(180_000, scanned.get(0).getDuration());
        assertEquals(200, scanned.get(0).getSize());
        assertEquals("audio/flac", scanned.get(0).getMime_type());
        assertEquals(0, scanned.get(0).getVolume());

        // The local copy that the add screen searches.
        List<LocalSongInfo> local = new ArrayList<>();
        // Only title, path and artist are copied into each local song.
        for (SongInfo song : scanned) {
            LocalSongInfo copy = new LocalSongInfo();
            copy.setTitle(song.getTitle());
            copy.setData(song.getData());
            copy.setArtist(song.getArtist());
            local.add(copy);
        }
        SongRepository.insertLocalSongs(local);
        // "lph" lies inside "Alpha", so the search matches fragments, not only prefixes, and
        // leaves Beta out.
        List<LocalSongInfo> found = SongRepository.searchLocalSongs("lph");
        assertEquals(1, found.size());
        assertEquals(alpha, found.get(0).getData());

        // Added to the party playlist as the add screen does it; adding twice stores one row.
        for (int pass = 0; pass < 2; pass++) {
            // Volume 1 is what getVolumeOneSongs selects; the path lookup keeps the second pass
            // from inserting again, so each song is stored once.
            for (SongInfo song : scanned) {
                song.setVolume(1);
                if (null == SongRepository.findSongByPath(song.getData())) {
                    SongRepository.insertSong(song);
                }
            }
        }
        // The scanned songs were set to volume 1 in place just above, so the sorted playlist is
        // expected to equal them, in the same order.
        List<SongInfo> playlist = MediaManager.getInstance().sortSongInfos(SongRepository.getVolumeOneSongs());
        assertEquals(scanned, playlist);
        // A fragment from inside a title also finds a playlist song.
        assertEquals("Beta", SongRepository.searchSongs("eta").get(0).getTitle());

        // Removing songs in bulk tells the observers, with the list removed.
        List<List<SongInfo>> told = new ArrayList<>();
        // The observer only stores each list it is given, so the assertions can check how often it
        // was called and with what.
        ListObserver<SongInfo> observer = told::add;
        // The observer is registered under the test class, and the same key unregisters it right
        // after the removal, so later removals no longer reach it.
        SongRepository.registerObserver(SongLibraryTest.class, observer);
        List<SongInfo> removed = Collections.singletonList(playlist.get(0));
        SongRepository.deleteSongsAndNotify(removed);
        SongRepository.unregisterObserver(SongLibraryTest.class);
        assertEquals(1, told.size());
        // assertSame proves the observer receives the very list passed to deleteSongsAndNotify,
        // not a copy.
        assertSame(removed, told.get(0));
        assertNull(SongRepository.findSongByPath(alpha));

        // Removing the last one empties the playlist.
        SongInfo last = SongRepository.findSongByPath(beta);
        assertNotNull(last);
        // With beta removed as well, no volume-one song is left.
        SongRepository.deleteSong(last);
        assertEquals(0, SongRepository.getVolumeOneSongs().size());
    }
}
