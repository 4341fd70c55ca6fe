/*
 * Drives the demo app's component pages through Robolectric the way a user would. Each test starts
 * the app, opens a sidebar entry and waits for the page's tabs. It then taps views found by their
 * visible text and checks the dialogs, started intents, toasts, clipboard and view state that
 * follow. The helpers carry the shared steps: page polls until the pager has an adapter, click
 * climbs from a matching text to the nearest view that takes a tap, and AppRun.settle runs queued
 * work after each tap. mediaInfo must run before anything plays audio, so the MediaPlayer shadow
 * has a duration for every source.
 */
package com.tallera.android.lib.fragments;

import static com.tallera.demo.AppRun.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.tallera.android.lib.R;
import com.tallera.android.lib.activity.ImageActivity;
import com.tallera.android.lib.activity.MainActivity;
import com.tallera.android.lib.components.CHtml;
import com.tallera.android.lib.view.ExpandableHeightGridView;
import com.tallera.demo.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The component pages of the sidebar's "Components" section, used as a user uses them. */
@RunWith(RobolectricTestRunner.class)
public class ComponentPagesTest {

	/** Job 10: tabs switch by tapping their titles; bar items send a command to a component and open a page. */
	@Test
	public void tabsAndBarItems() {

		MainActivity main = open("Pictures and sound");
		ComponentPageFragment page = page(main);
		// The tab strip's first child holds one view per tab title, in order, so child 1 is the
		// second tab and clicking it should move the pager to item 1.
		LinearLayout tabs = (LinearLayout) ((ViewGroup) page.getView().findViewById(R.id.fragment_component_page_stlTabs)).getChildAt(0);
		assertEquals("[Pictures, Sound]", AppRun.texts(tabs).toString());
		tabs.getChildAt(1).performClick();
		AppRun.settle();
		// Settling first lets the pager switch and the tab selection states update before they are
		// read.
		assertEquals(1, ((ViewPager) page.getView().findViewById(R.id.fragment_component_page_vprPager)).getCurrentItem());
		assertTrue(tabs.getChildAt(1).isSelected());
		assertFalse(tabs.getChildAt(0).isSelected());

		// The right bar holds one view per bar item: the first sends a command to the audio
		// component, the second opens a page.
		LinearLayout bar = page.getRightBar();
		assertEquals(2, bar.getChildCount());
		assertNotNull("the bar icon loads", ((ImageView) bar.getChildAt(0).findViewById(R.id.actionbarButtonIconView)).getDrawable());
		// The media info is set before the tap, so the player that the bar command opens has a
		// duration to play.
		mediaInfo();
		bar.getChildAt(0).performClick();
		AppRun.settle();
		assertEquals("Playing audio", title(ShadowDialog.getLatestDialog()));
		ShadowDialog.getLatestDialog().dismiss();
		bar.getChildAt(1).performClick();
		AppRun.settle();
		assertTrue(texts(main).contains("Harbour festival: 1 May"));
	}

	/** Job 11: the text components show; a text, a link and the html's page link lead on, the html's on top. */
	@Test
	public void textComponents() {

		MainActivity main = open("Texts and contact");
		// The texts are collected once, and each expected string must equal a shown text exactly,
		// including the list marker.
		List<String> shown = texts(main);
		for (String text : new String[] { "The old town", "Getting around", "On foot and by boat", "Comfortable shoes", "1.", "Take the boat back",
				"Monday to Friday", "every 30 minutes", "Website of the town" }) {
			assertTrue(text + " in " + shown, shown.contains(text));
		}
		click(main, "Website of the town");
		// The link starts a view intent whose data is the link's address; Robolectric records it
		// instead of launching anything.
		assertEquals("https://example.com/town", shadowOf(main).getNextStartedActivity().getDataString());

		// The first WebView under the page is the html component; its content is loaded as data
		// with a base URL, which the shadow keeps for the check.
		WebView html = views(page(main).getView(), WebView.class).get(0);
		assertTrue(shadowOf(html).getLastLoadDataWithBaseURL().data.contains("<h2>Boat tours</h2>"));
		((CHtml.WebAppInterface) shadowOf(html).getJavascriptInterface("android")).gotopage("components_media.json", null);
		// The page's JavaScript interface is called directly, as the html's script would call it,
		// so the named page opens on top of the html's page.
		AppRun.settle();
		assertTrue(texts(main).contains("Harbour bell"));
		// BACK pops the page the html opened, so the html's own page shows again.
		main.onBackPressed();
		AppRun.settle();
		assertTrue("BACK returns to the html's page", texts(main).contains("The old town"));
		click(main, "Tap here to see the buttons");
		assertTrue(texts(main).contains("Ring the bell"));
	}

	/** Job 12: each contact row offers its actions. */
	@Test
	public void contactActions() {

		MainActivity main = open("Texts and contact");
		// Each contact row opens a chooser dialog, and the item index picks the action, so the
		// order of actions for each row type is part of what is tested.
		chooseAction(main, "Harbour Street 1", 0);
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Harbour Street 1, Town", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Copied", ShadowToast.getTextOfLatestToast());

		chooseAction(main, "Write to us", 0);
		assertEquals("mailto:info@example.com", shadowOf(main).getNextStartedActivity().getDataString());
		chooseAction(main, "Our website", 0);
		assertEquals("https://example.com", shadowOf(main).getNextStartedActivity().getDataString());
		// The phone row offers more than one action: index 1 starts a call and index 2 a text
		// message, both with the same number.
		chooseAction(main, "Call the tourist office", 1);
		assertEquals("tel:+49301234567", shadowOf(main).getNextStartedActivity().getDataString());
		chooseAction(main, "Call the tourist office", 2);
		assertEquals("sms:+49301234567", shadowOf(main).getNextStartedActivity().getDataString());
		click(main, "Meeting point");
		// On the place row, item 1 asks for walking navigation; in the buttons test, item 0 asks
		// for driving.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		assertEquals("google.navigation:mode=w&q=52.52,13.4", shadowOf(main).getNextStartedActivity().getDataString());
	}

	/** Job 13: the image opens full screen; the gallery pages on with n/total; the marks show their icons. */
	@Test
	public void imageGalleryAndMarks() {

		MainActivity main = open("Pictures and sound");
		View page = page(main).getView();
		// The overlay above the image takes the tap and starts ImageActivity.
		page.findViewById(R.id.imageOverlay).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ImageActivity.class.getName(), intent.getComponent().getClassName());
		// Robolectric only records started activities, so the activity is built from the recorded
		// intent to check that the full-screen view gets its image.
		ImageActivity full = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
		AppRun.settle();
		assertTrue(((SubsamplingScaleImageView) full.findViewById(R.id.fulscreen_image)).hasImage());

		TextView indicator = (TextView) page.findViewById(R.id.indicatorView);
		// The indicator counts from 1 as position/total: two taps on next go from 1/3 to 3/3, and
		// one tap on previous gives 2/3.
		assertEquals("1/3", indicator.getText().toString());
		page.findViewById(R.id.nxtBtn).performClick();
		page.findViewById(R.id.nxtBtn).performClick();
		AppRun.settle();
		assertEquals("3/3", indicator.getText().toString());
		page.findViewById(R.id.prvBtn).performClick();
		AppRun.settle();
		assertEquals("2/3", indicator.getText().toString());

		ExpandableHeightGridView marks = views(page, ExpandableHeightGridView.class).get(0);
		assertEquals(2, marks.getAdapter().getCount());
		// getView with a null convertView makes a fresh row for mark 1, and settling lets its icon
		// load before the drawable is checked.
		ImageView mark = (ImageView) marks.getAdapter().getView(1, null, marks).findViewById(R.id.markView);
		AppRun.settle();
		assertNotNull(mark.getDrawable());
	}

	/** Job 14: audio plays in the player dialog; in place (extras.non_modal_audio_player) a tap plays and a second stops. */
	@Test
	public void audioInDialogAndInPlace() throws Exception {

		mediaInfo();
		MainActivity main = open("Pictures and sound");
		click(main, "Harbour bell");
		Dialog player = ShadowDialog.getLatestDialog();
		assertEquals("Playing audio", title(player));
		((AlertDialog) player).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button closes the player dialog.
		assertFalse(player.isShowing());

		// Installing the extras config and then reopening the page switches the audio component to
		// play in place.
		AppRun.installConfigWith("extras", "{\"non_modal_audio_player\":\"yes\"}");
		open(main, "Pictures and sound");
		click(main, "Harbour bell");
		ImageView icon = (ImageView) page(main).getView().findViewById(R.id.caudio_icon);
		assertEquals(R.drawable.ic_stop, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// getLatestDialog still returns the player closed above, so a false isShowing means the
		// in-place tap opened no new dialog.
		assertFalse("no player dialog", ShadowDialog.getLatestDialog().isShowing());
		// A second tap, here on the component's other text, stops playback and brings the play
		// icon back.
		click(main, "Tap here to play or stop the bell");
		assertEquals(R.drawable.ic_play, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	/** Job 15: button targets (page, component, file), the tile group, navigation, web; the nearest button. */
	@Test
	public void buttons() {

		mediaInfo();
		MainActivity main = open("Buttons");
		click(main, "Ring the bell");
		assertEquals("Playing audio", title(ShadowDialog.getLatestDialog()));
		ShadowDialog.getLatestDialog().dismiss();

		// An activity that views content URIs is registered so the file button's intent resolves;
		// AppRun.nextStarted then returns the intent that was started.
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(new ComponentName("org.example.player", "Player"));
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("content");
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(new ComponentName("org.example.player", "Player"), filter);
		click(main, "Bell sound file");
		Intent file = AppRun.nextStarted(main);
		// The file is expected to be shared from the app's cache as a content URI through its file
		// provider.
		assertEquals("content://com.tallera.app532.fileprovider/cache/components_audio.wav", file.getDataString());

		click(main, "Go to the meeting point");
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		assertEquals("google.navigation:mode=d&q=52.52,13.4", shadowOf(main).getNextStartedActivity().getDataString());
		click(main, "Visit the website");
		assertEquals("https://example.com", shadowOf(main).getNextStartedActivity().getDataString());

		// Before any location is set, the nearest button names one office. After the device is
		// placed near another, reopening the page must name that one with its distance.
		assertTrue(texts(main).contains("Nearest office: Munich"));
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(53.6);
		here.setLongitude(10.0);
		// The same fix is set for every provider, so the page finds it whichever provider it asks
		// for a last known location.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER }) {
			shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(provider, here);
		}
		ExpandableHeightGridView group = views(page(main).getView(), ExpandableHeightGridView.class).get(0);
		// performItemClick with the adapter's own view for position 0 acts as a tap on the first
		// tile.
		group.performItemClick(group.getAdapter().getView(0, null, group), 0, 0);
		AppRun.settle();
		assertTrue(texts(main).contains("Harbour festival: 1 May"));
		// Reopening rebuilds the page, so the nearest button reads the new location.
		open(main, "Buttons");
		List<String> shown = texts(main);
		assertTrue(shown.toString(), shown.contains("Nearest office: Hamburg"));
		assertTrue(shown.toString(), shown.contains("5.6 km"));
		click(main, "Pictures and sound");
		assertTrue(texts(main).contains("Harbour bell"));
	}

	/** button_symbol: a tap sets the symbol and shows the next state, which opens the symbol's tab; undoing asks first. */
	@Test
	public void buttonSymbolSwitchesStateAndTab() {

		MainActivity main = open("Buttons");
		// The tap sets the symbol, so the button shows its next state's text, and the symbol also
		// shows on the other page.
		click(main, "Mark the town as visited");
		assertTrue(texts(main).contains("Visited"));
		open(main, "Texts and contact");
		assertTrue(texts(main).contains("Visited"));

		open(main, "Buttons");
		// Undoing asks for confirmation first, and only the positive button clears the mark on
		// both pages.
		click(main, "Visited");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Remove the visited mark?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.settle();
		assertTrue(texts(main).contains("Mark the town as visited"));
		open(main, "Texts and contact");
		assertFalse(texts(main).contains("Visited"));
	}

	/**
	 * Starts the app, opens the entry and returns the activity that the other helpers work on.
	 */
	private static MainActivity open(String menu) {

		MainActivity main = AppRun.startApp();
		open(main, menu);
		return main;
	}

	private static void open(MainActivity main, String menu) {

		AppRun.openMenu(main, menu);
		// Calling page blocks until the opened page has built its tabs, so callers can read its
		// views straight away.
		page(main);
	}

	/** Media files play for half a second on the MediaPlayer shadow. */
	private static void mediaInfo() {

		// MediaInfo takes a duration and a preparation delay in milliseconds, so every source
		// lasts 500 ms and is prepared at once.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	/** The page shown in the content pager, once its tabs are built. */
	private static ComponentPageFragment page(MainActivity main) {

		// Polls for up to 40 rounds, settling between them, because the pager gets its adapter
		// only after queued work has run; a page still without one after 40 rounds fails the test.
		for (int i = 0; i < 40; i++) {
			ComponentPageFragment page = (ComponentPageFragment) AppRun.shown(main);
			if (page.getView() != null && ((ViewPager) page.getView().findViewById(R.id.fragment_component_page_vprPager)).getAdapter() != null) {
				// One more settle after the adapter appears lets the tab views finish before the
				// caller reads them.
				AppRun.settle();
				return page;
			}
			AppRun.settle();
		}
		throw new AssertionError("the page builds its tabs");
	}

	private static List<String> texts(MainActivity main) {

		return AppRun.texts(page(main).getView());
	}

	/** Taps the text's nearest clickable view (the text itself, its row or the button overlay above it). */
	private static void click(MainActivity main, String text) {

		// Tries every TextView whose text equals the string exactly, in view order, and climbs
		// from each one towards the root.
		for (TextView view : views(page(main).getView(), TextView.class)) {
			if (view.getText().toString().equals(text)) {
				for (View v = view; v != null; v = (View) v.getParent()) {
					// The first ancestor with a click listener takes the tap, so a text inside a
					// clickable row taps the row.
					if (v.hasOnClickListeners()) {
						v.performClick();
						AppRun.settle();
						return;
					}
					// Button components put a clickable overlay above their text; looking for it
					// inside each ancestor covers a text that has no clickable parent.
					View overlay = v.findViewById(R.id.overlayLayout);
					if (overlay != null && overlay.hasOnClickListeners()) {
						overlay.performClick();
						AppRun.settle();
						return;
					}
				}
			}
		}
		// Reached only when no matching text has a clickable view or overlay above it.
		throw new AssertionError("nothing to tap shows " + text);
	}

	private static void chooseAction(MainActivity main, String row, int action) {

		click(main, row);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The title check confirms that the tap opened the action chooser before an item is picked
		// by index.
		assertEquals("Choose an action", shadowOf(dialog).getTitle().toString());
		shadowOf(dialog).clickOnItem(action);
		AppRun.settle();
	}

	private static String title(Dialog dialog) {

		// Reads the audio title view, so this works only on the audio player dialog.
		return ((TextView) dialog.findViewById(R.id.audio_title)).getText().toString();
	}
}
