package com.galvevio.rvive.minimalebookreader;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;


/** The host's part of a run: stands where the phone and its user are; not the app. */
public class Launch {

    /** The screen's button with this label, found in the view tree. */
    static Button button(android.app.Activity activity, String label) {
        return find(activity.getWindow().getDecorView(), label);
    }

    private static Button find(View view, String label) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(label)) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
