package com.galbenor.safeplayapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.galbenor.safeplayapp.install.WelcomeActivity;

import org.junit.Test;

public class MainEntryActivityTest extends AppTestBase {

	@Test
	public void firstRunShowsTheWelcomeScreenAndBackFromItClosesTheApp() {
		MainEntryActivity main = launch(MainEntryActivity.class);
		Intent welcome = nextStarted(main);
		assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());

		WelcomeActivity welcomeActivity = launch(WelcomeActivity.class, welcome);
		welcomeActivity.onBackPressed();
		shadowOf(main).receiveResult(welcome, shadowOf(welcomeActivity).getResultCode(), null);
		assertTrue(main.isFinishing());
	}
}
