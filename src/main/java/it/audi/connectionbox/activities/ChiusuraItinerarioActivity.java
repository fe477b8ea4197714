/*
 * Closes the itinerary being recorded: the user enters a title (up to 30 characters), a
 * description (up to 50) and a checkbox, then saves. Saving builds a Data from the form, the POI
 * count of the current itinerary and the recording time in seconds. It stores that Data on the
 * itinerary, saves it, stops recording and clears the itinerary, in that order. A dialog then
 * reports the outcome based on connectivity. The caller gets RESULT_OK only through the
 * no-coverage dialog's OK button here, and RESULT_CANCELED on back.
 */
package it.audi.connectionbox.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lorvozo.android.util.NetworkConnectionInfo;

import it.audi.connectionbox.AudiConnectionBoxApplication;
import it.audi.connectionbox.DataModel;
import it.audi.connectionbox.R;
import it.audi.connectionbox.activities.base.MediaBaseActivity;
import it.audi.connectionbox.data.Data;
import it.audi.connectionbox.manager.ItineraryManager;

public class ChiusuraItinerarioActivity extends MediaBaseActivity {

	private EditText title;
	private EditText descr;
	private CheckBox checkbox;
	private View salvaBtn;

	/**
	 * Shows this layout's semitransparent overlay before the base class's own overlay handling
	 * runs; hideOverlay below does the reverse.
	 */
	@Override
	protected void showOverlay() {
		findViewById(R.id.semitransparent_overlay).setVisibility(View.VISIBLE);
		super.showOverlay();
	}
	
	@Override
	protected void hideOverlay() {
		findViewById(R.id.semitransparent_overlay).setVisibility(View.GONE);
		super.hideOverlay();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.chiusura_itinerario_activity);
		
		setScreenTitle(R.string.title_chiusura_itinerario);
		setFinishOnAction(true);

		title = (EditText)findViewById(R.id.chiusura_itinerario_title_edittext);
		descr = (EditText)findViewById(R.id.chiusura_itinerario_descr_edittext);
		checkbox = (CheckBox)findViewById(R.id.chiusura_itinerario_checkbox);
		
		// Characters typed past the limit are dropped by the length filter, so the title never
		// exceeds 30 characters and the description never exceeds 50.
		createInputFilter(title, 30);
		createInputFilter(descr, 50);

		// salva button
		salvaBtn = findViewById(R.id.chiusura_itinerario_salva_btn);
		salvaBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AudiConnectionBoxApplication.log.d(ChiusuraItinerarioActivity.this, "onClick salvaBtn");

				String titleString = title.getText().toString();

				// display message if no title was set for the itinerary
				if (TextUtils.isEmpty(titleString)) 
				{
					// Only a zero-length title stops the save, because TextUtils.isEmpty does not
					// trim, so a title made only of spaces is accepted.
					showDialog(3);
				} 
				else
				{
					// getRecordTime is divided by 1000 with integer division, so 90500 becomes 90
					// and any remainder is dropped.
					final long seconds = ItineraryManager.getInstance().getRecordTime() / 1000;
					final Data data = new Data(title.getText().toString(),descr.getText().toString(), 
							ItineraryManager.getInstance().getItinerary().getPOIListCount(),seconds);
					salvaItinerario(data);
				}


			}
		});
		
		DataModel.getInstance().getAccessLevel();
		
	}

	/**
	 * Replaces any filters the field already had with a single length filter of maxLength
	 * characters.
	 */
	private void createInputFilter(EditText view, int maxLength)
	{
		// Create a filter to limit the length of the input text and apply the filter to a text box
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(maxLength);
		view.setFilters(FilterArray);
	}

	/**
	 * The data must be set before saveItinerary so it is stored with the itinerary, and
	 * clearItinerary comes last because the earlier steps still work on the current itinerary. The
	 * checkbox state is passed to saveItinerary. After these steps, dialog 6 is shown when
	 * connected and dialog 12 otherwise.
	 */
	protected void salvaItinerario(Data data) {
		AudiConnectionBoxApplication.log.d(this, "salvaItinerario data: " + data);

		// set data in the current itinerary
		ItineraryManager.getInstance().getItinerary().setData(data);

		// save Itinerary
		ItineraryManager.getInstance().saveItinerary(checkbox.isChecked());

		// stop the current recording
		ItineraryManager.getInstance().stopRecord();

		// clear current itinerary
		ItineraryManager.getInstance().clearItinerary();
		
		// display message depending if the device has connectivity or not
		showDialog(NetworkConnectionInfo.isConnected() ? 6 : 12);
		

	}
	
	@Override
	public void mediaSelected() {
		
	}

	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The cancel result is set after the base back handling has run.
		setResult(RESULT_CANCELED);
	}

	
	@Override
	protected Dialog onCreateDialog(int id) {

		AudiConnectionBoxApplication.log.d(this, "onCreateDialog id: " + id);

		// id not_title_itinerary
		if (id == 3) 
		{
			// Dialog 3 cannot be cancelled; its OK button only dismisses it, so the user stays on
			// the form to enter a title.
			Resources res = getResources();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(AudiConnectionBoxApplication.getInstance().getApplicationName()); 			
			builder.setMessage(res.getString(R.string.dialog_no_title_itinerary)); 

			builder.setCancelable(false);
			builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			return builder.create();
		}
		else if (id == 12)
		{
			// Dialog 12, shown when there is no connectivity, sets RESULT_OK and closes the screen
			// when OK is pressed.
			Resources res = getResources();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(AudiConnectionBoxApplication.getInstance().getApplicationName()); 			
			builder.setMessage(res.getString(R.string.dialog_itinerary_no_network_coverage)); 

			builder.setCancelable(false);
			builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					//set result and close
					ChiusuraItinerarioActivity.this.setResult(RESULT_OK);
					ChiusuraItinerarioActivity.this.finish();
				}
			});
			return builder.create();
		}

		// Any other id, including 6, is left to the base class.
		return super.onCreateDialog(id);
	}
}
