/*
 * Gives every MMCServiceListener callback a default body whose only action is to pass a
 * NOTOVERRIDDEN message to the shared logger. A subclass can therefore override just the callbacks
 * it cares about, and a call that reaches a method it did not override still leaves a trace.
 * Failed defaults put the Throwable's message in the text and Performed defaults put
 * response.isSuccessful(). None of them changes state, rethrows or forwards the event.
 */
package com.lorvozo.mmc.net;

import com.lorvozo.android.util.Logger;
import com.lorvozo.mmc.net.endpoint.ChangePinResponse;
import com.lorvozo.mmc.net.endpoint.DoPurchaseResponse;
import com.lorvozo.mmc.net.endpoint.DownloadFileResponse;
import com.lorvozo.mmc.net.endpoint.GetImageResponse;
import com.lorvozo.mmc.net.endpoint.GetItemPageResponse;
import com.lorvozo.mmc.net.endpoint.GetItemURLResponse;
import com.lorvozo.mmc.net.endpoint.GetPurchaseOptionsResponse;
import com.lorvozo.mmc.net.endpoint.GetStatusResponse;
import com.lorvozo.mmc.net.endpoint.SearchResponse;
import com.lorvozo.mmc.net.endpoint.UpdateItemsResponse;
import com.lorvozo.mmc.net.endpoint.VerifyPinResponse;

public class MMCServiceListenerAdapter implements MMCServiceListener {

	/**
	 * Protected so subclasses can log through the same "MMC" logger. It is fetched once per
	 * adapter instance, when the field is initialised.
	 */
	protected Logger logger = Logger.getLogger("MMC");

	@Override
	public void changePinFailed(ChangePinResponse response, Throwable th) {
		// Every Failed default calls th.getMessage() directly, so th must be non-null or a
		// NullPointerException is thrown inside the handler. A Throwable with no message logs the
		// text "null".
		logger.v(this, "NOTOVERRIDDEN - changePinFailed, reason:" + th.getMessage());
	}

	@Override
	public void changePinPerformed(ChangePinResponse response) {
		// Performed defaults call response.isSuccessful(), so response must be non-null. Here the
		// boolean flag is printed after the "reason:" label.
		logger.v(this, "NOTOVERRIDDEN - changePinPerformed, reason:" + response.isSuccessful() );
	}

	@Override
	public void countItemsFailed(SearchResponse response, Throwable th) {
		// Because this shares SearchResponse with search, getRootItem and searchCampaign, the
		// method name in the logged text is the only thing that tells these four apart.
		logger.v(this, "NOTOVERRIDDEN - countItemsFailed, reason:" + th.getMessage() );
	}

	@Override
	public void countItemsPerformed(SearchResponse response) {
		logger.v(this, "NOTOVERRIDDEN - countItemsPerformed, successful:" + response.isSuccessful() );
	}

	@Override
	public void doPurchaseFailed(DoPurchaseResponse response, Throwable th) {
		// A purchase failure is only logged here and nothing is retried or reported onward, so a
		// subclass has to override this method to react to it.
		logger.v(this, "NOTOVERRIDDEN - doPurchaseFailed, reason:" + th.getMessage() );
	}

	@Override
	public void doPurchasePerformed(DoPurchaseResponse response) {
		logger.v(this, "NOTOVERRIDDEN - doPurchasePerformed, successful:" + response.isSuccessful() );
	}

	@Override
	public void downloadAndSaveItemFailed(DownloadFileResponse response, Throwable th) {
		logger.v(this, "NOTOVERRIDDEN - downloadAndSaveItemFailed, reason:" + th.getMessage() );
	}

	@Override
	public void downloadAndSaveItemPerformed(DownloadFileResponse response) {
		logger.v(this, "NOTOVERRIDDEN - downloadAndSaveItemPerformed, successful:" + response.isSuccessful() );
	}

	@Override
	public void getImageFailed(GetImageResponse response, Throwable th) {
		logger.v(this, "NOTOVERRIDDEN - getImageFailed, reason:" + th.getMessage() );
	}

	@Override
	public void getImagePerformed(GetImageResponse response) {
		logger.v(this, "NOTOVERRIDDEN - getImagePerformed, successful:" + response.isSuccessful() );
	}

	@Override
	public void getItemPageFailed(GetItemPageResponse response, Throwable th) {
		logger.v(this, "NOTOVERRIDDEN - getItemPageFailed, reason:" + th.getMessage() );
	}

	@Override
	public void getItemPagePerformed(GetItemPageResponse response) {
		logger.v(this, "NOTOVERRIDDEN - getItemPagePerformed, successful:" + response.isSuccessful() );
	}

	@Override
	public void getItemURLFailed(GetItemURLResponse response, Throwable th) {
		logger.v(this, "NOTOVERRIDDEN - getItemURLFailed, reason:" + th.getMessage() );
	}

	@Override
	public void getItemURLPerformed(GetItemURLResponse response) {
		logger.v(this, "NOTOVERRIDDEN - getItemURLPerformed, successful:" + response.isSuccessful() );
	}

	@Override
	public void getPurchaseOptionsFailed(GetPurchaseOptionsResponse response, Throwable th) {
		logger.v(this, "NOTOVERRIDDEN - getPurchaseOptionsFailed, reason:" + th.getMessage() );
	}

	@Override
	public void getPurchaseOptionsPerformed(GetPurchaseOptionsResponse response) {
		logger.v(this, "NOTOVERRIDDEN - getPurchaseOptionsPerformed, successful:" + response.isSuccessful() );
	}

	@Override
	public void getRootItemFailed(SearchResponse response, Throwable th) {
		logger.v(this, "NOTOVERRIDDEN - getRootItemFailed, reason:" + th.getMessage() );
	}

	@Override
	public void getRootItemPerformed(SearchResponse response) {
		logger.v(this, "NOTOVERRIDDEN - getRootItemPerformed, successful:" + response.isSuccessful() );
	}

	@Override
	public void getStatusFailed(GetStatusResponse response, Throwable th) {
		logger.v(this, "NOTOVERRIDDEN - getStatusFailed, reason:" + th.getMessage() );
	}

	@Override
	public void getStatusPerformed(GetStatusResponse response) {
		// If a subclass overrides only this method, getStatusFailed still just logs. Both halves
		// of a pair need overriding for errors to be handled as well as results.
		logger.v(this, "NOTOVERRIDDEN - getStatusPerformed, successful:" + response.isSuccessful() );
	}

	@Override
	public void searchCampaignFailed(SearchResponse response, Throwable th) {
		logger.v(this, "NOTOVERRIDDEN - searchCampaignFailed, reason:" + th.getMessage() );
	}

	@Override
	public void searchCampaignPerformed(SearchResponse response) {
		logger.v(this, "NOTOVERRIDDEN - searchCampaignPerformed, successful:" + response.isSuccessful() );
	}

	@Override
	public void searchFailed(SearchResponse response, Throwable th) {
		logger.v(this, "NOTOVERRIDDEN - searchFailed, reason:" + th.getMessage() );
	}

	@Override
	public void searchPerformed(SearchResponse response) {
		// Logs only the success flag, not the search results, so a subclass that needs the results
		// must override this.
		logger.v(this, "NOTOVERRIDDEN - searchPerformed, successful:" + response.isSuccessful() );
	}

	@Override
	public void updateItemsFailed(UpdateItemsResponse response, Throwable th) {
		logger.v(this, "NOTOVERRIDDEN - updateItemsFailed, reason:" + th.getMessage() );
	}

	@Override
	public void updateItemsPerformed(UpdateItemsResponse response) {
		logger.v(this, "NOTOVERRIDDEN - updateItemsPerformed, successful:" + response.isSuccessful() );
	}

	@Override
	public void verifyPinFailed(VerifyPinResponse response, Throwable th) {
		logger.v(this, "NOTOVERRIDDEN - verifyPinFailed, reason:" + th.getMessage() );
	}

	@Override
	public void verifyPinPerformed(VerifyPinResponse response) {
		logger.v(this, "NOTOVERRIDDEN - verifyPinPerformed, successful:" + response.isSuccessful() );
	}
}
