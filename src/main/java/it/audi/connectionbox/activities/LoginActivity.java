/*
 * Logs the user in. onCreate wires the form, registers loginHandler with the network service
 * singleton and, unless opened after a logout, auto-submits the stored credentials when the
 * stay-logged-in setting is on. doLogin checks the fields, shows the loading dialog and sends the
 * request; the reply comes back as a message code to loginHandler. On success the handler saves
 * the credentials, turns on stay-logged-in and moves on to the orientation check or the privacy
 * screen. Error codes map to dialogs. finish unregisters the handler, so replies stop once this
 * screen closes.
 */
package it.audi.connectionbox.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.audi.connectionbox.AudiConnectionBoxApplication;
import it.audi.connectionbox.R;
import it.audi.connectionbox.Settings;
import it.audi.connectionbox.activities.base.MenuBaseActivity;
import it.audi.connectionbox.net.AudiConnectionBoxNetworkService;
import it.audi.connectionbox.view.AudiTextView;

/**
 * Activity that allows the user to login in the Audi Application
 * 
 */
public class LoginActivity extends MenuBaseActivity {

	// Login button
	private Button accediBtn;
	// Sign up text box
	private TextView nonSeiRegistratoTextBox;
	private EditText usernameEditText;
	private EditText passowrdEditText;
	private Dialog progressDialog = null;
	private ProgressBar progressBar = null;
	private AudiTextView progressMessage = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The inherited flag is set before the layout is inflated.
		noMenuBar = true;

		setContentView(R.layout.login_activity);

		usernameEditText = (EditText) findViewById(R.id.login_username_edittext);
		passowrdEditText = (EditText) findViewById(R.id.login_password_edittext);

		// The control is looked up as a Button. It opens the registration address in an external
		// viewer and then closes the login screen.
		nonSeiRegistratoTextBox = (Button) findViewById(R.id.login_registra_btn);
		nonSeiRegistratoTextBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AudiConnectionBoxApplication.log.d(LoginActivity.this, "onClick nonSeiRegistratoTextBox");
				// link per la registrazione di una nuova utenza
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(getString(R.string.url_register_user)));
				startActivity(i);
				LoginActivity.this.finish();
			}
		});

		accediBtn = (Button) findViewById(R.id.login_accedi_btn);
		accediBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AudiConnectionBoxApplication.log.d(LoginActivity.this, "onClick accediBtn");
				doLogin();
			}
		});

		// sign up to network notifications
		AudiConnectionBoxNetworkService.getInstance().setActivityNotificationHandler(loginHandler);

		// The extra defaults to false, so auto-login runs unless the caller passes true. When
		// stay-logged-in is set, the saved username and password are put into the fields and
		// submitted at once.
		boolean fromLogout = getIntent().getBooleanExtra("fromLogout", false);

		// auto login
		if (!fromLogout && Settings.getInstance().getRestaCollegato()) {
			usernameEditText.setText(Settings.getInstance().getUsername());
			passowrdEditText.setText(Settings.getInstance().getPassword());
			doLogin();
		}
	}

	/**
	 * Method for login
	 */
	private void doLogin() {
		// If either field has zero length, dialog 17 is shown and no request is sent. Otherwise
		// the loading dialog stays up until loginHandler receives the reply.
		AudiConnectionBoxApplication.log.d(this, "doLogin");
		// Get username and password
		String username = usernameEditText.getText().toString();
		String password = passowrdEditText.getText().toString();

		// Check if both username and password are not empty
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			showDialog(17);
		} else {
			showLoadingDialog();
			// send the request to the server
			AudiConnectionBoxNetworkService.getInstance().requestLogin(username, password);
		}
	}


	/**
	 * Callback for LOGIN
	 */
	Handler loginHandler = new Handler() {
		// The no-argument Handler is bound to the looper of the thread that created the activity.
		// The loading dialog is hidden first for every code, including codes not handled below.
		@Override
		public void handleMessage(Message msg) {
			AudiConnectionBoxApplication.log.d(LoginActivity.this, "handleMessage msg: " + msg);

			hideLoadingDialog();

			// success
			if (msg.what == 200) {

				// The credentials are read back from the fields at reply time, and stay-logged-in
				// is then turned on, so later starts log in automatically.
				String username = usernameEditText.getText().toString();
				String password = passowrdEditText.getText().toString();
				Settings.getInstance().setCredentials(username, password);

				Settings.getInstance().setRestaCollegato(true);

				// A user who has accepted the terms for this username goes to the orientation
				// check; any other user goes to the privacy screen.
				startActivity(new Intent(LoginActivity.this, Settings
						.getInstance().isTANDCAccepted(username) ? CheckOrientationActivity.class : PrivacyActivity.class));
				LoginActivity.this.finish();
			}
			// wrong credentials
			else if (msg.what == 215) {
				// 215 shows dialog 2, 201 shows dialog 20 and 210 shows dialog 5, which is built
				// by the base class; any other code only hides the loading dialog.
				showDialog(2);
			}
			// no network connection
			else if (msg.what == 201) {
				showDialog(20);
			}
			// other errors
			else if (msg.what == 210) {
				showDialog(5);
			}

		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {

		AudiConnectionBoxApplication.log.d(this, "onCreateDialog id: " + id);

		// id 2 wrong credentials
		if (id == 2) {
			Resources res = getResources();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(AudiConnectionBoxApplication.getInstance().getApplicationName());
			builder.setMessage(res.getString(R.string.dialog_login_failed_wrong_credentials));
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.ok_button,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			return builder.create();
		}
		// id 20 io exception
		else if (id == 20) {
			Resources res = getResources();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(AudiConnectionBoxApplication.getInstance().getApplicationName());
			builder.setMessage(res.getString(R.string.dialog_login_failed));
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.ok_button,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// After dismissing, the base class's connection-error hook runs.
							onConnectionErrorCloseDialog();
						}
					});
			return builder.create();
		}
		// username or password is empty before the call
		else if (id == 17) {
			Resources res = getResources();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(AudiConnectionBoxApplication.getInstance().getApplicationName());
			builder.setMessage(res.getString(R.string.dialog_empty_credentials_message));
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.ok_button,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			return builder.create();
		}
		// Ids not built here, such as 5, fall to the base class.
		return super.onCreateDialog(id);
	}

	@Override
	public void finish() {
		super.finish();
		// Clearing the handler stops the network service from delivering replies to this screen.
		// Exits that call finish, such as the registration link and a successful login, pass
		// through here.
		AudiConnectionBoxNetworkService.getInstance().setActivityNotificationHandler(null);
	}

}
