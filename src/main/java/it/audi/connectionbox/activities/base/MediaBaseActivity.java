/*
 * Lets a screen attach one photo or video, taken with the camera or picked from the gallery, and
 * passes it on only if it meets size or duration limits. Dialog 7 offers the four sources and
 * starts an external activity with request code 100 to 103. onActivityResult checks the returned
 * media, stores it in currentMediaUri as a file URI and calls the subclass's mediaSelected. A
 * rejected photo or video shows dialog 8 or 9, whose OK button reopens dialog 7, so the user loops
 * until valid media is chosen or the chooser is aborted.
 */
package it.audi.connectionbox.activities.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import it.audi.connectionbox.AudiConnectionBoxApplication;
import it.audi.connectionbox.R;
import it.audi.connectionbox.Utils;

import java.io.File;

public abstract class MediaBaseActivity extends UploadItinerarioBaseActivity {

	/**
	 * The chosen media as a file URI; it is saved with the instance state, so a camera capture can
	 * still find its output file if the activity is recreated while the camera runs.
	 */
	protected Uri currentMediaUri;
	/**
	 * -1 means nothing chosen, 0 photo, 1 video; it is set by the chooser buttons but not saved
	 * with the instance state.
	 */
	protected int currentMediaType = -1;

	@Override
	public void onBackPressed() {
		// The calling activity gets RESULT_CANCELED when the user leaves with back.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("currentMediaUri", currentMediaUri);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		currentMediaUri = savedInstanceState.getParcelable("currentMediaUri");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result other than RESULT_OK, for any request code, reopens the media chooser.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 100:
				Uri imageUri = null;
				if (data != null) {
					imageUri = data.getData();
				}

				AudiConnectionBoxApplication.log.d(this, "imageUri: " + imageUri);

				// The camera writes to the file passed as EXTRA_OUTPUT, so the check uses
				// currentMediaUri and the returned URI is only logged.
				if (checkPhotoMediaConstraint(currentMediaUri.getPath(), 0)) {
					mediaSelected();
				} else {
					showDialog(8);
				}

				break;
			case 101:
				Uri videoUri = null;
				if (data != null) {
					videoUri = data.getData();
				}
				
				// The duration is read from the content URI before it is turned into a file path;
				// the path is resolved only when the check passes.
				if (checkVideoMediaConstraint(videoUri, 1)) {
					final String realUri = Utils.getRealPathFromURI(videoUri, this);
					currentMediaUri = Uri.fromFile(new File(realUri));
					
					AudiConnectionBoxApplication.log.d(this, "videoUri: " + videoUri + " realUri " + realUri);
					
					mediaSelected();
				} else {
					showDialog(9);
				}
				
				break;
			case 102:
				Uri imageUri2 = null;
				if (data != null) {
					imageUri2 = data.getData();
				}
				
				// Gallery photos are resolved to a file path first, because the size check works
				// on a File rather than a content URI.
				final String realUri2 = Utils.getRealPathFromURI(imageUri2, this);
				currentMediaUri = Uri.fromFile(new File(realUri2));
				
				AudiConnectionBoxApplication.log.d(this, "imageUri: " + imageUri2 + " realUri " + realUri2);
								
				if (checkPhotoMediaConstraint(currentMediaUri.getPath(), 0)) {
					mediaSelected();
				} else {
					showDialog(8);
				}
				
				break;
			case 103:
				Uri videoUri2 = null;
				if (data != null) {
					videoUri2 = data.getData();
				}
				
				if (checkVideoMediaConstraint(videoUri2, 1)) {
					final String realUri3 = Utils.getRealPathFromURI(videoUri2, this);
					currentMediaUri = Uri.fromFile(new File(realUri3));
					
					AudiConnectionBoxApplication.log.d(this, "videoUri: " + videoUri2 + " realUri " + realUri3);
					
					mediaSelected();
				} else {
					showDialog(9);
				}
				
				break;

			default:
				break;
			}
		} else {
			showDialog(7);
		}
	}

	/**
	 * Controlla che il contenuto esista e se è una foto controlla la
	 * dimensione
	 * 
	 * @param type
	 *            0-photo, 1-video
	 */
	private boolean checkPhotoMediaConstraint(String uri, int type) {
		AudiConnectionBoxApplication.log.d(this, "checkMediaConstraint: uri: " + uri + " type: " + type);

		boolean ret = false;
		if (!TextUtils.isEmpty(uri)) {
			final File file = new File(uri);

			AudiConnectionBoxApplication.log.d(this, "checkMediaConstraint: file exist: " + file.exists());

			if (type == 0) {
				if (file.exists()) {
					long size = file.length();
					
					AudiConnectionBoxApplication.log.d(this, "checkMediaConstraint: photo uri: " + uri + " size: " + size);
					
					if (size <= 2048 * 1024) {
						ret = true;
					} else {
						ret = false;
					}
				}
			}
		}

		return ret;
	}
	
	/**
	 * Controlla che il contenuto sia un video e che la sua durata
	 * sia entro il limite
	 * 
	 * @param type
	 *            0-photo, 1-video
	 */
	private boolean checkVideoMediaConstraint(Uri uri, int type) {
		AudiConnectionBoxApplication.log.d(this, "checkMediaConstraint: uri: " + uri + " type: " + type);
		
		boolean ret = false;
		
		if (uri != null && type == 1) {
			int duration = Utils.getVideoDuration(uri, this);
			
			AudiConnectionBoxApplication.log.d(this, "checkMediaConstraint: video uri: " + uri + " duration: " + duration);

			if (duration != -1) {
				if (duration <= 31000) {
					ret = true;
				} else {
					ret = false;
				}
			} else {
				ret = false;
			}
		}
		
		return ret;
	}

	/**
	 * Called only after the chosen media has passed its check, with currentMediaUri already
	 * pointing to the file.
	 */
	public abstract void mediaSelected();

	@Override
	protected Dialog onCreateDialog(int id) {
		AudiConnectionBoxApplication.log.d(this, "onCreateDialog id: " + id);

		Dialog result;

		if (id == 7) {													// ==== AGGIUNGI FOTO/VIDEO ====

			// Opening the chooser clears the previous selection, so a cancelled or rejected choice
			// leaves nothing behind.
			currentMediaUri = null;
			currentMediaType = -1;

			// get the dialog layout
			final View mediaOriginTable = getLayoutInflater().inflate(R.layout.seleziona_media_dialog, null);

			// prepare the dialog
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.add_foto_video));
			builder.setView(mediaOriginTable);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.abort_button, new DialogInterface.OnClickListener() {  // button ABORT

				@Override
				public void onClick(DialogInterface dialog, int which) {
					AudiConnectionBoxApplication.log.d(MediaBaseActivity.this, "onClick  abort");

					dialog.dismiss();
				}
			});

			result = builder.create();

			final Dialog dialog = result;
			final View.OnClickListener mediaButtonListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The chooser is dismissed before the external activity starts; its result
					// comes back through onActivityResult under the request code given here.
					dialog.dismiss();

					if (v.getId() == R.id.seleziona_media_camera_photo_btn) {

						AudiConnectionBoxApplication.log.d(MediaBaseActivity.this, "onClick photo camera_button");

						currentMediaType = 0;

						// The camera is asked to write into this file, so its URI must be in
						// currentMediaUri before the capture starts; case 100 reads it back.
						currentMediaUri = Utils.getOutputMediaFile(currentMediaType);

						Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
						intent.putExtra(MediaStore.EXTRA_OUTPUT, currentMediaUri);

						startActivityForResult(intent, 100);

					} else if (v.getId() == R.id.seleziona_media_camera_video_btn) {

						AudiConnectionBoxApplication.log.d(MediaBaseActivity.this, "onClick video camera_button");

						currentMediaType = 1;

						Intent intent = new Intent("android.media.action.VIDEO_CAPTURE");
						// The camera limit is 30 seconds, while the duration check allows up to
						// 31000.
						intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);
						intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);

						startActivityForResult(intent, 101);

					} else if (v.getId() == R.id.seleziona_media_gallery_photo_btn) {

						AudiConnectionBoxApplication.log.d(MediaBaseActivity.this, "onClick photo gallery_button");

						currentMediaType = 0;
						
						Intent mediaPicker = new Intent(Intent.ACTION_GET_CONTENT);
				        mediaPicker.setType("image/*");
				                
				        startActivityForResult(mediaPicker, 102);

					} else if (v.getId() == R.id.seleziona_media_gallery_video_btn) {

						AudiConnectionBoxApplication.log.d(MediaBaseActivity.this, "onClick video gallery_button");

						currentMediaType = 1;
						
						Intent mediaPicker = new Intent(Intent.ACTION_GET_CONTENT);
				        mediaPicker.setType("video/*");
				                
				        startActivityForResult(mediaPicker, 103);

					}
				}
			};

			mediaOriginTable.findViewById(R.id.seleziona_media_camera_photo_btn).setOnClickListener(mediaButtonListener);
			mediaOriginTable.findViewById(R.id.seleziona_media_gallery_photo_btn).setOnClickListener(mediaButtonListener);
			mediaOriginTable.findViewById(R.id.seleziona_media_camera_video_btn).setOnClickListener(mediaButtonListener);
			mediaOriginTable.findViewById(R.id.seleziona_media_gallery_video_btn).setOnClickListener(mediaButtonListener);

		} else if (id == 8) {								// ==== WRONG PHOTO ====
			
			Resources res = getResources();
			
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(AudiConnectionBoxApplication.getInstance().getApplicationName());
			builder.setMessage(res.getString(R.string.dialog_wrong_photo_content));
			// The dialog cannot be cancelled, so it is closed only through OK, which takes the
			// user back to the chooser.
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {  // button OK

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					showDialog(7);
				}
			});

			result = builder.create();
			
		} else if (id == 9) {								// ==== WRONG VIDEO ====
			
			Resources res = getResources();
			
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(AudiConnectionBoxApplication.getInstance().getApplicationName());
			builder.setMessage(res.getString(R.string.dialog_wrong_video_content));
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {  // button OK

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					showDialog(7);
				}
			});

			result = builder.create();
			
		} else {
			result = super.onCreateDialog(id);
		}

		return result;
	}
}
