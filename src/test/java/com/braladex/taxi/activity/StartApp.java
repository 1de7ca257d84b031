/*
 * Renders the launcher once for a person to read rather than asserting anything. It prints the
 * title, the subtitle and an outline of the visible views, then draws the window's decor view into
 * a PNG.
 */
package com.braladex.taxi.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: the dispatch stand-in with a data file (-Dworld=...), then the launcher
 * screen under Robolectric against it. Prints what the screen shows and saves target/regions.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends Harness {
    @Test
    public void start() throws Exception {
        Regions regions = startRegions();
        View root = regions.getWindow().getDecorView();
        System.out.println("== " + regions.getTitle() + " (" + regions.getSupportActionBar().getSubtitle() + ")");
        print(root);
        // A width or height of 0, if the root was never laid out, makes createBitmap throw; the
        // NATIVE graphics mode is what gives the Canvas real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/regions.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved target/regions.png");
    }

    private static void print(View view) {
        // A hidden view skips its whole subtree. Lists print their adapter items rather than their
        // row views, and a TextView with no text prints nothing, as it is no ViewGroup.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) System.out.println("  • " + list.getItemAtPosition(i));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + ((TextView) view).getText() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
