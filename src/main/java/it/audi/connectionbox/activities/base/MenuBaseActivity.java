/*
 * Base screen with a title bar, which provides a back button that closes the screen, a right-hand
 * button, a settable title and a warning dialog for an empty search. Subclasses that have no bar
 * must set noMenuBar before calling setContentView, because that call looks up and wires the bar
 * buttons.
 */
package it.audi.connectionbox.activities.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

import it.audi.connectionbox.AudiConnectionBoxApplication;
import it.audi.connectionbox.R;
import it.audi.connectionbox.view.AudiButton;
import it.audi.connectionbox.view.AudiTextView;

public class MenuBaseActivity extends AudiBaseActivity {
	
	private AudiButton barBackButton;
	/**
	 * Must be set before setContentView; when it is true the bar buttons are never looked up and
	 * stay null.
	 */
	protected boolean noMenuBar;
	private ImageView navBarButton; 

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		if (!noMenuBar) {
			barBackButton = (AudiButton) findViewById(R.id.back_title_button);
			navBarButton = (ImageView) findViewById(R.id.right_title_button);
			barBackButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AudiConnectionBoxApplication.log.d(MenuBaseActivity.this, "onClick barBackButton");
					finish();
				}
			});
		}
	}

	/**
	 * Imposta il titolo della schermata
	 */
	protected void setScreenTitle(int titleId) {
		setScreenTitle(getResources().getString(titleId));
	}

	/**
	 * Imposta il titolo della schermata
	 */
	protected void setScreenTitle(String title) {
		// Exceptions are swallowed, so a layout without the title view just leaves the title
		// unchanged.
		try {
			AudiTextView screenTitleName = (AudiTextView) findViewById(R.id.screen_title_name);
			screenTitleName.setText(title);
		} catch (Exception e) {
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		// Id 21 warns about an empty search; other ids go to the superclass.
		if (id == 21) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.dialog_warning_title));
			builder.setMessage(getResources().getString(R.string.dialog_empty_search));
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {  // button OK

				@Override
				public void onClick(DialogInterface dialog, int which) {
					AudiConnectionBoxApplication.log.d(MenuBaseActivity.this, "onClick  abort");

					dialog.dismiss();
				}
			});

			result = builder.create();

		} else {
			result = super.onCreateDialog(id);
		}

		return result;
	}
	
	/**
	 * Only usable after setContentView has run with noMenuBar false, since only then is
	 * barBackButton assigned.
	 */
	protected void setBarBackButtonVisibility(int visible) {
		barBackButton.setVisibility(visible);
	}
	
	protected void setNavBarButtonVisibility(int visible) {
		navBarButton.setVisibility(visible);
	}
}
