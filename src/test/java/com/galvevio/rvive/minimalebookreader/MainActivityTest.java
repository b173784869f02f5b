package com.galvevio.rvive.minimalebookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Typeface;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsSelectABookAndButtonsDoNothing() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView header = activity.findViewById(R.id.header);
        assertNotEquals(Typeface.DEFAULT, header.getTypeface());
        assertEquals("Select a book", text(activity, R.id.Title));
        for (String label : new String[] {"Play", "Pause", "-30 s", "+30 s"}) {
            Launch.button(activity, label).performClick();
        }
        assertEquals("Select a book", text(activity, R.id.Title));
        assertEquals("", text(activity, R.id.pos));
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
