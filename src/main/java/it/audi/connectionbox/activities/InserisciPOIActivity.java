/*
 * Lets the user describe a new POI: a title of up to 30 characters, a description of up to 50 and
 * optional media chosen through the base class's media handling. Saving with a non-empty title
 * returns a POI to the caller under the "poi" extra with RESULT_OK and closes the screen. The POI
 * has id 0 and coordinates 0.0, 0.0. An empty title shows a warning instead. Below access level 3
 * the media button is disabled.
 */
package it.audi.connectionbox.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import it.audi.connectionbox.AudiConnectionBoxApplication;
import it.audi.connectionbox.DataModel;
import it.audi.connectionbox.R;
import it.audi.connectionbox.activities.base.MediaBaseActivity;
import it.audi.connectionbox.data.POI;
import it.audi.connectionbox.view.AudiButton;

/**
 * This activity manages the insertion of a POI 
 *
 */
public class InserisciPOIActivity extends MediaBaseActivity {

	private EditText title;
	private EditText descr;
	/**
	 * Opens dialog 7, which this class leaves to the base class. It is relabelled by mediaSelected
	 * and disabled below access level 3.
	 */
	private View mediaBtn;
	private View salvaBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.inserisci_poi_activity);

		setScreenTitle(R.string.title_inserisci_poi);

		title =  (EditText)findViewById(R.id.inserisci_poi_title_edittext);
		descr = (EditText)findViewById(R.id.inserisci_poi_descr_edittext);
		mediaBtn = findViewById(R.id.inserisci_poi_media_btn);

		createInputFilter(title, 30);
		createInputFilter(descr, 50);

		mediaBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AudiConnectionBoxApplication.log.d(InserisciPOIActivity.this, "onClick poiBtn");
				showDialog(7);
			}
		});

		salvaBtn = findViewById(R.id.inserisci_poi_salva_btn);
		salvaBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AudiConnectionBoxApplication.log.d(InserisciPOIActivity.this, "onClick salvaBtn");

				String titleString = title.getText().toString();

				// display message if no title was set for the POI
				if (TextUtils.isEmpty(titleString)) {
					// An empty title shows dialog 4 and the screen stays open, so nothing is
					// returned.
					showDialog(4);
				} 
				else
				{
					Intent data = new Intent();

					// With no media chosen the URI is stored as an empty string rather than null.
					// The media type is passed as the base class currently holds it.
					data.putExtra("poi", new POI(0, 
							titleString, descr.getText().toString(), 
							currentMediaUri == null ? "" : currentMediaUri.toString(),currentMediaType,
							0.0, 0.0));
					setResult(RESULT_OK, data);
					finish();
				}
			}
		});

		// disable media button if access level is lower than 3
		if (DataModel.getInstance().getAccessLevel() < 3)
		{
			// Any level below 3, for example 2, disables the button; 3 and above leave it enabled.
			mediaBtn.setEnabled(false);
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {

		AudiConnectionBoxApplication.log.d(this, "onCreateDialog id: " + id);

		// id not_title_poi
		if (id == 4) 
		{
			Resources res = getResources();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(AudiConnectionBoxApplication.getInstance().getApplicationName()); 			
			// This second setTitle replaces the application name set just above, so the warning
			// title is the one shown.
			builder.setTitle(res.getString(R.string.dialog_warning_title)); 
			builder.setMessage(res.getString(R.string.dialog_no_title_poi)); 

			builder.setCancelable(false);
			builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			return builder.create();
		}

		// Other ids, including 7, go to the base class.
		return super.onCreateDialog(id);
	}

	/**
	 * Runs once media has been chosen and relabels the button; the cast requires the media button
	 * in the layout to be an AudiButton.
	 */
	@Override
	public void mediaSelected() {
		((AudiButton)mediaBtn).setText(getResources().getString(R.string.cambia_foto_video));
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
}
