/*
 * Runs the quiz through its UI, first as a menu page inside MainActivity and then as a full-screen
 * exam in SoloActivity. The quiz is a ViewPager whose SimplePagerAdapter holds plain views: page 0
 * is the welcome web view, the middle pages hold one question each, and the last page shows the
 * result. Every helper finds the pager in the activity stored in the activity field, so each test
 * must set that field before calling any of them. Scoring is checked on the result page and
 * through the quiz_passed symbol.
 */
package com.tallera.android.lib.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;

import com.tallera.android.lib.R;
import com.tallera.android.lib.SimplePagerAdapter;
import com.tallera.android.lib.activity.MainActivity;
import com.tallera.android.lib.activity.SoloActivity;
import com.tallera.android.lib.symbols.SymbolManager;
import com.tallera.demo.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TestFragmentTest {

	/**
	 * Holds the activity that hosts the quiz: MainActivity in one test, a SoloActivity built from
	 * the started intent in the other.
	 */
	private Activity activity;

	private ViewPager pager() {

		return (ViewPager) activity.findViewById(R.id.testPager);
	}

	private List<View> pages() {

		// The pager and its adapter may only exist once queued work has run; up to 20 settle
		// rounds wait for them, and if they are still missing the next line throws.
		for (int i = 0; i < 20 && (pager() == null || pager().getAdapter() == null); i++) {
			AppRun.settle();
		}
		return ((SimplePagerAdapter) pager().getAdapter()).getViews();
	}

	private List<String> shown() {

		// Reads the texts of the page the pager currently shows, such as the result page after an
		// attempt.
		return AppRun.texts(pages().get(pager().getCurrentItem()));
	}

	private String welcome() {

		// The welcome text is HTML loaded through loadDataWithBaseURL, and Robolectric's WebView
		// shadow records the last such call.
		return shadowOf((WebView) pages().get(0).findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
	}

	private void click(int page, int id) {

		pages().get(page).findViewById(id).performClick();
		AppRun.settle();
	}

	/** Starts the quiz, ticks the answers with these texts on every question and finishes it. */
	private void attempt(String... answers) {

		click(0, R.id.testButton1Layout);
		// Page 0 (welcome) and the last page (result) are skipped. With two questions the adapter
		// holds 4 views, so i runs over 1 and 2 only.
		for (int i = 1; i < pages().size() - 1; i++) {
			// The answer buttons are the children of the first child of answersLayout. Every
			// button whose text is in the list is clicked, whatever question it belongs to.
			ViewGroup group = (ViewGroup) ((ViewGroup) pages().get(i).findViewById(R.id.answersLayout)).getChildAt(0);
			for (int j = 0; j < group.getChildCount(); j++) {
				CompoundButton button = (CompoundButton) group.getChildAt(j);
				if (Arrays.asList(answers).contains(button.getText().toString())) {
					button.performClick();
				}
			}
			// The second button leaves each question; after the last one the quiz asks for
			// confirmation, which is accepted next.
			click(i, R.id.testButton2Layout);
		}
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.settle();
	}

	@Test
	public void quizFromTheMenuPassesAndShowsTheReview() {

		MainActivity main = AppRun.startApp();
		activity = main;
		AppRun.openMenu(main, "Quiz");
		assertTrue(welcome().contains("Two questions, 2 of 2 attempts left."));

		Fragment quiz = AppRun.shown(main);
		// "Berlin" answers one question; "Black" and "Red" are ticked together on the checkbox
		// question, which together makes the pass.
		attempt("Berlin", "Black", "Red");
		// The result is shown inside the same fragment's pager, so the content pager still shows
		// the quiz fragment.
		assertSame("the result stays on the quiz page", quiz, AppRun.shown(main));
		assertTrue(shown().toString(), shown().containsAll(Arrays.asList("Passed", "All answers are correct.", "Show answers")));
		assertFalse(shown().contains("Try again"));
		assertEquals("yes", SymbolManager.getInstance().getSymbol("quiz_passed"));

		// Opening the review takes the pager back to the questions with the answer buttons
		// disabled; the first button of the first question shows this.
		click(pages().size() - 1, R.id.reviewButtonLayout);
		CompoundButton first = (CompoundButton) ((ViewGroup) ((ViewGroup) pages().get(1).findViewById(R.id.answersLayout)).getChildAt(0)).getChildAt(0);
		assertFalse(first.isEnabled());
	}

	@Test
	public void examInFullScreenScoringRepeatLimitAndTimeOut() {

		MainActivity main = AppRun.startApp();
		AppRun.openMenu(main, "Exam (full screen)");
		// This menu entry starts an activity instead of showing a fragment. The intent is caught
		// by AppRun and then built into a real SoloActivity with Robolectric.
		Intent intent = AppRun.nextStarted(main);
		assertEquals(SoloActivity.class.getName(), intent.getComponent().getClassName());
		activity = Robolectric.buildActivity(SoloActivity.class, intent).setup().get();
		AppRun.settle();
		assertTrue(welcome().contains("Two questions, 2 of 2 attempts left."));

		// One question right of the two needed; a partly ticked checkbox question counts wrong.
		attempt("Berlin", "Black");
		// With one of the two questions right the attempt fails, and the failure is stored as the
		// symbol value "no" rather than left empty.
		assertTrue(shown().toString(), shown().containsAll(Arrays.asList("Not passed", "Attempts used: 1 of 2.", "Try again")));
		assertEquals("no", SymbolManager.getInstance().getSymbol("quiz_passed"));

		// Try again clears quiz_passed and counts one attempt as used on the welcome page.
		click(pages().size() - 1, R.id.testButton1Layout);
		assertNull(SymbolManager.getInstance().getSymbol("quiz_passed"));
		assertTrue(welcome().contains("Two questions, 1 of 2 attempts left."));

		// The second and last attempt runs out of time: evaluated as it stands, no repeat left.
		click(0, R.id.testButton1Layout);
		// Moves the main looper's clock forward by 125 seconds without any answers, far enough for
		// the exam's time limit to pass.
		ShadowLooper.idleMainLooper(125, TimeUnit.SECONDS);
		AppRun.settle();
		// On time-out the pager jumps to the last page, and without any attempt left the result
		// offers no Try again.
		assertEquals(pages().size() - 1, pager().getCurrentItem());
		assertTrue(shown().toString(), shown().contains("Not passed"));
		assertFalse(shown().contains("Try again"));
	}
}
