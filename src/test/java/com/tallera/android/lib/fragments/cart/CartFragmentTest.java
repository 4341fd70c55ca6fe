package com.tallera.android.lib.fragments.cart;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.app.AlertDialog;

import com.tallera.android.lib.R;
import com.tallera.android.lib.activity.MainActivity;
import com.tallera.demo.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import stubserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class CartFragmentTest {

	/** The button (its overlay) whose texts include the title. */
	private static View button(View view, String title) {

		if (view.getId() == R.id.overlayLayout && AppRun.texts((View) view.getParent()).contains(title)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = button(((ViewGroup) view).getChildAt(i), title);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the last shown text view with the text, through its first clickable parent. */
	private static void tap(MainActivity main, String text) {

		View found = find(main.getWindow().getDecorView(), text);
		while (!found.isClickable()) {
			found = (View) found.getParent();
		}
		found.performClick();
		AppRun.settle();
	}

	private static View find(View view, String text) {

		View result = null;
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			result = view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					result = found;
				}
			}
		}
		return result;
	}

	@Test
	public void buyFromTheShopAndSendTheOrder() throws Exception {

		ContentServer server = AppRun.startServer();
		try {
			MainActivity main = AppRun.startApp();
			AppRun.openMenu(main, "Shop");
			button(main.getWindow().getDecorView(), "Coffee").performClick();
			AppRun.settle();
			button(main.getWindow().getDecorView(), "Coffee").performClick();
			AppRun.settle();
			button(main.getWindow().getDecorView(), "Mug").performClick();
			AppRun.settle();
			AppRun.openMenu(main, "Cart");
			AppRun.settle();
			List<String> shown = AppRun.texts(main);
			assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Coffee", "2 cup(s)", "6.00 €", "Mug", "1 piece(s)", "9.60 €", "15.60 €")));

			// Customer step (name required, country Austria: 20 % on both items), then the options.
			tap(main, "Send order");
			((EditText) main.findViewById(R.id.nameEdit)).setText("Anna");
			AppRun.settle();
			tap(main, "Continue");
			assertTrue(AppRun.texts(main).contains("18.20 €"));
			tap(main, "Gift wrap");
			tap(main, "Send order");
			AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(AppRun.texts(confirm.getWindow().getDecorView()).contains("Send this order for 19.20 €?"));
			confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			for (int i = 0; i < 10; i++) {
				AppRun.settle();
			}
			// The server checks the total against its own catalog before it takes the order.
			List<String> answer = AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
			assertTrue(answer.toString(), answer.contains("Order 1 received, total 19.20 EUR."));
		} finally {
			server.stop();
		}
	}
}
