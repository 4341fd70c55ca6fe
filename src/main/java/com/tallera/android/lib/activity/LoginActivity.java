/*
 * Collects a login and password, or a single access code, checks them, and records the outcome as
 * symbols through SymbolManager. The login configuration from AppConfig chooses the path. Without
 * a URL, the entries are matched against the configured credential list. With one, they are posted
 * as JSON and the server's JSON reply is used. Either path yields a LoginResult, which LoginTask
 * applies on the main thread by setting symbols, a logout symbol and the credential ID before
 * finishing with RESULT_OK. checkLoginNecessary is a static check callers run before showing this
 * screen, and it can also re-apply the symbols of a remembered local login.
 */
package com.tallera.android.lib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ixmevik.miscandroid.MiscMethods;
import com.tallera.android.lib.R;
import com.tallera.android.lib.activity.actionbar.AbstractActionBarHelper;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.application.AppCredentials;
import com.tallera.android.lib.application.AppLogin;
import com.tallera.android.lib.application.AppLogin.LoginType;
import com.tallera.android.lib.strings.StringManager;
import com.tallera.android.lib.symbols.SymbolManager;
import com.tallera.android.lib.symbols.SymbolManager.LogoutType;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class LoginActivity extends Activity {

	private TextView titleView;
	private TextView introView;
	private EditText loginEdit;
	private EditText passwordEdit;
	private View loginLayout;
	private View passwordLayout;
	private TextView loginButton;
	private TextView cancelButton;

	/**
	 * Wraps the JSON shape shared by both checking paths: a boolean under "result" and a string
	 * map under "set_symbols". The local path builds this JSON itself so that both paths feed the
	 * same constructor.
	 */
	private class LoginResult {

		public static final String JSON_KEY_RESULT = "result";
		public static final String JSON_KEY_SET_SYMBOLS = "set_symbols";

		private boolean result = false;
		private Map<String, String> setSymbols = new HashMap<String, String>();

		/**
		 * A reply without a boolean "result" makes the cast or the unboxing throw. This happens
		 * inside doInBackground's try block, so it surfaces as a connection error.
		 */
		public LoginResult(JSONObject json) {
			result = (Boolean) json.get(JSON_KEY_RESULT);
			setSymbols = (Map<String, String>) json.get(JSON_KEY_SET_SYMBOLS);
		}

		public boolean getResult() {
			return result;
		}

		public Map<String, String> getSetSymbols() {
			return setSymbols;
		}

	}

	/**
	 * The field initializers read the text fields when the task is constructed on the main thread.
	 * The background step therefore works on a snapshot taken at the moment of the click and never
	 * touches views.
	 */
	private class LoginTask extends AsyncTask<Object, Object, Object> {

		private AppLogin loginConfig = AppConfig.getInstance().getLogin();
		private String login = loginEdit.getText().toString();
		private String password = passwordEdit.getText().toString();
		private ProgressDialog loginDialog;

		/**
		 * The progress dialog is not cancelable, so it keeps the user from tapping again until
		 * onPostExecute dismisses it.
		 */
		protected void onPreExecute() {
			StringManager strings = StringManager.getInstance();
			loginDialog = new ProgressDialog(LoginActivity.this);
			loginDialog.setTitle(strings.getString(loginConfig.getTextButton()));
			loginDialog.setIndeterminate(true);
			loginDialog.setCancelable(false);
			loginDialog.show();
			super.onPreExecute();
		}

		/**
		 * Returns either a LoginResult or the Throwable caught from any step, and onPostExecute
		 * tells them apart with instanceof. Nothing is thrown out of the background thread.
		 */
		protected Object doInBackground(Object... args) {
			Object result = null;
			try {
				if (loginConfig.getUrl() == null) {
					AppCredentials currentCredentials = null;
					for (AppCredentials credentials : loginConfig.getCredentials()) {
						// In CODE mode the password field holds the code and the login text is
						// ignored. Otherwise the login and the password must both match the same
						// entry. The loop breaks on the first match.
						if (loginConfig.getType() == LoginType.CODE) {
							if (password.equals(credentials.getCode())) {
								currentCredentials = credentials;
								break;
							}
						} else {
							if (login.equals(credentials.getLogin())
									&& password.equals(credentials.getPassword())) {
								currentCredentials = credentials;
								break;
							}
						}
					}

					JSONObject json = new JSONObject();
					json.put(LoginResult.JSON_KEY_RESULT, currentCredentials != null);

					// Config-wide symbols go in first and the matched credential's symbols second,
					// so a key present in both takes the credential's value. A failed match still
					// carries the config-wide symbols, but onPostExecute ignores them when the
					// result is false.
					Map<String, String> setSymbols = new HashMap<String, String>();
					setSymbols.putAll(loginConfig.getSetSymbols());
					if (currentCredentials != null) {
						setSymbols.putAll(currentCredentials.getSetSymbols());
					}
					json.put(LoginResult.JSON_KEY_SET_SYMBOLS, setSymbols);
					result = new LoginResult(json);
				} else {
					JSONObject json = new JSONObject();
					if (loginConfig.getType() == LoginType.CODE) {
						json.put("code", password);
					} else {
						json.put("login", login);
						json.put("password", password);
					}

					// The connect timeout and the read timeout are both 30000 ms. An unreachable
					// or silent server therefore ends in the Throwable path instead of leaving the
					// dialog up indefinitely.
					HttpParams httpParams = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
					HttpConnectionParams.setSoTimeout(httpParams, 30000);
					HttpClient httpClient = new DefaultHttpClient(httpParams);

					HttpPost httpPost = new HttpPost(loginConfig.getUrl());
					ByteArrayEntity entity = new ByteArrayEntity(json.toJSONString().getBytes("UTF-8"));
					entity.setContentEncoding("UTF-8");
					entity.setContentType("application/json");
					httpPost.setEntity(entity);

					HttpResponse response = null;
					response = httpClient.execute(httpPost);
					// The reply body must be a JSON object. A malformed body or a non-object body
					// throws, and it is reported as a connection error.
					String responseText = IOUtils.toString(response.getEntity().getContent());
					JSONObject resultJson = (JSONObject) new JSONParser().parse(responseText);
					result = new LoginResult(resultJson);
				}
			} catch (Throwable e) {
				e.printStackTrace();
				result = e;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			loginDialog.dismiss();
			StringManager strings = StringManager.getInstance();
			// Any caught Throwable, including parse and cast failures, shows the connection-error
			// text. A well-formed false result instead shows the credential-error text further
			// down.
			if (result instanceof Throwable) {
				AlertDialog.Builder alert = new AlertDialog.Builder(LoginActivity.this);
				alert.setTitle(strings.getString("dialog_error"));
				alert.setMessage(strings.getString(loginConfig.getTextConnectionError()));
				alert.setPositiveButton(strings.getString("dialog_ok"), null);
				alert.show();
			} else if (result instanceof LoginResult) {
				LoginResult loginResult = (LoginResult) result;
				if (loginResult.getResult()) {
					SymbolManager symbols = SymbolManager.getInstance();

					// logout symbol: "<logout type>;<key>,<key>,..." listing the symbols set at login
					String logoutSymbol = LogoutType.CLEAR.name() + ";";
					// Example: set symbols {"a":"1"} produce the logout symbol "CLEAR;a," with a
					// trailing comma. Key order follows HashMap iteration, so it is not fixed.
					for (String key : loginResult.getSetSymbols().keySet()) {
						logoutSymbol += key + ",";
						symbols.setSymbol(key, loginResult.getSetSymbols().get(key), loginConfig.isPermanent(),
								false);
					}
					// The symbols and the logout symbol follow the configured permanence. The
					// credential ID below is always stored permanently, so it outlives
					// non-permanent logins. It is later used to prefill the field and by
					// checkLoginNecessary.
					symbols.setSymbol("__TALLERA_LOGOUT_SYMBOL", logoutSymbol, loginConfig.isPermanent(),
							false);

					// The two branches differ only in which entry becomes the credential ID: the
					// code in CODE mode, the login name otherwise.
					if (loginConfig.getType() == LoginType.CODE) {
						symbols.setSymbol("__TALLERA_CREDENTIAL_ID", password, true, false);
						setResult(RESULT_OK);
						finish();
					} else {
						symbols.setSymbol("__TALLERA_CREDENTIAL_ID", login, true, false);
						setResult(RESULT_OK);
						finish();
					}
				} else {
					AlertDialog.Builder alert = new AlertDialog.Builder(LoginActivity.this);
					alert.setTitle(strings.getString("dialog_error"));
					alert.setMessage(strings.getString(loginConfig.getTextError()));
					alert.setPositiveButton(strings.getString("dialog_ok"), null);
					alert.show();
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaulting to RESULT_CANCELED means that leaving by back or by the cancel button reports
		// a cancel. Only a successful login replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.activity_login_tallera);

		titleView = (TextView) findViewById(R.id.titleView);
		introView = (TextView) findViewById(R.id.introView);
		loginEdit = (EditText) findViewById(R.id.usernameEditText);
		passwordEdit = (EditText) findViewById(R.id.passwordEditText);
		loginLayout = findViewById(R.id.loginLayout);
		passwordLayout = findViewById(R.id.passwordLayout);
		loginButton = (TextView) findViewById(R.id.loginButton);
		cancelButton = (TextView) findViewById(R.id.cancelButton);

		StringManager strings = StringManager.getInstance();
		AppLogin loginConfig = AppConfig.getInstance().getLogin();

		titleView.setText(strings.getString(loginConfig.getTextTitle()));

		if (loginConfig.getTextIntro() != null) {
			introView.setText(strings.getString(loginConfig.getTextIntro()));
		} else {
			introView.setVisibility(View.GONE);
		}
		loginButton.setText(strings.getString(loginConfig.getTextButton()));
		if (loginConfig.isCancellable()) {
			cancelButton.setText(strings.getString(loginConfig.getTextCancel()));
		} else {
			cancelButton.setVisibility(View.GONE);
		}
		loginEdit.setHint(strings.getString(loginConfig.getTextLogin()));

		// The remembered credential ID prefills the login field. In CODE mode that field's row is
		// hidden below.
		String credId = SymbolManager.getInstance().getSymbol("__TALLERA_CREDENTIAL_ID");
		if (credId != null) {
			loginEdit.setText(credId);
		}

		// CODE mode removes the login row and restyles the password row as a single standalone
		// field for the code.
		switch (loginConfig.getType()) {
			case CODE:
				loginLayout.setVisibility(View.GONE);
				passwordLayout.setBackgroundResource(R.drawable.component_background_single);
				passwordEdit.setHint(strings.getString(loginConfig.getTextCode()));
				break;
			default:
				passwordEdit.setHint(strings.getString(loginConfig.getTextPassword()));
				break;
		}

		AbstractActionBarHelper actionBarHelper = new AbstractActionBarHelper(
				findViewById(R.id.layout)) {

			@Override
			public void onConfigurationChanged(Configuration newConfig) {
			}

			@Override
			public void initButtons() {
			}
		};

		// The helper's overrides are empty, so this call adds no action bar buttons.
		actionBarHelper.initButtons();

		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});

		loginButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// A new task is built on every click, because an AsyncTask instance runs only once
				// and because its fields snapshot the current text.
				MiscMethods.startTask(new LoginTask());
			}
		});

		// Focus goes to the first empty visible field, login before password, and the keyboard is
		// forced open only when such a field exists. In CODE mode the login row is gone, so only
		// the code field can take focus.
		EditText focusEdittext = null;
		if (loginEdit.getText().length() == 0 && loginLayout.getVisibility() == View.VISIBLE) {
			focusEdittext = loginEdit;
		} else if (passwordEdit.getText().length() == 0) {
			focusEdittext = passwordEdit;
		}

		if (focusEdittext != null) {
			focusEdittext.requestFocus();
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
	}

	/**
	 * Returns true when the login screen should be shown, and false when no login is configured. A
	 * permanent login that has a stored logout symbol and no URL is checked again against local
	 * credentials using the stored credential ID. A match re-applies its symbols; no match clears
	 * the ID and asks for a login. A permanent login with a URL is accepted without a check. In
	 * every other case the old logout symbol, if any, is copied to "TALLERA:LOGOUT" and a login is
	 * required.
	 */
	public static boolean checkLoginNecessary() {
		boolean loginNecessary = false;
		AppLogin login = AppConfig.getInstance().getLogin();
		SymbolManager symbols = SymbolManager.getInstance();
		if (login != null) {
			String symbol = symbols.getSymbol("__TALLERA_LOGOUT_SYMBOL");
			boolean hasLogoutSymbol = symbol != null;
			if (login.isPermanent() && hasLogoutSymbol) {
				if (login.getUrl() == null) {
					if (hasLogoutSymbol) {
						SymbolManager.getInstance().setSymbol("TALLERA:LOGOUT", symbol,
								login.isPermanent(), false);
					}
					AppCredentials currentCredentials = null;
					String username = symbols.getSymbol("__TALLERA_CREDENTIAL_ID");
					// The loop does not stop at a match, so if several entries share the ID the
					// last one wins. In CODE mode the ID is compared with the code, otherwise with
					// the login name.
					for (AppCredentials credentials : login.getCredentials()) {
						if (login.getType() == LoginType.CODE) {
							if (username != null && username.equals(credentials.getCode())) {
								currentCredentials = credentials;
							}
						} else {
							if (username != null && username.equals(credentials.getLogin())) {
								currentCredentials = credentials;
							}
						}
					}

					if (currentCredentials != null) {
						// Rebuilt the same way as at login: config-wide symbols first, then the
						// credential's, with each key appended. For example, keys a then b give
						// "CLEAR;a,b,". A key in both lists appears twice.
						String newLogoutSymbol = LogoutType.CLEAR.name() + ";";
						for (String key : login.getSetSymbols().keySet()) {
							newLogoutSymbol += key + ",";
							symbols.setSymbol(key, login.getSetSymbols().get(key), login.isPermanent(),
									false);
						}
						for (String key : currentCredentials.getSetSymbols().keySet()) {
							newLogoutSymbol += key + ",";
							symbols.setSymbol(key, currentCredentials.getSetSymbols().get(key),
									login.isPermanent(), false);
						}
						symbols.setSymbol("__TALLERA_LOGOUT_SYMBOL", newLogoutSymbol, login.isPermanent(),
								false);
					} else {
						symbols.removeSymbol("__TALLERA_CREDENTIAL_ID", false);
						loginNecessary = true;
					}
				}
			} else {
				if (hasLogoutSymbol) {
					SymbolManager.getInstance().setSymbol("TALLERA:LOGOUT", symbol, login.isPermanent(),
							false);
				}
				loginNecessary = true;
			}
		}
		return loginNecessary;
	}
}
