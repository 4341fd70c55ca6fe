package com.tallera.android.lib.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixmevik.miscandroid.MiscMethods;
import com.tallera.android.lib.TalleraApplication;
import com.tallera.android.lib.R;
import com.tallera.android.lib.activity.MainActivity;
import com.tallera.android.lib.activity.actionbar.AbstractActionBarHelper;
import com.tallera.android.lib.files.FileLoader;
import com.tallera.android.lib.fragments.face.AbstractMainActivityFragment;
import com.tallera.android.lib.pages.WebPage;
import com.tallera.android.lib.strings.StringManager;
import com.tallera.android.lib.symbols.SymbolManager;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.json.simple.JSONObject;

public class WebFragment extends AbstractMainActivityFragment {

    /**
     * Marks in-page command URLs. It is matched case-insensitively in shouldOverrideUrlLoading,
     * then its length is cut off the front before the commands are parsed.
     */
    private static final String TALLERA_MOBILE_PROTOCOL_PREFIX = "tallera://";
    /**
     * The fragment's main WebView. Popup WebViews are never stored here, so title updates and the
     * back/forward buttons act only on this one.
     */
    private WebView webView;
    /**
     * Root view kept across onCreateViewTallera calls. Because the fragment is retained, a
     * non-null value means the WebView already exists and is only moved to the new container, not
     * rebuilt.
     */
    private View view = null;

    /**
     * Parsed page config, assigned in setArguments. It must be set before the view is created, the
     * title is asked for, or isOwnSite runs.
     */
    private WebPage webPage;

    /**
     * Upload callback from the older openFileChooser path. It waits here until onActivityResult
     * with REQUESTCODE_FILECHOOSER answers it and clears it.
     */
    private ValueCallback<Uri> uploadMessage = null;
    /**
     * Callback from onShowFileChooser. At most one is kept: a new request first answers the old
     * one with null.
     */
    private ValueCallback<Uri[]> uploadMessageLollipop = null;
    /**
     * The two request codes differ so that onActivityResult can tell which callback to complete.
     * Any other code goes to the superclass.
     */
    public static final int REQUESTCODE_FILECHOOSER = 349;
    public static final int REQUESTCODE_FILECHOOSER_LOLLIPOP = 394;

    /**
     * Window-creation message set before the view is built. onCreateViewTallera sends it with this
     * fragment's WebView in place of loading the configured URL, and onDestroyTallera recycles it
     * if it was never sent.
     */
    private Message webViewMessage = null;
    /**
     * Popup dialog currently shown. Only one reference is kept, so a second onCreateWindow
     * replaces it and closePopup then dismisses only the newest dialog.
     */
    private Dialog popup = null;

    /**
     * The message is only read while onCreateViewTallera first builds the view. If this is called
     * after that, the message is not sent, and it is only recycled at destroy.
     */
    public void setWebViewMessage(Message webViewMessage) {
        this.webViewMessage = webViewMessage;
    }

    /**
     * WebViewClient that serves bundled zip content, runs app commands, shows the progress bar
     * when a page starts, and shows native dialogs for HTTP auth and load errors.
     */
    private class TalleraWebClient extends WebViewClient {

        private static final String INTERNAL_IDENT = "http://tallera-internal.";
        /**
         * The same bar is given to the chrome client of this WebView. This client makes it
         * visible, and the chrome client hides it at 100% progress.
         */
        private ProgressBar progressBar;

        public TalleraWebClient(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        /**
         * For internal URLs, builds the response from a zip entry; everything else goes to the
         * default handling. A missing entry and any exception both produce a "NOT FOUND!" HTML
         * page rather than null, so the WebView never tries to fetch the made-up host over the
         * network.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, final String url) {
            WebResourceResponse r = null;
            if (url.startsWith(INTERNAL_IDENT)) {
                try {
                    String res = url.substring(INTERNAL_IDENT.length());
                    while (res.endsWith("/")) res = res.substring(0, res.length() - 1);
                    String archive = res;
                    String resource = "index.html";
                    // Splits at the first slash only. Nested paths stay in the resource name,
                    // which must equal the zip entry name exactly, case included.
                    int p = res.indexOf("/");
                    if (p != -1) {
                        archive = res.substring(0, p);
                        resource = res.substring(p + 1);
                    }
                    // The archive comes from FileLoader as a stream, with a listener that ignores
                    // remote info. The stream can only be read forward, entry by entry.
                    ZipInputStream is = new ZipInputStream(FileLoader.getInstance().loadFileAsStream(getActivity(), archive + ".zip", new FileLoader.RemoteListener() { @Override public void onRemoteInfo(FileLoader.RemoteListener.RemoteInfo remoteInfo) {} }));
                    byte[] buf = null;
                    // Reads through every entry to the end, even after a match. If an entry name
                    // repeats, the bytes of the last match are kept.
                    while (true) {
                        ZipEntry en = is.getNextEntry();
                        if (en == null) break;
                        // IOUtils reads only the current entry, because ZipInputStream reports end
                        // of stream at the entry boundary.
                        if (en.getName().equals(resource)) buf = IOUtils.toByteArray(is);
                        is.closeEntry();
                    }
                    is.close();
                    // The MIME type defaults to text/html and is picked from the text after the
                    // last dot, lowercased. So "LOGO.PNG" gets image/png, while an unlisted
                    // extension such as "mp4" stays text/html.
                    String mimeType = "text/html";
                    p = resource.lastIndexOf(".");
                    if (p != -1) {
                        String extension = resource.substring(p + 1).toLowerCase();
                        if (extension.equals("png")) mimeType = "image/png";
                        if (extension.equals("jpg")) mimeType = "image/jpeg";
                        if (extension.equals("jpeg")) mimeType = "image/jpeg";
                        if (extension.equals("jpe")) mimeType = "image/jpeg";
                        if (extension.equals("ico")) mimeType = "image/x-icon";
                        if (extension.equals("js")) mimeType = "text/javascript";
                        if (extension.equals("css")) mimeType = "text/css";
                        if (extension.equals("htm")) mimeType = "text/html";
                        if (extension.equals("html")) mimeType = "text/html";
                        if (extension.equals("txt")) mimeType = "text/plain";
                        if (extension.equals("otf")) mimeType = "font/otf";
                        if (extension.equals("woff")) mimeType = "font/woff";
                        if (extension.equals("ttf")) mimeType = "font/ttf";
                        if (extension.equals("svg")) mimeType = "image/svg+xml";
                        if (extension.equals("pdf")) mimeType = "application/pdf";
                        if (extension.equals("json")) mimeType = "application/json";
                        if (extension.equals("eot")) mimeType = "application/vnd.ms-fontobject";
                    }
                    Log.d("WEBVIEW", "RESOURCE: " + archive + "://" + resource + " [" + mimeType + "]");
                    // A missing entry is returned as an ordinary HTML body, not as an HTTP error
                    // status.
                    if (buf == null) r = new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream("NOT FOUND!".getBytes()));
                    else r = new WebResourceResponse(mimeType, "utf-8", new ByteArrayInputStream(buf));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    r = new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream("NOT FOUND!".getBytes()));
                }
            } else {
                r = super.shouldInterceptRequest(view, url);
            }
            return r;
        }

        /**
         * Newer WebViews call this overload. It passes the URL string on, so both API levels go
         * through the same zip lookup.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return shouldInterceptRequest(view, request.getUrl().toString());
        }

        /**
         * Newer WebViews call this overload. It passes the URL string on, so the same scheme rules
         * apply on every API level.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        /**
         * Returning false lets the WebView load http, https, javascript: and about URLs itself.
         * Returning true means the URL was dealt with here, either as an app command or by handing
         * it to another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean r;
            // Lowercasing is used only for the prefix tests. The original URL, case intact, is
            // what gets parsed or passed on.
            if (url.toLowerCase(Locale.getDefault()).startsWith("http://") || url.toLowerCase(Locale.getDefault()).startsWith("https://") || url.toLowerCase(Locale.getDefault()).startsWith("javascript:")) {
                r = false;
            } else if (url.toLowerCase(Locale.getDefault()).startsWith(TALLERA_MOBILE_PROTOCOL_PREFIX)) {
                try {
                    // Only the page's own site may give the app commands.
                    if (!isOwnSite(view.getUrl())) throw new SecurityException("Command from another site: " + view.getUrl());
                    String urlChopped = url.substring(TALLERA_MOBILE_PROTOCOL_PREFIX.length());
                    String urls[] = urlChopped.split("//");
                    for (String u : urls) {
                        String uparts[] = u.split("/");
                        String cmd = uparts[0];
                        // Any command starting with set_symbols lands here. Names containing
                        // "refresh" as set_symbols_refresh or set_symbols_temp_refresh broadcast a
                        // change. Names starting with set_symbols_temp pass save=false to
                        // SymbolManager.
                        if (cmd.toLowerCase(Locale.getDefault()).startsWith("set_symbols")) {
                            SymbolManager sm = SymbolManager.getInstance();
                            boolean success = false;
                            boolean refresh = cmd.equalsIgnoreCase("set_symbols_refresh") || cmd.equalsIgnoreCase("set_symbols_temp_refresh");
                            boolean save = !cmd.toLowerCase(Locale.getDefault()).startsWith("set_symbols_temp");
                            for (int i = 1; i < uparts.length; i++) {
                                // "name~value" sets a symbol, keeping everything after the first
                                // tilde, so "k~a~b" sets k to "a~b". A bare "k", or "k~" (split
                                // drops the empty tail), leaves value null and removes k.
                                String[] symbolAndValue = uparts[i].split("~");
                                String symbol = symbolAndValue[0];
                                String value = null;
                                if (symbolAndValue.length > 1) {
                                    value = uparts[i].substring(symbol.length() + 1);
                                }
                                if (value != null) {
                                    if (sm.setSymbol(symbol, value, save, false)) success = true;
                                } else {
                                    if (sm.removeSymbol(symbol, false)) success = true;
                                }
                            }
                            // The broadcast fires only for the refresh variants, and only when at
                            // least one set or remove call returned true.
                            if (refresh) {
                                if (success) {
                                    Intent intent = new Intent(SymbolManager.INTENT_ACTION_SYMBOLS_CHANGED);
                                    TalleraApplication.getInstance().sendBroadcast(intent);
                                }
                            }
                        } else if (cmd.toLowerCase().equals("open")) {
                            // "open/page[/data]" asks MainActivity to show "page.json", with the
                            // optional third segment as data. A missing page segment throws, and
                            // the catch below turns that into an error toast.
                            String data = null;
                            if (uparts.length > 2) {
                                data = uparts[2];
                            }
                            ((MainActivity)getActivity()).showPage(uparts[1] + ".json", data, WebFragment.this);
                        } else {
                            // An unknown command only shows an error toast. Later commands in the
                            // same chain still run.
                            Toast.makeText(view.getContext(), StringManager.getInstance().getString("dialog_error"), Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Throwable ex) {
                    // Any exception, including the site check failing, stops the rest of the
                    // chain. Commands that ran before it keep their effect.
                    ex.printStackTrace();
                    Toast.makeText(view.getContext(), StringManager.getInstance().getString("dialog_error"), Toast.LENGTH_LONG).show();
                }
                // Command URLs are always treated as handled, whether or not they worked, so the
                // WebView never tries to navigate to them.
                r = true;
            } else if (url.toLowerCase(Locale.getDefault()).startsWith("about")) {
                r = false;
            } else {
                // Any other scheme, such as mailto: or tel:, goes to a system chooser. Both the
                // target and chooser intents carry NEW_TASK.
                Intent ie = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                ie.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Intent chooserIntent = Intent.createChooser(ie, StringManager.getInstance().getString("dialog_open_with"));
                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(chooserIntent);
                r = true;
            }
            return r;
        }

        /**
         * Shows the bar at each page start. TalleraChromeClient.onProgressChanged hides it again
         * at 100%.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Credentials the WebView has already stored for this host and realm are sent without
         * asking. Otherwise a login dialog asks for them, and only its OK button calls proceed.
         */
        @Override
        @SuppressLint("InflateParams")
        public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, String host, String realm) {
            progressBar.setVisibility(View.GONE);
            final String[] up = view.getHttpAuthUsernamePassword(host, realm);
            if (up != null) handler.proceed(up[0], up[1]);
            else {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.dialog_login, null);
                final EditText userEdit = (EditText)dialogView.findViewById(R.id.usernameEditText);
                userEdit.setHint(StringManager.getInstance().getString("dialog_username"));
                final EditText passEdit = (EditText)dialogView.findViewById(R.id.passwordEditText);
                passEdit.setHint(StringManager.getInstance().getString("dialog_password"));
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(StringManager.getInstance().getString("dialog_auth_required_title"));
                builder.setPositiveButton(StringManager.getInstance().getString("dialog_ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String username = userEdit.getText().toString();
                        String password = passEdit.getText().toString();
                        handler.proceed(username, password);
                    }
                });
                builder.setCancelable(true);
                builder.setView(dialogView);
                builder.create().show();
            }
        }

        /**
         * Shows each load error in a dialog titled "code - failing URL" with the description as
         * its message. The dialog is not cancellable, so it stays until OK is pressed.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(errorCode + " - " + failingUrl);
            builder.setMessage(description);
            builder.setPositiveButton(StringManager.getInstance().getString("dialog_ok"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            builder.create().show();
        }
    }

    /**
     * WebChromeClient that turns page titles, new windows, JS dialogs, file inputs and load
     * progress into native UI for both the main WebView and its popups.
     */
    private class TalleraChromeClient extends WebChromeClient {

        private ProgressBar progressBar;

        public TalleraChromeClient(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        /**
         * Only the main WebView writes to the title view. Titles from popup pages are ignored.
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (view == webView) {
                getTitleView().setText(title);
            }
        }

        /**
         * Builds the new window's WebView inside a dialog, posted so it runs after this callback
         * returns. Returning true promises a window, and sending resultMsg with the transport set
         * completes that promise. The popup gets the same clients through initWebView, so it can
         * open further popups.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean userGesture, final Message resultMsg) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    LayoutInflater inflater = getLayoutInflater(null);
                    View child = inflater.inflate(R.layout.web_popup, null);
                    final WebView popupWebView = (WebView)child.findViewById(R.id.webView);
                    ProgressBar progressBar = (ProgressBar)child.findViewById(R.id.progressBar);
                    initWebView(popupWebView, progressBar);
                    // The dialog is not cancellable, so back does not close it. Its button
                    // dismisses the dialog and then tears the popup WebView down.
                    popup = new AlertDialog.Builder(getActivity()).setView(child).setCancelable(false).setPositiveButton(StringManager.getInstance().getString("dialog_cancel"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            closePopup();
                            destroyWebView(popupWebView);
                        }
                    }).create();
                    popup.show();
                    WebView.WebViewTransport trans = (WebView.WebViewTransport)resultMsg.obj;
                    trans.setWebView(popupWebView);
                    resultMsg.sendToTarget();
                }
            });
            return true;
        }

        /**
         * Dismisses any popup dialog, the same way as its cancel button, but without destroying
         * its WebView.
         */
        @Override
        public void onHideCustomView() {
            closePopup();
        }

        /**
         * Runs when a page closes its own window. The dialog is dismissed before destroyWebView,
         * which also detaches the WebView from its parent.
         */
        @Override
        public void onCloseWindow(WebView view) {
            closePopup();
            super.onCloseWindow(view);
            destroyWebView(view);
        }

        /**
         * Returning true means the native dialog answers the result. The page's script waits until
         * confirm or cancel is called. This dialog is not cancellable, so OK is its only exit.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(url);
            builder.setMessage(message);
            builder.setPositiveButton(StringManager.getInstance().getString("dialog_ok"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            });
            builder.setCancelable(false);
            builder.create().show();
            return true;
        }

        /**
         * Every way out of this dialog answers the result: OK confirms, while the Cancel button
         * and back or outside taps cancel.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(url);
            builder.setMessage(message);
            builder.setPositiveButton(StringManager.getInstance().getString("dialog_ok"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            });
            builder.setNegativeButton(StringManager.getInstance().getString("dialog_cancel"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    result.cancel();
                }
            });
            builder.create().show();
            return true;
        }

        /**
         * The field starts filled with the default value. OK returns the edited text, and the
         * neutral button or a cancel returns no value.
         */
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(url);
            builder.setMessage(message);
            final EditText field = new EditText(getActivity());
            field.setHint(defaultValue);
            field.setText(defaultValue);
            builder.setView(field);
            builder.setPositiveButton(StringManager.getInstance().getString("dialog_ok"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm(field.getText().toString());
                }
            });
            builder.setNeutralButton(StringManager.getInstance().getString("dialog_cancel"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    result.cancel();
                }
            });
            builder.create().show();
            return true;
        }

        /**
         * Older WebView versions call these openFileChooser overloads by name, without an
         * override. All three end here, which ignores accept type and capture and asks for any
         * openable file.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            uploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(Intent.createChooser(i, StringManager.getInstance().getString("dialog_open_with")), REQUESTCODE_FILECHOOSER);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            openFileChooser(uploadMsg);
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            openFileChooser(uploadMsg);
        }

        /**
         * A callback that is still waiting is answered with null before the new one is stored. If
         * no activity handles the intent, the callback is dropped and false is returned, so the
         * WebView treats the chooser as not shown.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            if (uploadMessageLollipop != null) {
                uploadMessageLollipop.onReceiveValue(null);
                uploadMessageLollipop = null;
            }
            uploadMessageLollipop = filePathCallback;
            Intent intent = fileChooserParams.createIntent();
            try {
                startActivityForResult(intent, REQUESTCODE_FILECHOOSER_LOLLIPOP);
            } catch (ActivityNotFoundException e) {
                uploadMessageLollipop = null;
                return false;
            }
            return true;
        }

        /**
         * Progress 100 hides the bar, and any lower value shows it again, so a redirect after a
         * finished load brings it back.
         */
        @Override
        public void onProgressChanged(WebView view, int progress) {
            progressBar.setProgress(progress);
            if (progress == 100) progressBar.setVisibility(View.GONE);
            else progressBar.setVisibility(View.VISIBLE);
            super.onProgressChanged(view, progress);
        }
    }

    /**
     * Reads the JSONObject stored under CONFIG_KEY_CONFIG and wraps it in a WebPage. Title, texts,
     * precache list, URL and button flags all come from it later.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        webPage = new WebPage((JSONObject)args.getSerializable(CONFIG_KEY_CONFIG));
    }

    /**
     * Keeps the fragment across configuration changes. That is what lets onCreateViewTallera reuse
     * the saved view and the WebView's history.
     */
    @Override
    public void onCreateTallera(Bundle savedInstanceState) {
        setRetainInstance(true);
    }

    /**
     * When the saved view exists, it is only removed from its old parent so it can be added to the
     * new container. Otherwise the view is built once: cookies are enabled, file-scheme cookies
     * too on API 19 and up, and then content starts.
     */
    @SuppressLint({"SetJavaScriptEnabled"})
    @TargetApi(19)
    @Override
    public View onCreateViewTallera(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view != null) {
            if (view.getParent() != null) ((ViewGroup)view.getParent()).removeView(view);
        } else {
            view = inflater.inflate(R.layout.fragment_web, container, false);
            if (Build.VERSION.SDK_INT >= 19) {
                WebView.setWebContentsDebuggingEnabled(true);
                CookieManager.setAcceptFileSchemeCookies(true);
            }
            CookieManager.getInstance().setAcceptCookie(true);
            webView = (WebView)view.findViewById(R.id.webView);
            ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
            initWebView(webView, progressBar);
            if (webViewMessage != null) {
                ((WebView.WebViewTransport)webViewMessage.obj).setWebView(webView);
                webViewMessage.sendToTarget();
                webViewMessage = null;
            } else {
                // The configured URL is a key looked up through StringManager. isOwnSite resolves
                // it the same way, so the command check follows whatever this loads.
                webView.loadUrl(StringManager.getInstance().getString(webPage.getUrl()));
            }
        }
        return view;
    }

    /**
     * Gives main and popup WebViews the same settings and clients. JavaScript, multiple windows
     * and automatic window opening together send window.open calls to onCreateWindow.
     */
    @TargetApi(21)
    private void initWebView(final WebView webView, ProgressBar progressBar) {
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSaveFormData(false);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setWebChromeClient(new TalleraChromeClient(progressBar));
        webView.setWebViewClient(new TalleraWebClient(progressBar));
        // A long press on an image offers download, open here, open with another app, and copy. A
        // long press on a link offers the same list without download. Any other hit type returns
        // false, so the default long-press handling runs.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                WebView.HitTestResult result = webView.getHitTestResult();
                final String url = result.getExtra();
                boolean r = false;
                switch (result.getType()) {
                    case WebView.HitTestResult.IMAGE_TYPE:
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        // URLs longer than 30 characters are shortened with an ellipsis for the
                        // dialog title.
                        builder.setTitle(url.length() > 30 ? url.substring(0, 31) + "..." : url);
                        builder.setItems(new CharSequence[]{
                                StringManager.getInstance().getString("dialog_download"),
                                StringManager.getInstance().getString("dialog_web"),
                                StringManager.getInstance().getString("dialog_open_with"),
                                StringManager.getInstance().getString("dialog_copy")
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The `which` index follows the item order above: 0 download, 1
                                // load in this WebView, 2 hand to another app, 3 copy.
                                switch (which) {
                                    case 0:
                                        download(url);
                                        break;
                                    case 1:
                                        webView.loadUrl(url);
                                        break;
                                    case 2:
                                        MiscMethods.viewWeb(getActivity(), url);
                                        break;
                                    case 3:
                                        MiscMethods.copy(getActivity(), url);
                                        break;
                                }
                            }
                        });
                        builder.create().show();
                        r = true;
                    }
                    break;
                    case WebView.HitTestResult.ANCHOR_TYPE:
                    case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                    case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(url.length() > 30 ? url.substring(0, 31) + "..." : url);
                        builder.setItems(new CharSequence[]{
                                StringManager.getInstance().getString("dialog_web"),
                                StringManager.getInstance().getString("dialog_open_with"),
                                StringManager.getInstance().getString("dialog_copy")
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Indices shift by one here because this list has no download
                                // item.
                                switch (which) {
                                    case 0:
                                        webView.loadUrl(url);
                                        break;
                                    case 1:
                                        MiscMethods.viewWeb(getActivity(), url);
                                        break;
                                    case 2:
                                        // Only this link-copy path reports the copy result with a
                                        // toast. The image menu copies without feedback.
                                        if (!MiscMethods.copy(getActivity(), url)) {
                                            Toast.makeText(getActivity(), StringManager.getInstance().getString("dialog_error_occured"), Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(getActivity(), StringManager.getInstance().getString("dialog_text_copied"), Toast.LENGTH_LONG).show();
                                        }
                                        break;
                                }
                            }
                        });
                        builder.create().show();
                        r = true;
                    }
                    break;
                }
                return r;
            }
        });
        // Every download the page starts, like the long-press download item, goes through
        // download() to the system DownloadManager.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                download(url);
            }
        });
    }

    /** Whether the URL has the scheme and host of the page's configured URL. */
    private boolean isOwnSite(String url) {
        Uri own = Uri.parse(StringManager.getInstance().getString(webPage.getUrl()));
        Uri shown = Uri.parse(url == null ? "" : url);
        return shown.getHost() != null && shown.getHost().equalsIgnoreCase(own.getHost()) && shown.getScheme().equalsIgnoreCase(own.getScheme());
    }

    @Override
    public void onActivityCreatedTallera(Bundle savedInstanceState) {

    }

    @Override
    public void onResumeTallera() {

    }

    @Override
    public void onPauseTallera() {

    }

    /**
     * Title, inline texts and precache list all come straight from the WebPage config.
     */
    @Override
    public String getTitle() {
        return webPage.getTitle();
    }

    @Override
    public Map<String,Map<String,String>> getInlineTexts() {
        return webPage.getInlineTexts();
    }

    @Override
    public List<String> getPrecache() {
        return webPage.getPrecache();
    }

    /**
     * removeAllViews runs first, so calling this again does not stack extra buttons. Back and
     * forward appear only when the config asks for navigation buttons, and they move through the
     * main WebView's history.
     */
    @Override
    public void onActionBarCreated() {
        getTitleView().setVisibility(View.VISIBLE);
        getLogoView().setVisibility(View.GONE);
        getRightBar().removeAllViews();
        if (webPage.getNavigationButtons()) {
            View back = AbstractActionBarHelper.createRightButton(getActivity(), getRightBar(), R.drawable.ic_action_arrow_left);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.goBack();
                }
            });
            getRightBar().addView(back);
            View forward = AbstractActionBarHelper.createRightButton(getActivity(), getRightBar(), R.drawable.ic_action_arrow_right);
            forward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.goForward();
                }
            });
            getRightBar().addView(forward);
        }
    }

    /**
     * Queues the URL with the system DownloadManager over Wi-Fi or mobile, saving to the public
     * Downloads folder under the last path segment, e.g. ".../files/report.pdf" becomes
     * "report.pdf". If setting the destination throws, the request is still queued without it.
     * Failures are only logged.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void download(String url) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            if (Build.VERSION.SDK_INT >= 11) {
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }
            try {
                String fn = url;
                int p = fn.lastIndexOf('/');
                if (p != -1) fn = fn.substring(p + 1);
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fn);
                request.setTitle(fn);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(request);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Argument key under which setArguments expects the page's JSONObject.
     */
    public static final String CONFIG_KEY_CONFIG = "config";

    /**
     * Order matters: the popup is dismissed, an unsent window message is recycled so its target
     * never gets it, and then the main WebView is torn down.
     */
    @Override
    public void onDestroyTallera() {
        closePopup();
        if (webViewMessage != null) {
            webViewMessage.recycle();
            webViewMessage = null;
        }
        destroyWebView(webView);
    }

    /**
     * Pauses the WebView by reflection, logging any failure. If it is non-null, it then removes
     * its listeners, loads about:blank to stop the current page, detaches it from its parent, and
     * destroys it last, as WebView.destroy expects a detached view.
     */
    public void destroyWebView(WebView wv) {
        try {
            Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(wv, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (wv != null) {
            wv.setDownloadListener(null);
            wv.setOnLongClickListener(null);
            wv.loadUrl("about:blank");
            ((ViewGroup)wv.getParent()).removeView(wv);
            wv.removeAllViews();
            wv.freeMemory();
            wv.destroy();
        }
    }

    /**
     * Clears the reference after dismissing, so repeated calls from cancel, onCloseWindow and
     * destroy do nothing after the first.
     */
    private void closePopup() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    /**
     * The older path answers null when the result is not OK or there is no intent, and otherwise
     * the intent's data Uri. The newer path lets FileChooserParams parse the result. Each callback
     * is cleared after use, so it is answered once.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        switch (requestCode) {
            case REQUESTCODE_FILECHOOSER: {
                if (uploadMessage != null) {
                    Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
                    uploadMessage.onReceiveValue(result);
                    uploadMessage = null;
                }
                break;
            }
            case REQUESTCODE_FILECHOOSER_LOLLIPOP: {
                if (uploadMessageLollipop != null) {
                    uploadMessageLollipop.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                    uploadMessageLollipop = null;
                }
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, intent);
                break;
            }
        }
    }

}
