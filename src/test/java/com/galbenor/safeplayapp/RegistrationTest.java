/*
 * Tests registration and player selection. The welcome guide opens YogiPadWebViewActivity on the
 * discover page with device and origin parameters. Its web view client refuses links to other
 * sites, and its JavaScript hooks store access info and close the page, whose result leads on to
 * SelectApprovedApps. Without a network it only shows a toast. Player selection builds one view
 * per player with ids counting up from 2001, guest first. The photo upload test drives the web
 * page's internal hooks by reflection through hook and waits for the upload to reach the web
 * service.
 */
package com.galbenor.safeplayapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.galbenor.safeplayapp.install.WelcomeActivity;
import com.valnotro.event.ValnoTro;
import com.valnotro.security.SecurityConfig;
import com.valnotro.user.PlayerFlipperRelativeLayout;
import com.valnotro.user.PlayerSelectionActivity;
import com.valnotro.user.YogiUserRegActivity;
import com.valnotro.util.YogiJsHooks;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RegistrationTest extends AppTestBase {

	@Test
	public void theWelcomeGuideRegistersTheDeviceThenLeadsToAppSelection() throws Exception {
		WelcomeActivity welcome = launch(WelcomeActivity.class);
		welcome.nextStep(null);
		Intent register = nextStarted(welcome);
		assertEquals(YogiPadWebViewActivity.class.getName(), register.getComponent().getClassName());
		assertEquals(mWebService.url() + "/parent/discover/discover.php", register.getStringExtra("goToUrl"));

		YogiPadWebViewActivity page = launch(YogiPadWebViewActivity.class, register);
		String loaded = shadowOf(find(page, WebView.class)).getLastLoadedUrl();
		// The registration page URL must carry the device name and the tutorial origin.
		assertTrue(loaded, loaded.contains("name_dev=0123456789abcdef") && loaded.contains("origin=safeplaytutorial"));
		WebView web = find(page, WebView.class);
		// shouldOverrideUrlLoading returning true means the WebView does not load the link, while
		// pages on the service's own host return false.
		assertTrue("a link to another site is not followed", shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.com/"));
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, mWebService.url() + "/parent/discover/next.php"));
		YogiJsHooks hooks = (YogiJsHooks) shadowOf(find(page, WebView.class)).getJavascriptInterface("ValnoTro");
		hooks.setAuthInfo("tok1", "sec1");
		// setAuthInfo must leave SecurityConfig holding access info before closeOK finishes the
		// page.
		assertTrue(SecurityConfig.getInstance(mApp).hasAccessInfo());
		hooks.closeOK();
		assertTrue(page.isFinishing());

		shadowOf(welcome).receiveResult(register, shadowOf(page).getResultCode(), null);
		Intent selectApps = nextStarted(welcome);
		assertEquals(SelectApprovedApps.class.getName(), selectApps.getComponent().getClassName());
		assertEquals(SelectApprovedApps.ACTION_SELECT_APP_WELCOME_FLOW, selectApps.getAction());
	}

	@Test
	public void offlineTheWelcomeGuideOnlyAsksForTheNetwork() {
		// setNetwork(-1) leaves no network, so nextStep starts nothing and shows the toast.
		setNetwork(-1);
		WelcomeActivity welcome = launch(WelcomeActivity.class);
		welcome.nextStep(null);
		assertNull(nextStarted(welcome));
		assertEquals("Please connect to the network to proceed with the setup", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void thePlayersAreTheGuestAndTheDevicesChildrenAndATapSelectsOne() throws Exception {
		registerDevice();
		PlayerSelectionActivity players = launch(PlayerSelectionActivity.class);
		String[] names = { "Guest", "Ann", "Ben", "Cal" };
		// Ids 2001 to 2004 are Guest, Ann, Ben and Cal in order, and 2005 is absent, so there are
		// exactly four players.
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], ((PlayerFlipperRelativeLayout) players.findViewById(2001 + i)).mChild.getName());
		}
		assertNull(players.findViewById(2005));

		// View 2003 is Ben, the second child, whose id is 2; the choice is returned in the result
		// and also stored in ValnoTro.
		players.findViewById(2003).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(players).getResultCode());
		assertEquals(2, shadowOf(players).getResultIntent().getIntExtra("child_id", 0));
		assertEquals(2, ValnoTro.getInstance(mApp).getChildId());
	}

	@Test
	public void withoutAccessInfoAndWithoutGuestThePlayerSelectionAsksToRegister() {
		// Without registration and with no guest offered there is no one to pick, so the screen
		// opens the registration page.
		PlayerSelectionActivity players = launch(PlayerSelectionActivity.class,
				new Intent(mApp, PlayerSelectionActivity.class).putExtra("GuestPlayer", false));
		assertEquals(YogiUserRegActivity.class.getName(), nextStarted(players).getComponent().getClassName());
	}

	@Test
	public void aParentPagesPhotosAreUploadedAndThePageToldWhenDone() throws Exception {
		registerDevice();
		YogiUserRegActivity page = launch(YogiUserRegActivity.class);
		// Starting with Uri.EMPTY rather than null lets the assertion tell a callback that
		// received null apart from one that was never called.
		Uri[] given = { Uri.EMPTY };
		hook(shadowOf(find(page, WebView.class)).getWebChromeClient(), "openFileChooser", (ValueCallback<Uri>) uri -> given[0] = uri);
		// The file chooser the page opened is canceled, which must hand null to the callback.
		shadowOf(page).receiveResult(nextStarted(page), Activity.RESULT_CANCELED, null);
		assertNull("a canceled picker gives the page's file input no file", given[0]);
		Object internalHooks = shadowOf(find(page, WebView.class)).getJavascriptInterface("ValnoTroInternal");
		// Asks for a file for child number 1 into the page field pic1; this opens a chooser.
		hook(internalHooks, "uploadFile", 1, "pic1");
		Intent chooser = nextStarted(page);
		File photo = new File(mApp.getCacheDir(), "photo.png");
		// Four bytes are written so the uploaded part can be recognized by its length.
		Files.write(photo.toPath(), new byte[] { 1, 2, 3, 4 });
		shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

		// submitFileUploads reports true and then uploads asynchronously, so the test polls for
		// the upload.
		assertEquals(true, hook(internalHooks, "submitFileUploads"));
		await(() -> !mWebService.uploads().isEmpty());
		Map<String, byte[]> upload = mWebService.uploads().get(0);
		// The part is named after child number 1, and childNums counts the one file.
		assertEquals(4, upload.get("pic_url_chd_1").length);
		assertEquals("1", new String(upload.get("childNums")));
		assertEquals("0123456789abcdef", new String(upload.get("name_dev")));
		String loaded = shadowOf(find(page, WebView.class)).getLastLoadedUrl();
		// The page is told about the upload by loading a javascript: URL that targets the pic1
		// field.
		assertTrue(loaded, loaded.startsWith("javascript:field=document.getElementsByName('pic1')"));
		assertFalse(page.isFinishing());
	}

	/**
	 * Invokes the first declared method with the given name, whatever its access, and returns its
	 * result, which is null for void methods; overloads are not told apart by their arguments.
	 */
	private static Object hook(Object hooks, String name, Object... args) throws Exception {
		for (Method method : hooks.getClass().getDeclaredMethods()) {
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				return method.invoke(hooks, args);
			}
		}
		// No method with that name fails the test and names it.
		throw new AssertionError(name);
	}
}
