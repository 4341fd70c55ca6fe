/*
 * Robolectric tests for the web page that the "Offline site" menu entry opens. Each test first
 * calls openWebPage, which fills the four fields that load and the tests share. The tests then
 * invoke the WebView's client, chrome-client and download-listener callbacks directly, as the
 * WebView would. Afterwards they check the served content, the app symbols, the dialogs, the
 * pager's shown page and the queued download requests.
 */
package com.tallera.android.lib.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tallera.android.lib.R;
import com.tallera.android.lib.activity.MainActivity;
import com.tallera.android.lib.symbols.SymbolManager;
import com.tallera.demo.AppRun;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebFragmentTest {

	private MainActivity main;
	private WebFragment page;
	private WebView webView;
	private WebViewClient client;

	/**
	 * Treats the last fragment in the content pager as the web page, so this relies on the menu
	 * tap adding its page at the end. The client is read back from the WebView's shadow, where the
	 * page set it.
	 */
	private void openWebPage() {

		main = AppRun.startApp();
		AppRun.openMenu(main, "Offline site");
		List<Fragment> pages = main.getContentPagerAdapter().fragments;
		page = (WebFragment) pages.get(pages.size() - 1);
		webView = (WebView) main.findViewById(R.id.webView);
		client = shadowOf(webView).getWebViewClient();
	}

	/**
	 * Returns the mime type, a space, and the body read as UTF-8, so one string can check both,
	 * e.g. "text/html NOT FOUND!". A null response, meaning the request is not intercepted, ends
	 * in a NullPointerException here, so such URLs are tested through shouldInterceptRequest
	 * directly.
	 */
	private String load(String url) throws IOException {

		WebResourceResponse response = client.shouldInterceptRequest(webView, url);
		return response.getMimeType() + " " + IOUtils.toString(response.getData(), StandardCharsets.UTF_8);
	}

	@Test
	public void offlineSiteFromTheMenuLinksIntoTheApp() throws IOException {

		openWebPage();
		String url = shadowOf(webView).getLastLoadedUrl();
		// The menu entry loads an internal host whose files the client serves itself, as the next
		// assertion checks.
		assertEquals("http://tallera-internal.demosite/index.html", url);
		assertTrue(load(url).contains("<h1>Offline site</h1>"));

		// Calls the chrome client as a page title arrival would, then checks that the title shows
		// among the screen's texts.
		shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Offline site");
		assertTrue(AppRun.texts(main).contains("Offline site"));

		// With going back allowed, the right bar holds two buttons; the first one triggers exactly
		// one goBack.
		shadowOf(webView).setCanGoBack(true);
		assertEquals(2, page.getRightBar().getChildCount());
		page.getRightBar().getChildAt(0).performClick();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());

		// The transport rides in the message's obj; the popup is expected to put its own WebView
		// into it.
		WebView.WebViewTransport transport = webView.new WebViewTransport();
		shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
		AppRun.settle();
		AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		assertEquals(transport.getWebView(), popup.findViewById(R.id.webView));
		popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.settle();
		assertFalse(popup.isShowing());

		// A true result means the client consumed the tallera: URL instead of loading it, and the
		// refresh variant must leave the web page shown.
		assertTrue(client.shouldOverrideUrlLoading(webView, "tallera://set_symbols_refresh/web_visitor~yes"));
		assertEquals("yes", SymbolManager.getInstance().getSymbol("web_visitor"));
		AppRun.settle();
		assertSame("the refresh leaves the web page shown", page, AppRun.shown(main));

		client.shouldOverrideUrlLoading(webView, "tallera://open/about");
		AppRun.settle();
		assertTrue(AppRun.texts(main).contains("About this app"));
	}

	@Test
	public void archiveLookup() throws IOException {

		openWebPage();
		// The bare host root is served as an HTML page.
		assertTrue(load("http://tallera-internal.demosite/").startsWith("text/html <!DOCTYPE html>"));
		assertTrue(load("http://tallera-internal.demosite/style.css").startsWith("text/css body"));
		assertTrue(load("http://tallera-internal.demosite/images/box.png").startsWith("image/png"));
		// Unknown files and unknown internal sites both get an HTML "NOT FOUND!" response. Only a
		// host outside the internal scheme yields null, which leaves the WebView to load it.
		assertEquals("text/html NOT FOUND!", load("http://tallera-internal.demosite/missing.html"));
		assertEquals("text/html NOT FOUND!", load("http://tallera-internal.nosuchsite/index.html"));
		assertNull(client.shouldInterceptRequest(webView, "http://127.0.0.1:1/other.html"));
	}

	@Test
	public void talleraCommands() {

		openWebPage();
		SymbolManager symbols = SymbolManager.getInstance();
		// Commands are split on "/", each name~value pair is split at its first "~" (hence
		// "Gold~1"), and "//" begins another command.
		client.shouldOverrideUrlLoading(webView, "tallera://set_symbols/Level~Gold~1/member~yes//set_symbols_temp/visit~now");
		assertEquals("Gold~1", symbols.getSymbol("Level"));
		assertEquals("yes", symbols.getSymbol("member"));
		assertEquals("now", symbols.getSymbol("visit"));
		// A name with no "~" removes the symbol.
		client.shouldOverrideUrlLoading(webView, "tallera://set_symbols/member");
		assertNull(symbols.getSymbol("member"));
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.org/"));
		// A page of another site gives the app no commands.
		webView.loadUrl("https://example.org/");
		client.shouldOverrideUrlLoading(webView, "tallera://set_symbols/member~yes");
		assertNull(symbols.getSymbol("member"));
	}

	@Test
	public void authDialogAndDownload() {

		openWebPage();
		// A site asking for HTTP auth: the dialog takes name and password and hands them on.
		final List<String> given = new ArrayList<>();
		// Records the credentials in call order instead of sending them, so the assertion can
		// check username then password.
		HttpAuthHandler handler = new HttpAuthHandler() {
			@Override
			public void proceed(String username, String password) {
				given.add(username);
				given.add(password);
			}
		};
		// Passes the host and realm that the dialog is shown for.
		client.onReceivedHttpAuthRequest(webView, handler, "127.0.0.1", "members");
		AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(AppRun.texts(login.getWindow().getDecorView()).contains("Sign-in required"));
		((EditText) login.findViewById(R.id.usernameEditText)).setText("anna");
		((EditText) login.findViewById(R.id.passwordEditText)).setText("secret");
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.settle();
		assertEquals("[anna, secret]", given.toString());

		// A link the page can't show goes to the download manager, named after its last path part.
		shadowOf(webView).getDownloadListener().onDownloadStart("http://127.0.0.1:1/files/guide.pdf", "test", null, "application/pdf", 10);
		DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
		// Exactly one request must be queued for the link.
		assertEquals(1, shadowOf(downloads).getRequestCount());
		DownloadManager.Request request = shadowOf(downloads).getRequest(0);
		assertEquals("http://127.0.0.1:1/files/guide.pdf", shadowOf(request).getUri().toString());
		assertEquals("guide.pdf", String.valueOf(shadowOf(request).getTitle()));
	}
}
