/*
 * Base activity that logs each lifecycle step, activity launch and result, and supplies two shared
 * dialogs plus a deferred loading dialog. onCreateDialog builds dialog 1, which offers to open the
 * system location settings, and dialog 5, a no-network notice whose OK button calls the
 * onConnectionErrorCloseDialog hook. showLoadingDialog sets a pending flag and posts a message;
 * the handler shows a SimpleProgressDialog only if the flag is still set when the message runs, so
 * a hideLoadingDialog call in between cancels the show. The flag and the dialog reference are
 * changed only while holding loadingDialogMonitor.
 */
package it.audi.connectionbox.activities.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import it.audi.connectionbox.AudiConnectionBoxApplication;
import it.audi.connectionbox.R;
import it.audi.connectionbox.view.SimpleProgressDialog;

public abstract class AudiBaseActivity extends Activity {
	
	/** Value indicating whether the 'Loading' dialog is in the process of opening */
	private boolean openingLoadingDialog = false;

	/**
	 * Null until the first show and after each hide; a new instance replaces it on each show.
	 */
	private SimpleProgressDialog loadingDialog;
	private final Object loadingDialogMonitor = new Object();
	/**
	 * Built with the activity, so it runs on the thread that constructs the activity, normally the
	 * main thread, where the dialog is created and shown.
	 */
	private final Handler loadingDialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            AudiConnectionBoxApplication.log.d(AudiBaseActivity.this, "loadingDialog handleMessage msg: " + msg);
            switch(msg.what) {

                case 1: // Show the dialog 'Loading..'.
                    synchronized (loadingDialogMonitor) {
                        // Both conditions are needed: a dialog already on screen is not
                        // duplicated, and a pending show that hideLoadingDialog has cancelled
                        // (flag false) is skipped.
                        if((loadingDialog == null || !loadingDialog.isShowing()) && openingLoadingDialog) {
                            try {
                                loadingDialog = new SimpleProgressDialog(AudiBaseActivity.this);
                                loadingDialog.show();
                            }
                            catch(Exception e) {
                                // A failed creation or show is only printed; the flag is still
                                // cleared below.
                                e.printStackTrace();
                            }
                        }
                        // Cleared in every case. For example, two quick calls queue two messages:
                        // the first shows the dialog and clears the flag, and the second finds the
                        // dialog showing and the flag false, so it does nothing.
                        openingLoadingDialog = false;
                    }
                    break;

                default:
                    break;
            }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AudiConnectionBoxApplication.log.d(this, "onCreate");
	}

	@Override
	protected void onStart() {
		super.onStart();
		AudiConnectionBoxApplication.log.d(this, "onStart");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		AudiConnectionBoxApplication.log.d(this, "onRestart");
	}

	@Override
	protected void onResume() {
		// Teardown and resume callbacks log before calling super, and setup callbacks log after;
		// each override only adds a log line.
		AudiConnectionBoxApplication.log.d(this, "onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		AudiConnectionBoxApplication.log.d(this, "onPause");
		super.onPause();
	}

	@Override
	protected void onStop() {
		AudiConnectionBoxApplication.log.d(this, "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		AudiConnectionBoxApplication.log.d(this, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		AudiConnectionBoxApplication.log.d(this, "onBackPressed");
		super.onBackPressed();
	}
	
	@Override
	public void startActivity(Intent intent) {
		// Logged after the launch, so a launch that throws is never logged.
		super.startActivity(intent);
		AudiConnectionBoxApplication.log.d(this, "startActivity intent: " + intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		AudiConnectionBoxApplication.log.d(this, "startActivityForResult intent: " + intent + " requestCode: "
			+ requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AudiConnectionBoxApplication.log.d(this, "onActivityResult requestCode: " + requestCode + " resultCode: "
			+ resultCode + " data: " + data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		AudiConnectionBoxApplication.log.d(this, "onPrepareDialog id: " + id + " dialog: " + dialog);
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		AudiConnectionBoxApplication.log.d(this, "onCreateDialog id: " + id + " bundle: " + args);
		Dialog dialog = null;

		// Only ids 1 and 5 are built here; any other id goes to the superclass.
		if (id == 1) {
            // GPS user settings problem.
            Resources res = getResources();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(AudiConnectionBoxApplication.getInstance().getApplicationName());
            builder.setMessage(res.getString(R.string.dialog_open_gps_settings_message));
            // Not cancelable, so the user must choose Yes or No to close it.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Yes opens the system location settings with request code 106; the result
                    // comes back through onActivityResult, which in this class only logs it.
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // opens the location settings page
                    startActivityForResult(intent, 106);
                }
            });
            builder.setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            return builder.create();
        }
        else if (id == 5) {
            Resources res = getResources();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(
                    AudiConnectionBoxApplication.getInstance().getApplicationName());
            builder.setMessage(
                    res.getString(R.string.dialog_no_network_coverage));
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok_button,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog is dismissed first, then the hook runs; subclasses
                            // override onConnectionErrorCloseDialog to react, and the default only
                            // logs.
                            dialog.dismiss();

                            // Calls the callback method to receive the notification.
                            onConnectionErrorCloseDialog();
                        }
                    });
            return builder.create();
        }
		else {
			// For other ids the platform default applies, which returns null unless the
			// one-argument onCreateDialog supplies a dialog.
			dialog = super.onCreateDialog(id, args);
		}

		return dialog;
	}
	
	/**
     * Method automatically called when the user has confirmed the dialog box
     * (positive return) that informs the problem of connection to the internet.
     * Subclasses can override this method to manage the closing of this dialog.
     */
    protected void onConnectionErrorCloseDialog() {
        AudiConnectionBoxApplication.log.d(this, "OnConnectionErrorCloseDialog");
    }

    /**
     * Shows an animated progress dialog, whose message describes a common
     * loading operation for clients.
     */
    public void showLoadingDialog() {
        String message = getResources().getString(R.string.loading_dialog_default_message);
        showLoadingDialog(message);
    }
    /**
     * Shows an animated progress dialog, whose message is the one specified.
     * 
     * @param message
     *            <code>String</code> used as the message of the dialog.
     */
    protected void showLoadingDialog(String message) {
        synchronized (loadingDialogMonitor) {
            AudiConnectionBoxApplication.log.d(this, "showLoadingDialog message: " + message);
            // The flag is set under the monitor before posting, so the handler sees it true when
            // the message runs unless hideLoadingDialog clears it first.
            openingLoadingDialog = true;
    
            Message msg = new Message();
            msg.what = 1;
            msg.obj = message;
            // The dialog is not shown synchronously; it appears only once the handler's thread
            // processes this message, so a caller on that thread sees it after returning.
            loadingDialogHandler.sendMessage(msg);
            return;
        }

    }

     /**
     * Closes the <code>Dialog</code> which contains an animated progress, opened
     * through the <code>showLoadingDialog</code> methods, where present.
     */
     protected void hideLoadingDialog() {
    
        // Exceptions from dismissing are logged and swallowed, so hiding never throws to the
        // caller.
        try {
            synchronized (loadingDialogMonitor) {
                // isShowing keeps a dialog that was never shown, or is already closed, from being
                // dismissed again.
                if(loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                // Clearing the flag also cancels any show still queued in loadingDialogHandler.
                openingLoadingDialog = false;
                loadingDialog = null;
            }
        }
        catch (Exception ex) {
            AudiConnectionBoxApplication.log.e(this, "hideLoadingDialog " + ex.getMessage());
        }
    }

}
