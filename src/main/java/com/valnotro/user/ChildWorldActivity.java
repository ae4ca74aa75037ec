/*
 * Opens the child rewards page in the parent class's web screen: onCreate puts the page URL, the
 * current child's id and the sign-request flag into the launching intent, then hands over to the
 * parent's onCreate.
 */
package com.valnotro.user;

import android.content.Intent;
import android.os.Bundle;

import com.valnotro.event.ValnoTro;
import com.valnotro.util.SDKConfig;

/**
 * Yogi World: the rewards page of the child who plays.
 */
public class ChildWorldActivity extends YogiUserRegActivity {

	private static final String TAG = "ChildWorldActivity";
	private static final String CHILD_REWARDS_URL_PATH = "/child/rewards/child_rewards.php";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		intent.putExtra(INTENT_KEY_URL, SDKConfig.getParentServerUrl() + CHILD_REWARDS_URL_PATH);
		intent.putExtra("childid", ValnoTro.getInstance(this).getChildId());
		intent.putExtra(INTENT_KEY_SIGN_REQ, true);
		super.onCreate(savedInstanceState);
	}
}
