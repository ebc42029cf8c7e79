/*
 * A single test that launches MainActivity, lets simulated time run for one second and then prints
 * a snapshot of the screen. printButtons walks the view tree depth first and prints every visible
 * button; it stops at any view that is not visible, so that view's whole subtree is skipped.
 */
package eu.evmenia.kioskbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under Robolectric: MainActivity launched as Android's launcher starts it,
 * then what a user would see is printed. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		// Advances the main looper's clock by one second, so work posted at start with delays up
		// to that long runs before anything is printed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		System.out.println("== " + activity.getTitle());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			// Assumes that a showing latest dialog is an AlertDialog.
			System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle());
			printButtons(dialog.getWindow().getDecorView());
		}
		printButtons(activity.getWindow().getDecorView());
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("Message: " + ShadowToast.getTextOfLatestToast());
		}
		System.out.println("Web view URL: " + shadowOf(MainActivity.getWebView()).getLastLoadedUrl());
	}

	private static void printButtons(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// CheckBox and Switch are Buttons too, so their text is printed as well.
		if (view instanceof Button) {
			System.out.println("Button: " + ((Button) view).getText());
		}
		else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printButtons(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
