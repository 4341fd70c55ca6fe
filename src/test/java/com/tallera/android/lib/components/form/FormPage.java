/*
 * Test helper that drives the demo form through its views the way a user would. It finds a view by
 * its shown text or hint, climbs the view tree from that view to the form component holding it,
 * and then reads or clicks an inner view by its id. Every action that changes the page ends with
 * AppRun.settle, so the next lookup sees the result. waitFor polls the same way until a page has
 * finished loading. A helper fails with an assertion when its text is not shown.
 */
package com.tallera.android.lib.components.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tallera.android.lib.R;
import com.tallera.android.lib.activity.MainActivity;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.demo.AppRun;

import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * Test helper for the demo form page (forms.json): finds the shown page and its inputs as a user
 * sees them, by their texts.
 */
final class FormPage {

	/**
	 * Private constructor, because the class has only static helpers.
	 */
	private FormPage() {
	}

	/** The component page shown last, once its loading is over (it shows its last text). */
	static ComponentPageFragment waitFor(MainActivity main, String lastText) {

		// Runs at most 40 settle rounds. If the last text never appears, the loop ends and the
		// test fails instead of hanging.
		for (int i = 0; i < 40; i++) {
			AppRun.settle();
			ComponentPageFragment page = shown(main);
			// The check is for the last text, not just for a page. A page that is attached but not
			// yet filled is passed over until its last text shows.
			if (page != null && AppRun.texts(page.getView()).contains(lastText)) {
				return page;
			}
		}
		throw new AssertionError("the page with " + lastText + " does not show");
	}

	static ComponentPageFragment shown(MainActivity main) {

		// The last match is kept, so when several component pages have a view, the one listed last
		// by the fragment manager wins. The result is null when none has a view.
		ComponentPageFragment page = null;
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof ComponentPageFragment && fragment.getView() != null) {
				page = (ComponentPageFragment) fragment;
			}
		}
		return page;
	}

	/** Opens the demo form from the sidebar menu. */
	static ComponentPageFragment open(MainActivity main) {

		AppRun.openMenu(main, "Contact form");
		return waitFor(main, "Send form");
	}

	/** The input view (the form component's root) holding the text or hint. */
	static View input(ComponentPageFragment page, String text) {

		View view = find(page.getView(), text);
		assertNotNull("no input " + text, view);
		// Climbs from the matched text view until a view contains a requiredLayout, which marks
		// the root of a form component. If no view does, the climb stops at the top of the tree
		// and returns that view.
		while (view.findViewById(R.id.requiredLayout) == null && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		return view;
	}

	static EditText field(ComponentPageFragment page, String hint) {

		return (EditText) input(page, hint).findViewById(R.id.editText);
	}

	static boolean marked(ComponentPageFragment page, String text) {

		// An input counts as marked only when its requiredLayout is VISIBLE; INVISIBLE and GONE
		// both read as unmarked.
		return input(page, text).findViewById(R.id.requiredLayout).getVisibility() == View.VISIBLE;
	}

	/** Taps the view showing the text, or the nearest of its parents that takes taps. */
	static void tap(ComponentPageFragment page, String text) {

		View view = find(page.getView(), text);
		assertNotNull("nothing shows " + text, view);
		// A label may take no taps itself, so the click goes to the nearest ancestor with a click
		// listener, or to the topmost view when none has one.
		while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		view.performClick();
		AppRun.settle();
	}

	/** Attaches the file through the upload input's file chooser, as picked there. */
	static void attach(MainActivity main, ComponentPageFragment page, File file) {

		tap(page, "Attach a file");
		// Picks the first entry of the dialog that the tap opened. It then feeds the file's Uri
		// back as the result of the GET_CONTENT activity that was started, as a file picker would.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
		shadowOf(main).receiveResult(chooser, MainActivity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		AppRun.settle();
	}

	/** Taps a button component (save, submit) by its title. */
	static void press(ComponentPageFragment page, String title) {

		View view = find(page.getView(), title);
		assertNotNull("no button " + title, view);
		// Climbs to the button component, which is recognised by its overlayLayout. The click is
		// then sent to that overlay, not to the title text.
		while (view.findViewById(R.id.overlayLayout) == null) {
			view = (View) view.getParent();
		}
		view.findViewById(R.id.overlayLayout).performClick();
		AppRun.settle();
	}

	private static View find(View view, String text) {

		// Searches depth-first with children in order. It returns the first TextView whose text,
		// or else whose hint, equals the string exactly; EditText matches too, since it is a
		// TextView. The result is null when nothing in the subtree matches.
		if (view instanceof TextView && (text.equals(((TextView) view).getText().toString())
				|| ((TextView) view).getHint() != null && text.equals(((TextView) view).getHint().toString()))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
