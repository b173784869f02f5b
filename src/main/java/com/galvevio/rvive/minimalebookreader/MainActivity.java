/*
 * Plays one audiobook at a time through ebookHandler and keeps each book's position in a private
 * SQLite table named time, whose rows hold name, uri and seconds as text. On start it creates the
 * table, loads one saved row through setDefaults and, if that row gives a real uri, builds a
 * player for it. The string "NA" in uri means no book is chosen, and while it holds, every button
 * handler and the refresh do nothing. A timer fires each second and, through updater, calls update
 * on the main thread, which rewrites the current book's row and shows its position over its total
 * length. Picking a file saves the old book's position, loads the new book's saved row or starts
 * it at zero, and replaces the player.
 */
package com.galvevio.rvive.minimalebookreader;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {

    /**
     * Null until playBook first runs; the handlers reach it only after checking uri, which
     * playBook's callers set first.
     */
    ebookHandler myBook = null;

    /**
     * Current book's uri as text, or "NA" when none is chosen.
     */
    String uri = "NA";
    /**
     * Start position in seconds handed to the next player that playBook builds.
     */
    Long time;
    /**
     * Total length of the current book in seconds, shown by update after the slash.
     */
    Long runtime;
    /**
     * Display name with its extension; the last four characters are cut before showing, so "Select
     * a book.mp3" shows as "Select a book".
     */
    String name = "Select a book.mp3";
    TextView namer;

    SQLiteDatabase db;
    Timer timer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        db = openOrCreateDatabase("myData", Context.MODE_PRIVATE, null);
        namer = findViewById(R.id.Title);
        dispset();
        init();

        // refresh the displayed position every second
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // The timer thread must not touch views, so the work goes to an AsyncTask
                    // whose progress callback runs on the main thread.
                    new updater().execute();
                }
            };
        timer.schedule(timerTask, 0, 1000);
    }

    @Override
    protected void onDestroy() {
        timer.cancel();
        if(myBook != null){
            myBook.mp.release();
            // the refresh does nothing now, even if the timer posted one before it was cancelled
            uri = "NA";
        }
        super.onDestroy();
    }

    public void dispset() {
        Typeface typeface = Typeface.createFromAsset(
                getAssets(), "amatic.ttf");
        TextView header = this.findViewById(R.id.header);
        header.setTypeface(typeface);
    }

    public void Choose(View view) {

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("audio/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent,0);
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent  data) {
        if (resultCode == RESULT_OK && data != null) {

            // pause currently running audio
            if(myBook != null){
                // Saves the old book's position first, because update writes under the current
                // name and uri, and both change below.
                update(myBook.pause());
            }

            Uri uri = data.getData();
            // keeps the right to read the book after a restart
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // A known uri gets its saved name and position back inside isThere; only an unknown
            // one starts at zero with the name the provider reports.
            if(!isThere(uri.toString())){
                time = Long.valueOf(0);
                this.uri = uri.toString();
                FileMetaData meta = getFileMetaData(this,uri);
                name= meta.displayName;
                namer.setText(name.substring(0,name.length()-4));
            }
            playBook();
        }
    }


    public void playBook(){
        if(myBook != null){
            // The old MediaPlayer is released before a new one replaces it, so two books never
            // hold players at once.
            myBook.mp.release();
        }
        myBook = new ebookHandler(this,time,uri);
        runtime = myBook.runTime();
    }

    /**
     * Looks up a saved row by uri; on a hit it also loads that row's name, uri and time into the
     * fields and shows the title.
     */
    public Boolean isThere(String url){
        String query = "select * from time where uri = ?";
        Cursor c= db.rawQuery(query,new String[]{url});
        if(c.getCount()>0){
            c.moveToFirst();
            // Column 2 is the time column; the text is parsed as an int and then widened, so a
            // stored value must fit in an int.
            time = Long.valueOf(Integer.valueOf(c.getString(2)));
            uri = c.getString(1);
            name = c.getString(0);
            namer.setText(name.substring(0,name.length()-4));
            c.close();
            return true;
        }else{
            c.close();
            return false;
        }
    }

    public void init(){
        // Time is stored as text, so every reader parses it back to a number.
        db.execSQL("create table if not exists time(name varchar(30),uri varchar(100),time varchar(30))");
        setDefaults();
        if(!uri.equals("NA")){
            playBook();
        }
    }

    public void play(View view) {
        if(!uri.equals("NA")) {
            update(myBook.play());
        }
    }

    public void pause(View view){
        if(!uri.equals("NA")) {
            update(myBook.pause());
        }
    }

    public void prev(View view){
        if(!uri.equals("NA")) {
            update(myBook.back30());
        }
    }

    public void next(View view){
        if(!uri.equals("NA")) {
            update(myBook.forw30());
        }
    }

    public void update(long progress){
        // Keeps one row per name: the old row is deleted and a new one inserted, so saving the
        // same book again still leaves one row.
        db.execSQL("delete from time where name = ?", new Object[]{name});
        db.execSQL("insert into time values(?,?,?)", new Object[]{name, uri, String.valueOf(progress)});
        // Seconds become a date counted from the epoch and are formatted in GMT so no local offset
        // is added; 3725 seconds shows as 01:03:45.
        Date date1   = new Date(progress * 1000);
        Date date2   = new Date(runtime * 1000);
        SimpleDateFormat sdf=new SimpleDateFormat("HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        TextView pos = findViewById(R.id.pos);
        pos.setText(sdf.format(date1)+"/"+sdf.format(date2));
    }

    public void setDefaults(){
        Cursor c = db.rawQuery("select * from time",null);
        if(c.getCount()>0){
            // With several rows, the last row the query returns supplies the book to resume.
            c.moveToLast();
            time = Long.valueOf(Integer.valueOf(c.getString(2)));
            uri = c.getString(1);
            name = c.getString(0);
        }
        else{
            uri = "NA";
            time = Long.valueOf(0);
            name = "Select a book.mp3";

        }
        c.close();
        namer.setText(name.substring(0,name.length()-4));
    }

    public class updater extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Publishes with no values only so that onProgressUpdate gets called on the main
            // thread.
            publishProgress();
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... items) {
            super.onProgressUpdate(items);
            if(!uri.equals("NA")) {
                update(myBook.currentTime());
            }
        }

    }


    /**
     * Holds what getFileMetaData finds; fields it cannot fill keep their defaults.
     */
    public static class FileMetaData {
        public String displayName;
        public long size;
        public String path;
        public String mimeType;

        @Override
        public String toString() {
            return "name : " + displayName + " ; size : " + size + " ; path : " + path + " ; mime : "+mimeType;
        }

    }

    public static FileMetaData getFileMetaData(final Context context, final Uri uri) {
        // A file uri is read straight from the file system, and mimeType stays null on this path.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            final FileMetaData metaData = new FileMetaData();
            final File file = new File(uri.getPath());
            metaData.displayName = file.getName();
            metaData.size = file.length();
            metaData.path = file.getPath();
            return metaData;
        }
        final ContentResolver resolver = context.getContentResolver();
        final Cursor cursor = resolver.query(uri, null, null, null, null);
        final FileMetaData metaData = new FileMetaData();
        metaData.mimeType = resolver.getType(uri);
        try {
            // A missing or empty result gives null rather than a half-filled object.
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            final int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
            metaData.displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            if (!cursor.isNull(sizeIndex)) {
                metaData.size = cursor.getLong(sizeIndex);
            } else {
                // -1 marks a size the provider left null.
                metaData.size = -1;
            }
            try{
                // Not every provider offers the _data column; if it is absent, path stays null.
                metaData.path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));

            }catch (Exception e){}
            return metaData;
        } catch (final Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
