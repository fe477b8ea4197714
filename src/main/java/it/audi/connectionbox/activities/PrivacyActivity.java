/*
 * Shows the privacy terms screen with its bar back button hidden. Accepting records acceptance for
 * the current username in Settings and replaces this screen with CheckOrientationActivity.
 */
package it.audi.connectionbox.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import it.audi.connectionbox.AudiConnectionBoxApplication;
import it.audi.connectionbox.R;
import it.audi.connectionbox.Settings;
import it.audi.connectionbox.activities.base.MenuBaseActivity;

public class PrivacyActivity extends MenuBaseActivity {

	private Button accettaBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_activity);

		setScreenTitle(R.string.title_privacy);
		setBarBackButtonVisibility(View.GONE);

		accettaBtn = (Button) findViewById(R.id.accetta_btn);
		accettaBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String username = Settings.getInstance().getUsername();
				AudiConnectionBoxApplication.log.d(PrivacyActivity.this, "onClick accettaBtn accetta");
				Settings.getInstance().setTANDCAccepted(username);

				Intent intent = new Intent(PrivacyActivity.this, CheckOrientationActivity.class);

				startActivity(intent);
				// Finishing keeps the terms screen out of the back stack once accepted.
				finish();

			}
		});
	}

	/**
	 * The back key only logs, so accepting is the way forward from this screen.
	 */
	@Override
	public void onBackPressed() {

		AudiConnectionBoxApplication.log.d(this, "onBackPressed disabled");

	}

}
