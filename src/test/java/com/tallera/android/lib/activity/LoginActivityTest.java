/*
 * Tests the login step between the splash and main screens. A config with a "login" entry makes
 * SplashActivity start LoginActivity. Signing in correctly finishes it with RESULT_OK and sets
 * symbols, after which the splash, given that result, starts MainActivity. Covers local
 * credentials with logout, a kept login the splash does not accept, and a code checked by a local
 * ContentServer.
 */
package com.tallera.android.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.tallera.android.lib.R;
import com.tallera.android.lib.symbols.SymbolManager;
import com.tallera.demo.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/**
	 * JSON members without braces that name the text key of each login label. installLogin joins
	 * them with the type-specific members inside one object.
	 */
	private static final String TEXTS = "\"text_title\": \"login_title\", \"text_intro\": \"login_intro\", \"text_button\": \"login_button\", "
			+ "\"text_cancel\": \"login_cancel\", \"text_login\": \"login_user\", \"text_password\": \"login_password\", \"text_code\": \"login_code\", "
			+ "\"text_error\": \"login_error\", \"text_connection_error\": \"login_connection_error\"";

	private static void installLogin(String login) throws Exception {

		AppRun.installConfigWith("login", "{" + TEXTS + ", " + login + "}");
	}

	/** The splash asks for the login: the login screen it starts. */
	private static LoginActivity loginScreen(SplashActivity splash) {

		// Asserts that the splash's next started intent targets LoginActivity, then builds the
		// activity from that same intent so its extras carry over.
		Intent next = AppRun.nextStarted(splash);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
	}

	private static void signIn(LoginActivity login, String user, String password) {

		((EditText) login.findViewById(R.id.usernameEditText)).setText(user);
		((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
		// The click shows a progress dialog, taken as the latest alert dialog. The loop settles up
		// to 60 rounds while it shows and stops early once it closes. If it never closes, the
		// method returns anyway and the caller's assertions fail instead.
		login.findViewById(R.id.loginButton).performClick();
		Dialog progress = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < 60 && progress.isShowing(); i++) {
			AppRun.settle();
		}
	}

	private static String lastDialogMessage() {

		// After a failed sign-in the latest alert dialog is the error message, not the progress
		// dialog.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void localLoginSetsItsSymbolsAndLogoutLeadsToTheLoginAgain() throws Exception {

		// One local user whose set_symbols are copied into SymbolManager on a successful sign-in.
		installLogin("\"type\": \"login\", \"credentials\": [{\"login\": \"demo\", \"password\": \"demo123\", \"set_symbols\": {\"member\": \"yes\"}}]");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		LoginActivity login = loginScreen(splash);
		assertTrue(AppRun.texts(login).contains("Sign in to see the pages for members."));

		// A wrong password only shows the error; the login screen stays open for another attempt.
		signIn(login, "demo", "wrong");
		assertEquals("The sign-in details are not correct.", lastDialogMessage());
		assertFalse(login.isFinishing());
		signIn(login, "demo", "demo123");
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		SymbolManager symbols = SymbolManager.getInstance();
		assertEquals("yes", symbols.getSymbol("member"));
		// The credentials id symbol holds the login name that signed in.
		assertEquals("demo", symbols.getSymbol(SymbolManager.SYMBOL_KEY_CREDENTIALS_ID));

		// Robolectric delivers no activity results, so the login's RESULT_OK is handed to the
		// splash by hand; only then does it start MainActivity.
		shadowOf(splash).receiveResult(new Intent(splash, LoginActivity.class), Activity.RESULT_OK, null);
		Intent next = AppRun.nextStarted(splash);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		AppRun.settle();
		// Logging out clears the symbols set at sign-in, starts the splash again and finishes the
		// main screen. The new splash must then ask for the login once more.
		AppRun.openMenu(main, "Log out");
		assertNull(symbols.getSymbol("member"));
		Intent splashAgain = shadowOf(main).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), splashAgain.getComponent().getClassName());
		assertTrue(main.isFinishing());
		loginScreen(Robolectric.buildActivity(SplashActivity.class, splashAgain).setup().get());
	}

	/** A kept login whose user was taken out of the config (its id already dropped) asks again. */
	@Test
	public void keptLoginWithoutItsUserAsksForTheLoginAgain() throws Exception {

		installLogin("\"type\": \"login\", \"permanent\": true, \"credentials\": [{\"login\": \"demo\", \"password\": \"demo123\"}]");
		// Only a logout symbol is stored before the splash starts. loginScreen's assertion is the
		// whole check: the splash goes to LoginActivity rather than MainActivity.
		SymbolManager.getInstance().setSymbol(SymbolManager.SYMBOL_KEY_LOGOUT_SYMBOL, "CLEAR;member,", true, false);
		loginScreen(Robolectric.buildActivity(SplashActivity.class).setup().get());
	}

	@Test
	public void codeLoginAgainstTheServer() throws Exception {

		ContentServer server = AppRun.startServer();
		try {
			// The login url points at the stub server's /login on its current port.
			installLogin("\"type\": \"code\", \"url\": \"http://127.0.0.1:" + server.getPort() + "/login\"");
			LoginActivity login = loginScreen(Robolectric.buildActivity(SplashActivity.class).setup().get());
			// A code login sends no user name. The server rejects 1234 and accepts 4711, and its
			// answer sets "MEMBER" to "guest" while the code becomes the credentials id.
			signIn(login, "", "1234");
			assertEquals("The sign-in details are not correct.", lastDialogMessage());
			signIn(login, "", "4711");
			assertTrue(login.isFinishing());
			assertEquals("guest", SymbolManager.getInstance().getSymbol("MEMBER"));
			assertEquals("4711", SymbolManager.getInstance().getSymbol(SymbolManager.SYMBOL_KEY_CREDENTIALS_ID));
		} finally {
			// Stopped in finally so a failing assertion does not leave the port open for the next
			// test.
			server.stop();
		}
	}
}
