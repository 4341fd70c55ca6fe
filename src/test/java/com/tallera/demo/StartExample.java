/*
 * Launches through AppRun.startApp, then walks the main window's decor view for its texts and
 * renders the same view into a bitmap.
 */
package com.tallera.demo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.tallera.android.lib.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start as a user sees it: runs the launcher, follows each activity it starts until the main
 * screen shows, prints the texts on the screen and saves a screenshot to target/start.png.
 * Run with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws IOException {

		MainActivity main = AppRun.startApp();
		for (String text : AppRun.texts(main)) {
			System.out.println("screen: " + text);
		}
		View root = main.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; the NATIVE graphics mode makes draw
		// paint real pixels instead of leaving a blank image.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The system property screenshot overrides the default path; its folder must already
		// exist, as FileOutputStream creates no directories.
		File file = new File(System.getProperty("screenshot", "target/start.png"));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file.getAbsolutePath());
	}
}
