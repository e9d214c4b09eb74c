package com.altevel.agent;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Reads and drives an activity's views the way a user sees them: by text, hint and description. */
final class Screen {
    final Activity activity;

    Screen(Activity activity) { this.activity = activity; }

    List<View> views() { List<View> all = new ArrayList<>(); collect(activity.getWindow().getDecorView(), all); return all; }

    private static void collect(View view, List<View> all) {
        all.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), all);
    }

    /** Every text shown, in screen order. */
    List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View v : views()) if (v instanceof TextView && !(v instanceof EditText) && v.isShown()) texts.add(((TextView) v).getText().toString());
        return texts;
    }

    boolean has(String text) { return texts().contains(text); }

    void type(String hint, String text) {
        for (View v : views()) if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) { ((EditText) v).setText(text); return; }
        throw new AssertionError("no field " + hint);
    }

    /** Clicks the view that shows this text or has this description, or the card that holds it. */
    void click(String label) {
        for (View v : views()) {
            if (!label.equals(v instanceof TextView ? ((TextView) v).getText().toString() : String.valueOf(v.getContentDescription()))) continue;
            for (ViewParent p = v.getParent(); !v.isClickable() && p instanceof View; p = p.getParent()) v = (View) p;
            if (v.isClickable()) { v.performClick(); return; }
        }
        throw new AssertionError("nothing to click: " + label + " in " + texts());
    }
}
