/*
 * A manual run that asserts nothing: it prints both panes and the label state to standard output,
 * then draws the decor view into a bitmap and saves it as a PNG.
 */
package com.renmeren.rosefilemanager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.renmeren.rosefilemanager.ui.activity.StorageCopyManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the screen as the device would (README: the start command), prints the rows of both
 * panes and writes a PNG of the window. It never taps the Network row.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class StartExample {
    @Test
    public void start() throws IOException {
        StorageCopyManagerActivity activity = Host.start(false);
        System.out.println("left pane:  " + Host.rows(Host.pane(activity, R.id.fl_left)));
        System.out.println("right pane: " + Host.rows(Host.pane(activity, R.id.fl_right)));
        boolean empty = activity.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE;
        System.out.println("\"no storage\" label shown: " + empty);

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which follows the 960 by 540 dp
        // landscape qualifiers; at mdpi one dp is one pixel.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream does not create
        // missing folders, so without a target folder the test fails with an IOException.
        File png = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }
}
