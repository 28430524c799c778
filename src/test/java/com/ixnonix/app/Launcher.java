package com.ixnonix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start, not a test (start.sh runs it): the host's part of a device. With external storage
 * mounted it opens the manifest's launcher activity in the app that Robolectric created, follows
 * the activities that the app starts, then prints where it landed and the texts on screen and
 * saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void launch() throws Exception {
		// Set before the first activity is created, so the app sees mounted storage from the
		// start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		// The manifest's launcher activity. If there is none, the intent is null and open() fails.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = open(intent);
		// Keep following until 3 seconds pass with no new activity start. Each start resets the
		// window, so an app that keeps starting activities never lands.
		long quietUntil = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < quietUntil) {
			// Runs the posted main-thread work, which is where activity starts get recorded.
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				activity = open(next);
				quietUntil = System.currentTimeMillis() + 3000;
			}
			// Gives background threads time to post work before the next idle.
			Thread.sleep(20);
		}
		System.out.println("Landed on: " + activity.getClass().getName());
		View decor = activity.getWindow().getDecorView();
		printTexts(decor);

		// createBitmap rejects a zero width or height, so a view that was never laid out still
		// gets a 1x1 image.
		Bitmap screen = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		// The path is relative to the working directory, and the target directory must already
		// exist.
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screenshot.png");
	}

	private static Activity open(Intent intent) throws ClassNotFoundException {
		// Only explicit intents can be followed: with no component this throws. A class that is
		// not an Activity fails the cast.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void printTexts(View view) {
		// A hidden view hides its whole subtree, so none of it is printed.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty field prints its hint instead. Text views with neither are skipped.
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0) {
				System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
