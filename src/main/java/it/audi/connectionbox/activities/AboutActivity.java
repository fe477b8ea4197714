/*
 * Shows the about screen with the menu base layout and a version label filled from the
 * application's version string, or hidden when that string is void.
 */
package it.audi.connectionbox.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorvozo.android.util.text.TextUtils;

import it.audi.connectionbox.AudiConnectionBoxApplication;
import it.audi.connectionbox.R;
import it.audi.connectionbox.activities.base.MenuBaseActivity;

public class AboutActivity extends MenuBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about_activity);

		setScreenTitle(R.string.title_about);

		serVersion();
	}


	/**
	 * Makes the label visible first, then either shows "Version " followed by the value (for a
	 * value v the label reads "Version v") or hides it; it returns the same string.
	 */
	private String serVersion() 
	{
		TextView versionLabel = (TextView) findViewById(R.id.version_textbox);

		String versionNumber = AudiConnectionBoxApplication.getInstance().getApplicationVersion();

		versionLabel.setVisibility(View.VISIBLE);
		if(!TextUtils.isVoid(versionNumber))
		{
			versionLabel.setText("Version "+versionNumber);

		}
		else {
			versionLabel.setVisibility(View.GONE);
		}

		return versionNumber;
	}
}
