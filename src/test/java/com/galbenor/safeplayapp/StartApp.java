/*
 * Sets up the stub service from the sample data, points the SDK at it through the
 * valnotro.serverUrl system property, marks external storage as mounted and fixes ANDROID_ID
 * before any activity exists. It then builds each activity that the previous one started until the
 * chain ends. The service is stopped in the finally block even when a screen fails.
 */
package com.galbenor.safeplayapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import stub.WebService;

/**
 * README's start command (not a test): starts SafePlay as the launcher would, on a device with an
 * SD card, with the stub web service on its sample data, follows the screens it opens, prints the
 * texts of the one that shows and saves its screenshot as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		// This path is relative to the working directory, so the command must run from the project
		// root.
		WebService webService = WebService.start(new File("stubs/webservice/sample/data.properties"));
		System.setProperty("valnotro.serverUrl", webService.url());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
				"5a4e2b7c9d1f3e60");
		try {
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClass(RuntimeEnvironment.getApplication(), MainEntryActivity.class);
			Activity screen = Robolectric.buildActivity(MainEntryActivity.class, launch).setup().get();
			Intent next;
			// The chain ends when nothing more is started or when the next intent names no
			// component, such as an implicit view intent. The last screen built is the one
			// reported.
			while ((next = shadowOf(screen).getNextStartedActivity()) != null && next.getComponent() != null) {
				screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class),
						next).setup().get();
			}
			System.out.println("SafePlay shows " + screen.getClass().getSimpleName() + ":");
			View root = screen.getWindow().getDecorView();
			printTexts(root);
			// NATIVE graphics mode makes draw paint real pixels. The decor view's size follows the
			// 800x480dp landscape qualifiers at mdpi, where one dp is one pixel.
			Bitmap screenshot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(screenshot));
			try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
				screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: target/start-screen.png");
		} finally {
			webService.stop();
		}
	}

	/**
	 * Walks the tree depth-first, skipping whole subtrees that are not VISIBLE. It prints each
	 * non-empty TextView text indented by two spaces, and since a Button is a TextView, button
	 * labels print too.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
