/*
 * Shows a component's HTML string inside a WebView. The constructor stores the string ID from the
 * "html" key. getView returns a FrameLayout wrapper and fills it on the UI thread: it inflates
 * R.layout.chtml and hands it to the static initView. initView resolves the string through
 * StringManager and wraps it in a fixed XHTML page with inline CSS before loading it. It also
 * sends non-about links to an app chooser and picks an overlay drawable from the neighbouring
 * component types. Page scripts call back through a bridge named "android" to show toasts or open
 * pages.
 */
package com.tallera.android.lib.components;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tallera.android.lib.R;
import com.tallera.android.lib.activity.MainActivity;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.pages.Tab;
import com.tallera.android.lib.strings.StringManager;

import java.util.Locale;
import java.util.Map;

import org.json.simple.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class CHtml extends Component {
	/* Keys. */
	private static final String COMPONENT_KEY_HTML = "html";
	
	/* Component constants. */
	public static final int VERSION = 1;

	/* Helper values. */
	private static final boolean QUOTE_REPLACEMENT = true;

	/* Attributes. */
	private String pageHtmlID;
	
	/* Constructors. **/
	
	public CHtml(@SuppressWarnings("unchecked") JSONObject componentJSONObject, Tab parentTab) {
		super(componentJSONObject, parentTab);

		/* Set Web page. */
		setWebPage((String)componentJSONObject.get(COMPONENT_KEY_HTML));
	}
	
	
	
	
	

	/* Public methods. **/
	
	@Override
	public String receiveCommand(Context context, String command) {
		return null;
	}

	@Override
	public View getView(final Context context, final ViewGroup root, final ComponentPageFragment fragment) {
		/* If is not visible, return null. */
		if (!isVisible()) {
			return null;
		}

		/* If is not compatible, return null. */
		if (!isCompatible()) {
			return null;
		}
			
		// runOnUiThread runs the body at once when called on the UI thread and posts it otherwise,
		// so this wrapper may be returned while still empty and receive the WebView content later.
		final FrameLayout webRootView = new FrameLayout(context);
		webRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Neither the WebView nor any other descendant of the wrapper can take focus.
		webRootView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

		((Activity)context).runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
				RelativeLayout webView = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.chtml, root, false);

				// Passes null as spanMap, plus this component's neighbour types, which decide the
				// overlay drawable.
				initView(context, root, webView, pageHtmlID, null, getPreviousSiblingType(), getNextSiblingType(), fragment);

				webRootView.addView(webView);
		    }
		});
		// The tag links the returned view back to this component.
		webRootView.setTag(this);
        return webRootView;
	}
	
	/**
	 * Static so other components can reuse the same WebView setup; spanMap is passed to
	 * StringManager when the HTML string is resolved. Pages the html opens go on top of fragment.
	 */
	public static void initView(final Context context, final ViewGroup root, final RelativeLayout rltRoot, final String pageHtmlID, Map<?, ?> spanMap, Sibling previousSiblingType, Sibling nextSiblingType, Fragment fragment) {
		/* Get webView. */
		final WebView wvHtml = (WebView)rltRoot.findViewById(R.id.webView);

		/* Init WebView. */
		wvHtml.setWebViewClient(new WebViewClient());
		wvHtml.setWebChromeClient(new WebChromeClient());
		wvHtml.setBackgroundColor(Color.WHITE);
		wvHtml.setScrollContainer(true);
		wvHtml.setDrawingCacheEnabled(false);

		// Pages are not read from cache, and clearCache(true) further down also clears cached
		// files, so each load starts fresh.
		wvHtml.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		wvHtml.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

		// Base size in px, used as the WebView default font size and in the CSS: body 14px, h1
		// 14+8=22px, h2 to h6 14+4=18px.
		int TEXTSIZE = 14;

		/* Get web content. */
		String html = StringManager.getInstance().getString(pageHtmlID, spanMap);

		wvHtml.getSettings().setDefaultFontSize(TEXTSIZE);

		// XHTML prologue with UTF-8 charset and a device-width viewport that disables user zoom;
		// the resolved HTML goes into the body after the style block closes.
		String startTag = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML Basic 1.1//EN\" \"http://www.w3.org/TR/xhtml-basic/xhtml-basic11.dtd\"><html lang=\"en-US\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\">\n";
		startTag += "<style>html { padding: 0px; background: white; margin-left: 0px; }\nbody {padding: 0px;margin-left: 7px; margin-right: 7px; margin-top: 7px; margin-bottom: 7px; background: white;font-family:roboto;font-size: " + TEXTSIZE + "px;color: black;}\n";

		startTag += "h1 {font-size: " + (TEXTSIZE + 8) + "px;}\n";
		startTag += "h2, h3, h4, h5, h6 {font-size: " + (TEXTSIZE + 4) + "px;}\n";

		startTag += "p { color: black; }\n";

		/* Insert the content into html. */
		html = startTag + "</style></head><body>" + html + "</body></html>";

		/* Get settings. */
		WebSettings settings = wvHtml.getSettings();

		/* Enable JavaScript. */
		settings.setJavaScriptEnabled(true);

		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

		settings.setDefaultTextEncodingName("UTF-8");

		// A wide viewport plus overview mode lets the page's viewport meta tag fit the content to
		// the screen width.
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);

		// Exposes WebAppInterface to page JavaScript as the global android, e.g.
		// android.showToast('Hi') or android.gotopage(id, data); only its @JavascriptInterface
		// methods can be called.
		wvHtml.addJavascriptInterface(new WebAppInterface(context, fragment), "android");

		wvHtml.clearCache(true);
		/* Make active links open outside the WebView. */
		wvHtml.setWebViewClient(new WebViewClient() {
			// This client replaces the plain WebViewClient set at the start, so it handles every
			// link the page opens.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				/* Let the user choose an app to open the link with. */
				boolean overriding = false;
				// URLs starting with about, in any case (e.g. about:blank), return false and load
				// inside the WebView; every other URL goes to another app.
				if (url.toLowerCase(Locale.getDefault()).startsWith("about")) {
					return false;
				} else {
					// NEW_TASK on both intents lets startActivity work from the WebView's context
					// even when it is not an Activity; the chooser title is the dialog_open_with
					// string.
					Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					Intent webChooserIntent = Intent.createChooser(webIntent, StringManager.getInstance().getString("dialog_open_with"));
					webChooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					wvHtml.getContext().startActivity(webChooserIntent);

					overriding = true;
				}

				// True tells the WebView not to load the URL itself.
				return overriding;
			}
		});

		/* Load data into WebView. */
		wvHtml.clearView();

		// A null base URL gives the page an about:blank origin, one of the about URLs the client
		// above keeps inside the WebView.
		wvHtml.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

		/* Set overlay. */
		final View overlay = (View)rltRoot.findViewById(R.id.overlayLayout);

		// A neighbour counts only when it exists and is not an HR. Both counted gives middle, only
		// previous gives last, only next gives first, and neither gives single. For example, an HR
		// before and another component type after picks first.
		if ((Sibling.NONE != previousSiblingType && Sibling.HR != previousSiblingType) || (Sibling.NONE != nextSiblingType && Sibling.HR != nextSiblingType)) {
			if (Sibling.NONE != previousSiblingType && Sibling.HR != previousSiblingType) {
				if (Sibling.NONE != nextSiblingType && Sibling.HR != nextSiblingType) {
					overlay.setBackgroundResource(R.drawable.component_overlay_middle);
				} else {
					overlay.setBackgroundResource(R.drawable.component_overlay_last);
				}
			} else {
				overlay.setBackgroundResource(R.drawable.component_overlay_first);
			}
		} else {
			overlay.setBackgroundResource(R.drawable.component_overlay_single);
		}

	}

	/**
	 * Divides by the display's scaledDensity, e.g. 42px at a scaledDensity of 3 gives 14sp.
	 */
	public static float pixelsToSp(Context context, float px) {
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		return px/scaledDensity;
	}

	/**
	 * A missing html value arrives as null and throws NullPointerException at the replaceAll call.
	 */
	public void setWebPage(String pageHtmlID) {
		this.pageHtmlID = pageHtmlID;
		this.pageHtmlID = this.pageHtmlID.replaceAll("\\\"", "\"");
	}

	@Override
	public boolean isCompatible() {
		// True when VERSION (1) is at least the required compatibility; otherwise getView returns
		// null.
		return VERSION >= getCompatibility() ? true : false;
	}

	/**
	 * Bridge object created by initView. Its context must be a MainActivity for gotopage, which
	 * casts it to Activity and to MainActivity. Opened pages are shown with the stored fragment.
	 */
	public static class WebAppInterface {
		Context mContext;
		Fragment mFragment;

		/** Instantiate the interface and set the context and the fragment holding the html */
		WebAppInterface(Context context, Fragment fragment) {
			mContext = context;
			mFragment = fragment;
		}

		/** Show a toast from the web page */
		@JavascriptInterface
		public void showToast(String toast) {
			// Shows the text supplied by the page as a short toast on mContext.
			Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
		}

		/** Open a page on top of the html's page; the bridge runs off the UI thread, so the page is shown on it. */
		@JavascriptInterface
		public void gotopage(final String pageIDName, final String pageBundleData) {
			((Activity) mContext).runOnUiThread(new Runnable() {
				// Runs on the UI thread and passes the page ID, its bundle data string and
				// mFragment to MainActivity.showPage.
				@Override
				public void run() {
					((MainActivity) mContext).showPage(pageIDName, pageBundleData, mFragment);
				}
			});
		}
	}
	
}
