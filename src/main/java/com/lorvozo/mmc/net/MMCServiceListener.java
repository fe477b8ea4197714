/*
 * Declares the callback contract that network operations use to report back, with one Performed
 * and Failed pair for each of fourteen operations: search, item count, root item, PIN change and
 * verification, campaign search, item URL and page, purchase options and purchase, image fetch,
 * download-and-save, item update and status. An implementer must supply all twenty-eight methods,
 * and MMCServiceListenerAdapter gives each one a logging default so subclasses can override only
 * the ones they need.
 */
package com.lorvozo.mmc.net;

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

public interface MMCServiceListener {
	/**
	 * Performed receives only the operation's typed response. Failed receives the same response
	 * type together with the Throwable that caused the failure.
	 */
	public void searchPerformed(SearchResponse response);
	public void searchFailed(SearchResponse response, Throwable th);
	/**
	 * countItems, getRootItem and searchCampaign also deliver SearchResponse, so a handler shared
	 * between them can only tell which call produced the response by which callback fires.
	 */
	public void countItemsPerformed(SearchResponse response);
	public void countItemsFailed(SearchResponse response, Throwable th);
	public void getRootItemPerformed(SearchResponse response);
	public void getRootItemFailed(SearchResponse response, Throwable th);
	public void changePinPerformed(ChangePinResponse response);
	public void changePinFailed(ChangePinResponse response, Throwable th);
	public void searchCampaignPerformed(SearchResponse response);
	public void searchCampaignFailed(SearchResponse response, Throwable th);
	public void getItemURLPerformed(GetItemURLResponse response);
	public void getItemURLFailed(GetItemURLResponse response, Throwable th);
	public void getItemPagePerformed(GetItemPageResponse response);
	public void getItemPageFailed(GetItemPageResponse response, Throwable th);
	public void getPurchaseOptionsPerformed(GetPurchaseOptionsResponse response);
	public void getPurchaseOptionsFailed(GetPurchaseOptionsResponse response, Throwable th);
	public void getImagePerformed(GetImageResponse response);
	public void getImageFailed(GetImageResponse response, Throwable th);
	public void doPurchasePerformed(DoPurchaseResponse response);
	public void doPurchaseFailed(DoPurchaseResponse response, Throwable th);
	public void downloadAndSaveItemPerformed(DownloadFileResponse response);
	public void downloadAndSaveItemFailed(DownloadFileResponse response, Throwable th);
	public void updateItemsPerformed(UpdateItemsResponse response);
	public void updateItemsFailed(UpdateItemsResponse response, Throwable th);
	public void getStatusPerformed(GetStatusResponse response);
	public void getStatusFailed(GetStatusResponse response, Throwable th);
	public void verifyPinPerformed(VerifyPinResponse response);
	public void verifyPinFailed(VerifyPinResponse response, Throwable th);
}
