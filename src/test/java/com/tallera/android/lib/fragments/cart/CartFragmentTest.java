package com.tallera.android.lib.fragments.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.tallera.android.lib.R;
import com.tallera.android.lib.activity.MainActivity;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.cart.CartManager;
import com.tallera.android.lib.cart.Currency;
import com.tallera.android.lib.cart.Customer;
import com.tallera.android.lib.cart.SavedOrder;
import com.tallera.android.lib.pages.cart.CartOptionItem;
import com.tallera.android.lib.pages.cart.CartPage;
import com.tallera.android.lib.pages.cart.Country;
import com.tallera.demo.AppRun;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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

	/** The last page of the given kind in the pager of the open cart. */
	private static <T> T page(MainActivity main, Class<T> kind) {

		List<Fragment> pages = main.getContentPagerAdapter().fragments;
		T found = null;
		for (Fragment page : ((CartFragment) pages.get(pages.size() - 1)).getPagerAdapter().fragments) {
			if (kind.isInstance(page)) {
				found = kind.cast(page);
			}
		}
		return found;
	}

	/** Taps the left button at the index in the page's bottom bar and answers yes to the question it asks. */
	private static void bottomButtonYes(Fragment page, int index) {

		((ViewGroup) page.getView().findViewById(R.id.bottomActionbar).findViewById(R.id.actionbarLeftButtonsLayout)).getChildAt(index).performClick();
		AppRun.settle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.settle();
	}

	/** Ends the cart pager's scroll as a device's drawing does. */
	private static void settlePager(MainActivity main) {

		List<Fragment> pages = main.getContentPagerAdapter().fragments;
		AppRun.settleScrolls(((CartFragment) pages.get(pages.size() - 1)).getPager());
	}

	private static void buy(MainActivity main, String... titles) {

		AppRun.openMenu(main, "Shop");
		for (String title : titles) {
			button(main.getWindow().getDecorView(), title).performClick();
			AppRun.settle();
		}
		AppRun.openMenu(main, "Cart");
		AppRun.settle();
	}

	@Before
	public void freshCartDatabase() {

		// The cart database of the test before is not this test's.
		CartManager.resetInstance();
	}

	@Test
	public void buyFromTheShopAndSendTheOrder() throws Exception {

		ContentServer server = AppRun.startServer();
		try {
			MainActivity main = AppRun.startApp();
			buy(main, "Coffee", "Coffee", "Mug");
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

			// The sent order keeps its option; "Order again" copies it back into the cart; the customer is kept under My customers.
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AppRun.settle();
			assertEquals(1, CartManager.getInstance().getSentOrders().get(0).getSelectedOptions().size());
			tap(main, "Sent orders");
			AppRun.clickRow(page(main, OrdersListFragment.class).getView(), "Anna");
			tap(main, "Order again");
			assertTrue(AppRun.texts(main).containsAll(Arrays.asList("Coffee", "Mug", "15.60 €")));
			assertEquals(1, CartManager.getInstance().getCart().getSelectedOptions().size());
			tap(main, "My customers");
			assertTrue(AppRun.texts(page(main, CustomerListFragment.class).getView()).contains("Anna"));

			// A search typed just before leaving the cart ends quietly once the list has gone.
			List<Throwable> crashes = new ArrayList<>();
			Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
			try {
				((EditText) page(main, CustomerListFragment.class).getView().findViewById(R.id.searchEdit)).setText("Ann");
				AppRun.openMenu(main, "Home");
				AppRun.settle();
			} finally {
				Thread.setDefaultUncaughtExceptionHandler(handler);
			}
			assertTrue(crashes.toString(), crashes.isEmpty());
		} finally {
			server.stop();
		}
	}

	@Test
	public void currencyCustomerPickSaveLoadAndEmpty() {

		MainActivity main = AppRun.startApp();
		buy(main, "Coffee");
		assertTrue(AppRun.texts(main).contains("3.00 €"));

		// The currency popup: totals shown in dollars.
		page(main, CartItemsFragment.class).getRightBar().getChildAt(0).performClick();
		AppRun.clickRow(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "USD ($)");
		assertTrue(AppRun.texts(main).contains("$ 3.25"));

		// The customer form's search lists the customers file; the pick fills the form.
		tap(main, "Send order");
		page(main, CustomerFragment.class).getRightBar().getChildAt(0).performClick();
		AppRun.settle();
		AppRun.clickRow(page(main, CustomerListFragment.class).getView(), "Café am Markt");
		settlePager(main);
		assertEquals("Café am Markt", ((EditText) page(main, CustomerFragment.class).getView().findViewById(R.id.nameEdit)).getText().toString());
		AppRun.settle();

		// Back in the cart, Save keeps the customer with the order; Load brings it back; Empty clears the cart.
		page(main, CustomerFragment.class).getLeftBar().getChildAt(0).performClick();
		settlePager(main);
		bottomButtonYes(page(main, CartItemsFragment.class), 1);
		settlePager(main);
		assertFalse(AppRun.texts(page(main, CartItemsFragment.class).getView()).contains("Coffee"));
		tap(main, "Saved orders");
		List<String> saved = AppRun.texts(page(main, OrdersListFragment.class).getView());
		assertTrue(saved.toString(), saved.containsAll(Arrays.asList("Café am Markt", "$ 3.25")));
		AppRun.clickRow(page(main, OrdersListFragment.class).getView(), "Café am Markt");
		tap(main, "Load order");
		settlePager(main);
		assertTrue(AppRun.texts(page(main, CartItemsFragment.class).getView()).contains("Coffee"));
		assertEquals("Café am Markt", CartManager.getInstance().getCart().getCustomer().getName());
		bottomButtonYes(page(main, CartItemsFragment.class), 0);
		assertFalse(AppRun.texts(page(main, CartItemsFragment.class).getView()).contains("Coffee"));
		assertTrue(CartManager.getInstance().getCart().getItems().isEmpty());
	}

	private static String checked(Fragment page) {

		List<String> checked = new ArrayList<>();
		for (CompoundButton button : AppRun.views(page.getView(), CompoundButton.class)) {
			if (button.isChecked()) {
				checked.add(button.getText().toString());
			}
		}
		return checked.toString();
	}

	@Test
	public void savedOptionsOutlastTheDefaults() throws Exception {

		// A cart whose delivery radio has its default second and whose packing box is ticked by default.
		AppRun.installPageWith("cart.json", "options", "[{\"title\": \"delivery\", \"type\": \"radio\", \"items\": ["
				+ "{\"item_id\": \"pickup\", \"item_title\": \"pickup\"}, {\"item_id\": \"courier\", \"item_title\": \"courier\", \"item_default\": true}]},"
				+ "{\"title\": \"packing\", \"type\": \"checkbox\", \"items\": [{\"item_id\": \"gift_wrap\", \"item_title\": \"gift_wrap\", \"item_default\": true}]}]");

		MainActivity main = AppRun.startApp();
		buy(main, "Coffee");
		tap(main, "Send order");
		((EditText) main.findViewById(R.id.nameEdit)).setText("Anna");
		AppRun.settle();
		tap(main, "Continue");
		assertEquals("[@courier, @gift_wrap]", checked(page(main, OrderOptionsFragment.class)));
		tap(main, "@pickup");
		tap(main, "@gift_wrap");
		assertEquals("[@pickup]", checked(page(main, OrderOptionsFragment.class)));

		// Shown again, the options keep the saved choices, and so does their next save.
		main = AppRun.startApp();
		AppRun.openMenu(main, "Cart");
		tap(main, "Send order");
		tap(main, "Continue");
		assertEquals("[@pickup]", checked(page(main, OrderOptionsFragment.class)));
		AppRun.settle();
		assertEquals("pickup", CartManager.getInstance().getCart().getSelectedOptions().iterator().next().getOptionId());
		assertEquals(1, CartManager.getInstance().getCart().getSelectedOptions().size());
	}

	@Test
	public void totalWithTaxesCountryTaxesAndOptionPrices() throws Exception {

		MainActivity main = AppRun.startApp();
		buy(main, "Coffee", "Coffee", "Mug");
		List<Fragment> pages = main.getContentPagerAdapter().fragments;
		CartFragment cart = (CartFragment) pages.get(pages.size() - 1);
		CartPage page = cart.getCartPage();
		List<Country> countries = new ArrayList<>(cart.getCountries());
		SavedOrder order = CartManager.getInstance().getCart();
		Currency eur = AppConfig.getInstance().getCurrency("EUR").toSavedCurrency();
		Currency usd = AppConfig.getInstance().getCurrency("USD").toSavedCurrency();
		List<CartOptionItem> none = Collections.emptyList();
		List<CartOptionItem> giftWrap = page.getOptions().get(0).getItems();

		// No customer: 2 × (2.50 + 0.50) + 8.00 + 1.60; in dollars 2 × (2.70 + 0.55) + 8.60 + 1.75; option prices added as they are.
		assertEquals(15.60f, order.getPrice(eur, page, countries, none, none), 0.001f);
		assertEquals(16.85f, order.getPrice(usd, page, countries, none, none), 0.001f);
		assertEquals(16.60f, order.getPrice(eur, page, countries, giftWrap, none), 0.001f);
		assertEquals(17.95f, order.getPrice(usd, page, countries, giftWrap, none), 0.001f);

		// Country tax on the item price: DE food 7 % (coffee), other categories its default 19 % (mug);
		// a country without a default adds nothing to other categories; an unknown country nothing.
		Customer customer = new Customer();
		order.setCustomer(customer);
		customer.setCountry("DE");
		assertEquals(17.47f, order.getPrice(eur, page, countries, none, none), 0.001f);
		countries.add(new Country("XX", (JSONObject) new JSONParser().parse("{\"en\": \"X\", \"tax\": {\"food\": 10}}"), "en"));
		customer.setCountry("XX");
		assertEquals(16.10f, order.getPrice(eur, page, countries, none, none), 0.001f);
		customer.setCountry("CH");
		assertEquals(15.60f, order.getPrice(eur, page, countries, none, none), 0.001f);

		// Without add_country_tax the country adds nothing.
		JSONObject config = new JSONObject((JSONObject) cart.getArguments().getSerializable("config"));
		config.put("add_country_tax", false);
		customer.setCountry("DE");
		assertEquals(15.60f, order.getPrice(eur, new CartPage(config), countries, none, none), 0.001f);
	}
}
