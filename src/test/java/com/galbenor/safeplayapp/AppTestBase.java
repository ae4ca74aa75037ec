package com.galbenor.safeplayapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.galbenor.safeplayapp.app.AppManager;
import com.galbenor.safeplayapp.util.ApplicationUtils;
import com.valnotro.commerce.PurchaseManager;
import com.valnotro.config.YogiChild;
import com.valnotro.config.YogiConfig;
import com.valnotro.event.ScoreManager;
import com.valnotro.event.ValnoTro;
import com.valnotro.security.SecurityConfig;
import com.valnotro.user.PlayerSelectionActivity;
import com.valnotro.user.YogiUserRegActivity;
import com.valnotro.util.AppUtils;
import com.valnotro.util.DeviceUtils;
import com.valnotro.util.ImageCacheManager;
import com.valnotro.util.WebUtils;
import com.valnotro.util.YogiJsHooks;
import com.valnotro.video.VideoConfigManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stub.WebService;

/**
 * A device with an SD card, online, with the stub web service running: SDKConfig points at it.
 * AsyncTasks run at once, their results on the next idle of the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static final String TOKEN = "tok1";
	protected static final String HOME = "android.intent.category.HOME";
	// the process-wide state of the app and the SDK, new for each test as in a new process
	private static final Class<?>[] STATEFUL = { ChildLock.class, ActivityUtils.class, AppManager.class,
			ApplicationUtils.class, AppUtils.class, DeviceUtils.class, WebUtils.class, YogiJsHooks.class,
			YogiUserRegActivity.class, PlayerSelectionActivity.class, ValnoTro.class, YogiConfig.class,
			VideoConfigManager.class, ImageCacheManager.class, PurchaseManager.class, ScoreManager.class };

	protected Application mApp;
	protected WebService mWebService;

	@Before
	public void setUpDevice() throws Exception {
		for (Class<?> stateful : STATEFUL) {
			for (Field field : stateful.getDeclaredFields()) {
				int mod = field.getModifiers();
				if (Modifier.isStatic(mod) && !Modifier.isFinal(mod)) {
					field.setAccessible(true);
					field.set(null, field.getType() == boolean.class ? (Object) false : null);
				}
			}
		}
		mApp = RuntimeEnvironment.getApplication();
		mWebService = WebService.start(new File(getClass().getResource("/stubdata/data.properties").toURI()));
		System.setProperty("valnotro.serverUrl", mWebService.url());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// the device plays every sound
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
	}

	@After
	public void stopWebService() {
		mWebService.stop();
	}

	protected void registerDevice() throws Exception {
		SecurityConfig.getInstance(mApp).setAccessInfo(TOKEN, "sec1");
	}

	/** The child who plays, chosen as the player selection does. */
	protected void selectChild(int childId) {
		ValnoTro.getInstance(mApp).setChild(new YogiChild(childId, "", 0), mApp);
	}

	/** The welcome guide done and SafePlay the only home app, so the default one. */
	protected void setUpLock() {
		ChildLock.completedWelcomeGuide(mApp);
		setLockEnabled(true);
	}

	protected void setLockEnabled(boolean enabled) {
		mApp.getPackageManager().setComponentEnabledSetting(new ComponentName(mApp, ChildLock.class),
				enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}

	/** What home resolves to besides SafePlay: another launcher, or the chooser when none is the default. */
	protected void addHomeApp(String packageName, String className) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = className;
		shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(HOME), info);
	}

	/** Installs a launcher app. */
	protected ComponentName installApp(String packageName, String label) {
		ComponentName component = new ComponentName(packageName, packageName + ".Main");
		ActivityInfo activity = shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(component);
		activity.nonLocalizedLabel = label;
		activity.applicationInfo.nonLocalizedLabel = label;
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(component, launcher);
		return component;
	}

	/** The active network: a ConnectivityManager type, or -1 for none. */
	protected void setNetwork(int type) {
		shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
						NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The first view of the given class on the activity's screen. */
	protected static <V extends View> V find(Activity activity, Class<V> viewClass) {
		ArrayDeque<View> views = new ArrayDeque<View>();
		views.add(activity.getWindow().getDecorView());
		while (!views.isEmpty()) {
			View view = views.poll();
			if (viewClass.isInstance(view)) {
				return viewClass.cast(view);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					views.add(((ViewGroup) view).getChildAt(i));
				}
			}
		}
		return null;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for work of the SDK's own threads. */
	protected static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	/** Hands a result to an activity embedded in a tab, as the framework does. */
	protected static void deliverResult(Activity tab, int requestCode, int resultCode, Intent data) {
		ReflectionHelpers.callInstanceMethod(tab, "onActivityResult",
				ClassParameter.from(int.class, requestCode),
				ClassParameter.from(int.class, resultCode),
				ClassParameter.from(Intent.class, data));
	}

	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	protected <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	protected <T extends Activity> T launch(Class<T> activityClass) {
		return launch(activityClass, new Intent(mApp, activityClass));
	}
}
