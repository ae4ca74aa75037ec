/*
 * Robolectric tests of the SDK parts that SafePlay embeds: the JavaScript hooks that the
 * registration page's WebView exposes as "ValnoTro", the comprehension check page, the message
 * recorder, the device ID, the registration notification and the font lookup of YogiTextView. Each
 * test first registers the device and picks a child through the base class. It then drives
 * activities that the base class launches, and checks either the views or what the stub web
 * service recorded in its events and uploads lists.
 */
package com.galbenor.safeplayapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.galbenor.safeplayapp.view.YogiTextView;
import com.valnotro.config.YogiConfig;
import com.valnotro.media.MessageRecorder;
import com.valnotro.media.YogiMediaRecorder;
import com.valnotro.user.YogiUserRegActivity;
import com.valnotro.util.DeviceUtils;
import com.valnotro.util.Notifier;
import com.valnotro.util.YogiJsHooks;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class SdkTest extends AppTestBase {

	@Test
	public void theComprehensionCheckLoadsTheAppsQuestionsAndReportsItsEvents() throws Exception {
		// Registration and the child choice must come before the page is launched; the expected
		// check URL below carries currentProfileId=1, the child picked here.
		registerDevice();
		selectChild(1);
		YogiUserRegActivity page = launch(YogiUserRegActivity.class);
		// The hook is called straight on the interface object, as the page's JavaScript would call
		// it. The activity it starts is only recorded, so nextStarted reads it back.
		hooksOf(page).LaunchAssesmentActivity("2");
		Intent check = nextStarted(page);
		assertEquals(CheckComprehension.class.getName(), check.getComponent().getClassName());

		CheckComprehension comprehension = launch(CheckComprehension.class, check);
		WebView web = find(comprehension, WebView.class);
		assertEquals(mWebService.url() + "/child/questions/questions.php?app_name=SafePlay&app_id=com.galbenor.safeplayapp"
				+ "&currentProfileId=1", shadowOf(web).getLastLoadedUrl());
		Object questions = shadowOf(web).getJavascriptInterface("YogiComprehension");
		// The interface object's type is not named in this test, so its method is reached by
		// reflection with four int arguments. Per the asserts, 3 becomes "type", 2 becomes "level"
		// and 100 becomes "rate"; the 5 is not checked.
		ReflectionHelpers.callInstanceMethod(questions, "registerEvent", ReflectionHelpers.ClassParameter.from(int.class, 3),
				ReflectionHelpers.ClassParameter.from(int.class, 5), ReflectionHelpers.ClassParameter.from(int.class, 2),
				ReflectionHelpers.ClassParameter.from(int.class, 100));
		// The stub records the event when its request arrives, so the test polls until the list is
		// not empty.
		await(() -> !mWebService.events().isEmpty());
		Map<String, String> event = mWebService.events().get(0);
		assertEquals("3", event.get("type"));
		assertEquals("2", event.get("level"));
		assertEquals("100", event.get("rate"));
		assertEquals("1", event.get("childId"));
		assertEquals("com.galbenor.safeplayapp", event.get("app_id"));

		String next = mWebService.url() + "/child/questions/next.php";
		// A URL on the stub service's host is loaded while an outside one is refused, so the last
		// loaded URL stays `next`.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.com/");
		assertEquals("a link to another site is not followed", next, shadowOf(web).getLastLoadedUrl());
		// With a videoId extra the same activity shows the YouTube page, and that WebView gets
		// neither JavaScript interface.
		web = find(launch(CheckComprehension.class, new Intent(check).putExtra("videoId", "a1")), WebView.class);
		assertNull("the YouTube page gets no hooks", shadowOf(web).getJavascriptInterface("ValnoTro"));
		assertNull(shadowOf(web).getJavascriptInterface("YogiComprehension"));
	}

	@Test
	public void theMessageRecorderUploadsWhatWasRecordedForTheChildAndNothingWhenNothingWas() throws Exception {
		registerDevice();
		selectChild(2);
		YogiUserRegActivity page = launch(YogiUserRegActivity.class);
		MessageRecorder recorder = openRecorder(page);
		button(recorder, "Record").performClick();
		button(recorder, "Stop").performClick();
		// what the microphone gave: Robolectric's MediaRecorder writes no file
		Files.write(new File(mApp.getCacheDir(), YogiMediaRecorder.RECORDING_FILENAME).toPath(), new byte[] { 9, 8, 7 });
		// Send uploads the file written above, with the selected child's id; the stub splits the
		// multipart body into named parts.
		button(recorder, "Send").performClick();
		assertTrue(recorder.isFinishing());
		await(() -> !mWebService.uploads().isEmpty());
		Map<String, byte[]> upload = mWebService.uploads().get(0);
		assertEquals("2", new String(upload.get("childid")));
		// 3 is the length of the three bytes written above.
		assertEquals(3, upload.get("recording").length);

		// Second round with child 3 and no new recording: Send still finishes the activity, but
		// the upload count stays at 1.
		selectChild(3);
		recorder = openRecorder(page);
		button(recorder, "Send").performClick();
		assertTrue(recorder.isFinishing());
		assertEquals("the earlier recording is not sent again", 1, mWebService.uploads().size());
	}

	@Test
	public void theJsHooksAnswerTheSelectedChildPlaySoundsUnlessPausedAndKeepTheRegistrationChoice() throws Exception {
		registerDevice();
		// The config is fetched from the stub before the page launches, and the asserts then
		// expect child 1's name and coins from it (Ann, 7).
		YogiConfig.getInstance(mApp).refreshConfig();
		selectChild(1);
		YogiUserRegActivity page = launch(YogiUserRegActivity.class);
		YogiJsHooks hooks = hooksOf(page);
		JSONObject child = new JSONObject(hooks.getSelectedChild());
		assertEquals(1, child.getInt("id"));
		assertEquals("Ann", child.getString("name"));
		assertEquals(7, child.getInt("coins"));

		hooks.initSoundPool(2);
		int sound = hooks.loadSound(new File(mApp.getCacheDir(), "sound.mp3").getPath(), 1);
		assertTrue(sound > 0);
		hooks.autoPause();
		// While the hooks are auto-paused playSound returns -1; after autoResume it returns a
		// stream id.
		assertEquals(-1, hooks.playSound(sound, 1, 1, 1, 0, 1));
		hooks.autoResume();
		assertNotEquals(-1, hooks.playSound(sound, 1, 1, 1, 0, 1));

		assertFalse(hooks.isUserRegistrationOnPlayDisabled());
		hooks.disableUserRegistrationOnPlay(true);
		assertTrue(hooks.isUserRegistrationOnPlayDisabled());
	}

	@Test
	public void aBadAndroidIdGivesAStoredGeneratedDeviceId() {
		shadowOf(mApp).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, DeviceUtils.BAD_DEVICE_ID);
		// The cached id is cleared by reflection so that getDeviceId works it out again from the
		// bad ANDROID_ID.
		ReflectionHelpers.setStaticField(DeviceUtils.class, "mCachedDeviceId", "");
		String generated = DeviceUtils.getDeviceId(mApp);
		assertTrue(generated, generated.startsWith("AND-"));
		// Clearing the cache again and getting the same "AND-" value shows that the generated id
		// is kept beyond that field.
		ReflectionHelpers.setStaticField(DeviceUtils.class, "mCachedDeviceId", "");
		assertEquals(generated, DeviceUtils.getDeviceId(mApp));
	}

	@Test
	public void theRegistrationNotificationOpensTheRegistrationScreen() {
		Notifier.sendDeviceRegistrationNotification(mApp);
		NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// 5 is the id under which the notifier posts this notification.
		Notification notification = shadowOf(manager).getNotification(5);
		assertEquals("device registration needed", shadowOf(notification).getContentTitle().toString());
		assertEquals(YogiUserRegActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void aYogiTextViewLooksUpTheFontItsAttributeNames() {
		// The font named by the attribute is not among the assets, so loading it throws a
		// RuntimeException. Its message must hold "fonts/Missing.otf", which shows the attribute
		// value was looked up under fonts/.
		try {
			new YogiTextView(mApp, Robolectric.buildAttributeSet().addAttribute(R.attr.font, "Missing.otf").build());
			throw new AssertionError("the named font was not looked up");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("fonts/Missing.otf"));
		}
	}

	private static YogiJsHooks hooksOf(YogiUserRegActivity page) {
		// "ValnoTro" is the name under which the registration page's WebView carries its
		// YogiJsHooks.
		return (YogiJsHooks) shadowOf(find(page, WebView.class)).getJavascriptInterface("ValnoTro");
	}

	private MessageRecorder openRecorder(YogiUserRegActivity page) {
		hooksOf(page).initateRecordIntent();
		Intent intent = nextStarted(page);
		assertEquals(MessageRecorder.class.getName(), intent.getComponent().getClassName());
		return launch(MessageRecorder.class, intent);
	}

	private static Button button(android.app.Activity activity, String text) {
		// Only the direct children of the content view's first child are searched, so a button
		// nested deeper is not found. No match throws an AssertionError naming the text.
		ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			if (child instanceof Button && text.contentEquals(((Button) child).getText())) {
				return (Button) child;
			}
		}
		throw new AssertionError(text);
	}
}
