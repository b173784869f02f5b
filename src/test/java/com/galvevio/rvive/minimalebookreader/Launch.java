package com.galvevio.rvive.minimalebookreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part of a run, not the app: it stands where the phone and its user are. It launches
 * MainActivity, clicks the screen's buttons named in -Dpress, answers the document picker with the
 * files of -Dbook, tells Robolectric's MediaPlayer each file's length and writes a PNG of the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void run() throws Exception {
        Deque<Uri> books = new ArrayDeque<>();
        for (String path : System.getProperty("book", "").split(",")) {
            if (!path.isEmpty()) {
                File file = new File(path).getAbsoluteFile();
                AudioInputStream in = AudioSystem.getAudioInputStream(file);
                tell(Uri.fromFile(file), (int) (in.getFrameLength() * 1000 / in.getFormat().getFrameRate()));
                books.add(Uri.fromFile(file));
            }
        }
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        show(app.get(), "start");
        for (String step : System.getProperty("press", "").split(",")) {
            if (step.equals("Wait")) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            } else if (step.equals("restart")) {
                app.pause().stop().destroy();
                app = Robolectric.buildActivity(MainActivity.class).setup();
            } else if (!step.isEmpty()) {
                button(app.get(), step).performClick();
                if (step.equals("Choose")) {
                    pick(app.get(), books.poll());
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            tick();
            show(app.get(), step);
        }
        View screen = app.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png);
    }

    private static void show(Activity activity, String step) {
        System.out.println(step + " | " + ((TextView) activity.findViewById(R.id.Title)).getText()
                + " | " + ((TextView) activity.findViewById(R.id.pos)).getText());
    }

    /** Tells Robolectric's MediaPlayer that the file at this URI lasts this many milliseconds. */
    static void tell(Uri uri, int millis) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri.toString()),
                new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    /** Answers the document picker that Choose opened with this URI, or cancels it for null. */
    static void pick(Activity activity, Uri uri) {
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets a real second pass so that the app's display timer fires, then runs what it posted. */
    static void tick() throws InterruptedException {
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen's button with this label. */
    static Button button(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        return (Button) found.get(0);
    }
}
