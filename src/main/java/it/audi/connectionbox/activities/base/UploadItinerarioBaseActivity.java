/*
 * Runs a multi-step upload of a recorded itinerary through Android managed dialogs and a message
 * handler. Dialog 6 or 16 asks for confirmation, and dialog 10 shows progress; its onPrepareDialog
 * loads the current user's stored coordinates, POIs and data from Settings and sends the first
 * request. The network service reports each step to uploadItinerarioHandler by message code, which
 * chains coordinates, then each POI, then data. As each part is sent it is removed from Settings,
 * so a failure that leads to dialog 13 and a retry resumes with what remains. Code 208 clears the
 * stored itinerary and shows dialog 22, and finishOnAction decides whether closing a dialog also
 * ends the activity.
 */
package it.audi.connectionbox.activities.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.lorvozo.android.util.L;
import com.lorvozo.android.util.NetworkConnectionInfo;

import it.audi.connectionbox.AudiConnectionBoxApplication;
import it.audi.connectionbox.DataModel;
import it.audi.connectionbox.R;
import it.audi.connectionbox.Settings;
import it.audi.connectionbox.data.Coord;
import it.audi.connectionbox.data.Data;
import it.audi.connectionbox.data.DataPublishInfo;
import it.audi.connectionbox.data.POI;
import it.audi.connectionbox.manager.ItineraryManager;
import it.audi.connectionbox.net.AudiConnectionBoxNetworkService;
import it.audi.connectionbox.view.AudiTextView;

import java.util.List;

public class UploadItinerarioBaseActivity extends MenuBaseActivity {

	/**
	 * numPoi is the itinerary's total POI count and poiCounter is the 1-based number of the POI
	 * being sent; both are used only in the progress text.
	 */
	private int numPoi = 0;
	private int poiCounter = 1;

	private Dialog progressDialog = null;
	private ProgressBar progressBar = null;
	private AudiTextView progressMessage = null;

	/**
	 * Read from the stored DataPublishInfo and passed unchanged to every sendData call.
	 */
	private String publishOnline;
	
	/**
	 * Working copies loaded in onPrepareDialog(10); the handler sends POIs from the front of pois
	 * and removes each one after it is acknowledged.
	 */
	private List<POI> pois = null;
	private List<Coord> coords = null; 
	private Data data = null;

	/**
	 * When true, every closing action (cancel, not now, no, abort, ok after success) sets
	 * RESULT_OK and finishes the activity.
	 */
	private boolean finishOnAction =false;
	
	protected void setFinishOnAction(boolean state)
	{
		finishOnAction = state;
	}

	/**
	 * Called after success and after failure, so the next dialog 10 reloads its state from
	 * Settings rather than reusing stale lists.
	 */
	private void clean()
	{
		if (pois!=null)
			pois.clear();
		if(coords!=null)
			coords.clear();
		pois = null;
		coords = null;
		data = null;
	}
	
	/**
	 * Empty hook: called when the progress dialog is prepared, with hideOverlay called when it is
	 * dismissed.
	 */
	protected void showOverlay()
	{
		
	}
	
	protected void hideOverlay()
	{
		
	}
	
	/**
	 * Managed dialogs call this on every showDialog, not only on creation, so each retry of dialog
	 * 10 reloads the remaining work and restarts the upload.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		AudiConnectionBoxApplication.log.d(this, "onPrepareDialog id: " + id + " dialog: " + dialog);

		String userName = Settings.getInstance().getUsername();

		// 10: upload progress dialog
		if (id == 10) {
			showOverlay();
			pois = Settings.getInstance().getItinerarioPOIs(userName);
			coords = Settings.getInstance().getItinerarioCoords(userName);
			DataPublishInfo dpi = Settings.getInstance().getItinerarioData(userName);
			data = (dpi != null) ? dpi.getData() : null;
			publishOnline = (dpi != null) ? dpi.getPublishOnline() : null;

			boolean hasCoord = (coords != null);
			boolean hasPois = (pois != null);
			boolean hasData = (data != null);

			numPoi = (hasPois) ? pois.size() : 0; // total number of POIs that will be uploaded

			poiCounter = 1; // actual POI processed. If there aren't POI 
					// uploads then poiCounter=1

			if (!hasCoord && hasPois && hasData) { // if there aren't coordinates
					// and the POIs upload was interrupted...
				numPoi = data.getPoi(); // the total number of POIs is specified
					// in the data...
				poiCounter = numPoi - pois.size() + 1; // POI counter is
					// calculated on counter of the remaining POIs
			}

			// One step for the coordinate batch, one per stored POI and one for data; for example
			// coordinates, 3 POIs and data give max 5, and the handler adds one per message.
			int max = ((hasCoord) ? 1 : 0) + ((hasPois) ? pois.size() : 0)
					+ ((hasData) ? 1 : 0);

			AudiConnectionBoxApplication.log.d(this, "dialogUploading " + "hasCoord: "
					+ hasCoord + " hasPois: " + hasPois
					+ " hasData: " + hasData + " max: " + max);

			progressBar.setProgress(0);
			progressBar.setMax(max);

			// Registered before any request so that every reply, including login, is delivered to
			// uploadItinerarioHandler.
			AudiConnectionBoxNetworkService.getInstance().setActivityNotificationHandler(uploadItinerarioHandler);

			// If nothing is stored, no request is sent and the dialog stays at progress 0 until
			// the user cancels.
			if (hasCoord || hasPois || hasData) { // upload permitted

				// Not logged in: only login is requested here; message 200 in the handler then
				// starts the first upload step.
				if (!DataModel.getInstance().isLoggedIn()) {
					String password = Settings.getInstance().getPassword();
					AudiConnectionBoxNetworkService.getInstance().requestLogin(userName, password);
					progressMessage.setText("Caricamento coordinate...");
				} else {
					ItineraryManager.getInstance().itineraryUploadingStarted();
					// Only the first pending step is sent here, in the order coordinates, POIs,
					// data; later steps are chained by the handler.
					if(hasCoord)	
					{
						L.I("  >>>> DURATION  A "+data.getDuration() );
						AudiConnectionBoxNetworkService.getInstance().sendXY(coords, pois, data.getDuration());
						progressMessage.setText("Caricamento coordinate...");
					}
					else if(hasPois)
					{
						AudiConnectionBoxNetworkService.getInstance().sendPOI(pois.get(0));
						progressMessage.setText("Caricamento POI " + poiCounter + " di " + numPoi + " in corso");
					}
					else if(hasData)
					{
						AudiConnectionBoxNetworkService.getInstance().sendData(publishOnline, data);
						progressMessage.setText("Upload data in corso");
					}
				}
			}
		} else {
			super.onPrepareDialog(id, dialog);
		}
	}

	/**
	 * Android calls this once per id and caches the result; the progress widgets are kept in
	 * fields for onPrepareDialog and the handler.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AudiConnectionBoxApplication.log.d(this, "onCreateDialog id: " + id);
		Dialog dialog;
		// 10: upload progress dialog
		if ( id == 10) {
			progressDialog = new Dialog(this, R.style.transparent_background_dialog);
			progressDialog.setContentView(R.layout.upload_progress_dialog);
			progressDialog.setCancelable(false);

			// Removes dimming so the screen behind the transparent progress dialog stays fully
			// visible.
			progressDialog.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_DIM_BEHIND);

			progressBar = (ProgressBar) progressDialog.findViewById(R.id.progress_bar);

			progressMessage = (AudiTextView) progressDialog.findViewById(R.id.progress_dialog_text);

			progressMessage.setPadding(10, 10, 10, 10);

			// Cancel unregisters the handler and drops queued messages so late replies cannot
			// advance a dismissed upload; the stored itinerary is left in Settings.
			progressDialog.findViewById(R.id.cancel_button).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							progressDialog.dismiss();
							AudiConnectionBoxNetworkService.getInstance().setActivityNotificationHandler(null);
							uploadItinerarioHandler.removeCallbacksAndMessages(null);

							ItineraryManager.getInstance().itineraryUploadingFailed();
							if(finishOnAction)
							{
								setResult(RESULT_OK);
								finish();
							}
						}

					});
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					hideOverlay();
					
				}
			});

			dialog = progressDialog;

		} else 
		// 6: upload confirmation
		if (id == 6) {
			
			// Mobile data is checked first, so it wins when both links are up; with neither, the
			// empty string is formatted into the confirmation text.
			String where = "";
			
			boolean isMobileDataConnected = NetworkConnectionInfo.isMobileDataConnected();
			boolean isWifiConnected = NetworkConnectionInfo.isWIFIConnected();
			
			if(isMobileDataConnected)
				where  = "3G";
			else
			if(isWifiConnected)
				where  ="Wi-Fi";
			
			Resources res = getResources();
		
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(AudiConnectionBoxApplication.getInstance().getApplicationName());
			
			builder.setMessage(String.format(res.getString(R.string.dialog_itinerary_upload_confirm), where));
					
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.ok_button,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							AudiConnectionBoxApplication.log.d(UploadItinerarioBaseActivity.this,"DIALOG_ITINERARY_UPLOAD okButton ");
							showDialog(10);
						}
					});
			// "Not now" only marks the upload failed; the stored itinerary is kept for a later
			// upload.
			builder.setNegativeButton(R.string.not_now_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					
					ItineraryManager.getInstance().itineraryUploadingFailed();
					if(finishOnAction)
					{
						setResult(RESULT_OK);
						finish();
					}
				}

			});
			dialog = builder.create();
		}
		else
		// 16: upload confirmation with abort option
		if (id == 16) {
			String where = "";
			
			boolean isMobileDataConnected = NetworkConnectionInfo.isMobileDataConnected();
			boolean isWifiConnected = NetworkConnectionInfo.isWIFIConnected();
			
			if(isMobileDataConnected)
				where  = "3G";
			else
			if(isWifiConnected)
				where  ="Wi-Fi";
			
			Resources res = getResources();
		
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(AudiConnectionBoxApplication.getInstance().getApplicationName());
			
			builder.setMessage(String.format(res.getString(R.string.dialog_itinerary_upload_confirm), where));
					
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.ok_button,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							AudiConnectionBoxApplication.log.d(UploadItinerarioBaseActivity.this,"DIALOG_ITINERARY_UPLOAD");
							showDialog(10);
						}
					});
			builder.setNegativeButton(R.string.abort_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					handleAbortUploadItinerary(dialog);
				}
			});
			dialog = builder.create();

		} else 
		// 13: upload failed, no network coverage
		if (id == 13) {

			Resources res = getResources();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(AudiConnectionBoxApplication.getInstance().getApplicationName());
			builder.setMessage(res.getString(R.string.dialog_itinerary_upload_no_network_coverage));
			builder.setCancelable(false);
			// Retry reopens dialog 10, whose onPrepareDialog reloads only what Settings still
			// holds, so the upload resumes where it stopped.
			builder.setPositiveButton(R.string.retry_button, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {					
					dialog.dismiss();				
					showDialog(10);
				}
			});
			builder.setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					ItineraryManager.getInstance().itineraryUploadingFailed();
					if(finishOnAction)
					{
						setResult(RESULT_OK);
						finish();
					}
				}

			});
			dialog = builder.create();
		} else 
		// 22: itinerary successfully uploaded
		if (id == 22) {
			Resources res = getResources();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(AudiConnectionBoxApplication.getInstance().getApplicationName());
			builder.setMessage(res.getString(R.string.dialog_itinerary_uploaded));
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {					
					dialog.dismiss();				
					if(finishOnAction)
					{
						setResult(RESULT_OK);
						finish();
					}
				}
			});
			dialog = builder.create();
		}
		else
			dialog = super.onCreateDialog(id);
		return dialog;
	}

	/**
	 * Receives step results from the network service: 200 login done, 204 coordinates sent, 206
	 * one POI sent, 208 all done, and 201, 205, 207, 209 or 210 failed.
	 */
	Handler uploadItinerarioHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			AudiConnectionBoxApplication.log.d(UploadItinerarioBaseActivity.this,"handleMessage msg: " + msg + " obj: "+ msg.obj);

			// Advanced for every message, including login and failure codes, so the bar can reach
			// max before the upload has finished.
			progressBar.setProgress(progressBar.getProgress() + 1);

			String userName = Settings.getInstance().getUsername();

			if (msg.what == 208) {
				// itinerary completely uploaded

				progressDialog.dismiss();

				// reset upload activity
				AudiConnectionBoxNetworkService.getInstance().setActivityNotificationHandler(null);
				// The itinerary is cleared only after the final confirmation, so every earlier
				// failure leaves it available for a retry.
				Settings.getInstance().clearItinerario(userName);
				
				clean();

				// now we can start record another itinerary
				ItineraryManager.getInstance().itineraryUploadingCompleted();
				if(itineraryUploadListener!=null)
					itineraryUploadListener.itineraryUploaded();
				showDialog(22);

			} else if (msg.what == 204) {
				// coordinates sent, next step...

				Settings.getInstance().setItinerarioCoords(userName, null);

				// After coordinates the next step is the first POI; with no POIs the data is sent
				// directly.
				if (pois != null && pois.size() > 0) {
					// sending POIs ...
					AudiConnectionBoxNetworkService.getInstance().sendPOI(pois.get(0));
					progressMessage.setText("Caricamento PoI " + poiCounter
							+ " di " + numPoi + "...");
				} else {
					AudiConnectionBoxNetworkService.getInstance().sendData(publishOnline, data);
					progressMessage.setText("Caricamento dati...");
				}

			} else if (msg.what == 206) {
				// sent a poi: removing it from pois list and tries to send the
				// next poi; when there aren't more POIs the data is sent

				if (pois!=null && pois.size() > 1) {
					// The acknowledged POI is removed and the shortened list saved; for example,
					// with 3 POIs the first 206 leaves 2 stored and poiCounter becomes 2.
					pois.remove(0);
					Settings.getInstance().setItinerarioPOIs(userName, pois);
					POI nextPOI = pois.get(0);
					AudiConnectionBoxNetworkService.getInstance().sendPOI(nextPOI);
					poiCounter++;

					progressMessage.setText("Carimamento PoI " + poiCounter
							+ " di " + numPoi + "...");

				} else {
					// next step... sending data
					Settings.getInstance().setItinerarioPOIs(userName, null);
					// Reached when the acknowledged POI was the last one (size 1 or less): the
					// stored POIs are cleared and the data upload starts.
					AudiConnectionBoxNetworkService.getInstance().sendData(publishOnline, data);
					progressMessage.setText("Caricamento coordinate...");
				}
			} else if (msg.what == 200) {
				// just logged in... first is XY
				ItineraryManager.getInstance().itineraryUploadingStarted();
				// After login the same order as in onPrepareDialog applies, but empty lists are
				// skipped as well as null ones.
				if (coords != null && coords.size() > 0) {
					L.I("  >>>> DURATION  B "+data.getDuration() );
					AudiConnectionBoxNetworkService.getInstance().sendXY(coords, pois, data.getDuration());
					progressMessage.setText("Caricamento coordinate...");
				} else if (pois != null && pois.size() > 0) {
					AudiConnectionBoxNetworkService.getInstance().sendPOI(pois.get(0));
					progressMessage.setText("Caricamento PoI " + poiCounter
							+ " di " + numPoi + "...");
				} else {
					AudiConnectionBoxNetworkService.getInstance().sendData(publishOnline, data);
					progressMessage.setText("Caricamento dati...");
				}

			} else if (msg.what == 205
					|| msg.what == 207
					|| msg.what == 209
					|| msg.what == 210
					|| msg.what == 201) {
				// upload or login failed

				ItineraryManager.getInstance().itineraryUploadingFailed();
				// The working copies are dropped, but Settings still holds the unsent parts, which
				// dialog 13's retry picks up.
				progressDialog.dismiss();
				clean();
				showDialog(13);

			}
		}
	};
	
	/**
	 * Notified with itineraryUploaded after code 208 and with iteneraryAborted from
	 * handleAbortUploadItinerary.
	 */
	public static interface ItineraryUploadListener
	{
		public void itineraryUploaded();
		public void iteneraryAborted();
	}
	private ItineraryUploadListener itineraryUploadListener;
	
	public void setItineraryUploadListener(ItineraryUploadListener listener)
	{
		this.itineraryUploadListener = listener;
	}
	
	/**
	 * Abort stops recording in ItineraryManager and deletes the stored itinerary, so unlike cancel
	 * or "not now" nothing is left to upload later.
	 */
	protected void handleAbortUploadItinerary(DialogInterface dialog){
		ItineraryManager.getInstance().abortRecord();
		String userName = Settings.getInstance().getUsername();
		Settings.getInstance().clearItinerario(userName);
	
		dialog.dismiss();
		if(itineraryUploadListener!=null)
			itineraryUploadListener.iteneraryAborted();
		
		if(finishOnAction)
		{
			setResult(RESULT_OK);
			finish();
		}
	}
	
	
}
