/*
 * Robolectric tests that drive MainActivity through its buttons, the document picker and the
 * simulated MediaPlayer, then check the title and position text, the seconds stored in the
 * activity's database, and the file metadata lookup. Each test starts from a fresh activity whose
 * two book URIs already have known lengths. Time passes through the main looper's clock, and the
 * asserted positions follow that clock. Helpers at the end reuse Launch's button lookup and picker
 * answer, so each test reads as the clicks a user would make.
 */
package com.galvevio.rvive.minimalebookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The title shown for this URI is "Book One", so the space stays and the extension is dropped.
     */
    static final Uri BOOK = Uri.parse("file:///sdcard/Book One.mp3");
    static final Uri OTHER = Uri.parse("file:///sdcard/Other.wav");
    MainActivity activity;

    @Before
    public void start() {
        // Registered before the activity is built, so that any prepare of these URIs finds a
        // length: 100_000 ms becomes a runtime of 100 s, shown as 00:01:40.
        Launch.tell(BOOK, 100_000);
        Launch.tell(OTHER, 50_000);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startShowsSelectABookAndButtonsDoNothing() {
        TextView header = activity.findViewById(R.id.header);
        assertNotEquals(Typeface.DEFAULT, header.getTypeface());
        assertEquals("Select a book", text(R.id.Title));
        // With no book chosen, these clicks must leave the title unchanged and the position empty.
        for (String label : new String[] {"Play", "Pause", "-30 s", "+30 s"}) {
            click(label);
        }
        assertEquals("Select a book", text(R.id.Title));
        assertEquals("", text(R.id.pos));
    }

    @Test
    public void chooseOpensThePickerPreparesThePickAtZeroAndACancelChangesNothing() {
        click("Choose");
        // Peek leaves the intent queued, so Launch.pick can still take it below.
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("audio/*", picker.getType());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        Launch.pick(activity, BOOK);
        assertEquals(BOOK, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertEquals("Book One", text(R.id.Title));
        assertTrue(activity.myBook.prepared);
        assertEquals(0, activity.myBook.currentTime());
        assertEquals(100, (long) activity.runtime);
        click("Choose");
        // A null URI is answered as RESULT_CANCELED, so the title and the stored uri both stay on
        // the first book.
        Launch.pick(activity, null);
        assertEquals("Book One", text(R.id.Title));
        assertEquals(BOOK.toString(), activity.uri);
    }

    @Test
    public void choosingAnotherBookSavesThisOneAndABookPickedBeforeComesBack() {
        choose(BOOK);
        click("Play");
        pass(20);
        // Captured before the next choose, because choosing replaces myBook.mp and the old
        // player's shadow is checked for END.
        ShadowMediaPlayer old = shadowOf(activity.myBook.mp);
        choose(OTHER);
        assertEquals(ShadowMediaPlayer.State.END, old.getState());
        assertEquals("Other", text(R.id.Title));
        // The saved row is keyed by the file name with its extension, while the title drops it.
        assertEquals("20", saved("Book One.mp3"));
        choose(BOOK);
        assertEquals("Book One", text(R.id.Title));
        assertEquals(20, activity.myBook.currentTime());
    }

    @Test
    public void playStartsAndPauseStopsAndSaves() {
        choose(BOOK);
        click("Play");
        assertTrue(activity.myBook.mp.isPlaying());
        pass(5);
        click("Pause");
        assertFalse(activity.myBook.mp.isPlaying());
        assertEquals("5", saved("Book One.mp3"));
        // The position shows as hh:mm:ss of the current time over the runtime: 5 s of 100 s gives
        // 00:00:05/00:01:40.
        assertEquals("00:00:05/00:01:40", text(R.id.pos));
    }

    @Test
    public void backAndForwardSkipWithinTheBook() {
        choose(BOOK);
        click("Play");
        pass(40);
        // Trace: 40 - 30 = 10; from 10 a back skip lands at 3; after 27 more seconds, 30 - 30 also
        // gives 3.
        assertEquals(10, skip("-30 s"));
        assertEquals(3, skip("-30 s"));
        pass(27);
        assertEquals(3, skip("-30 s"));
        assertEquals(33, skip("+30 s"));
        // 3 + 30 = 33 and 33 + 30 = 63; after 8 s the clock reads 71, and 71 + 30 = 101 would pass
        // the 100 s runtime, so the position stays at 71.
        assertEquals(63, skip("+30 s"));
        pass(8);
        assertEquals(71, skip("+30 s"));
    }

    @Test
    public void theTimerShowsAndSavesThePositionEverySecond() throws Exception {
        choose(BOOK);
        click("Play");
        pass(25);
        // tick sleeps in real time but only idles the looper, so the simulated position stays 25
        // rather than moving on.
        Launch.tick();
        assertEquals("00:00:25/00:01:40", text(R.id.pos));
        assertEquals("25", saved("Book One.mp3"));
    }

    @Test
    public void aRestartResumesTheLastSavedBook() {
        choose(OTHER);
        choose(BOOK);
        click("Play");
        pass(12);
        click("Pause");
        // A second activity is built over the same app state; it must reopen the book chosen last,
        // at the position saved by Pause.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Book One", text(R.id.Title));
        assertEquals(12, activity.myBook.currentTime());
    }

    @Test
    public void fileMetaDataOfFileAndContentUris() throws Exception {
        File file = File.createTempFile("book", ".mp3");
        Files.write(file.toPath(), new byte[7]);
        MainActivity.FileMetaData meta = MainActivity.getFileMetaData(activity, Uri.fromFile(file));
        assertEquals(file.getName(), meta.displayName);
        assertEquals(7, meta.size);
        assertEquals(file.getPath(), meta.path);
        // A file URI has no provider type, so only the name, size and path come from the file
        // itself.
        assertNull(meta.mimeType);

        Robolectric.setupContentProvider(Books.class, "books");
        meta = MainActivity.getFileMetaData(activity, Uri.parse("content://books/sized"));
        assertEquals("sized.mp3", meta.displayName);
        assertEquals(42, meta.size);
        assertEquals("/store/sized.mp3", meta.path);
        assertEquals("audio/mpeg", meta.mimeType);
        // A null _size reads as -1, and a cursor without _data yields a null path.
        meta = MainActivity.getFileMetaData(activity, Uri.parse("content://books/unsized"));
        assertEquals(-1, meta.size);
        assertNull(meta.path);
        // An empty cursor makes the lookup return null rather than empty metadata.
        assertNull(MainActivity.getFileMetaData(activity, Uri.parse("content://books/none")));
    }

    /** Stands where the phone's document provider is. */
    public static class Books extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            String name = uri.getLastPathSegment();
            // The last path segment picks the row: "sized" gets all three columns, "unsized" a row
            // with a null size, anything else an empty cursor.
            if (name.equals("sized")) {
                MatrixCursor c = new MatrixCursor(new String[] {"_display_name", "_size", "_data"});
                c.addRow(new Object[] {"sized.mp3", 42, "/store/sized.mp3"});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[] {"_display_name", "_size"});
            if (name.equals("unsized")) {
                c.addRow(new Object[] {"unsized.mp3", null});
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    void choose(Uri uri) {
        // pick takes the intent this click started, so every choose needs a click first.
        click("Choose");
        Launch.pick(activity, uri);
    }

    void click(String label) {
        Launch.button(activity, label).performClick();
    }

    void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    long skip(String label) {
        click(label);
        // Runs what the click posted before the position is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.myBook.currentTime();
    }

    String saved(String name) {
        // The time column is read as text, which is why the asserts compare strings such as "20".
        Cursor c = activity.db.rawQuery("select time from time where name = ?", new String[] {name});
        c.moveToFirst();
        return c.getString(0);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
