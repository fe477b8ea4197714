/*
 * Routes parsed and failed responses to listeners. Each handler prefers the response's private
 * listener, falls back to the global listener, and drops the event when both are null. Every
 * success handler first calls updateClientInfoData, which copies the response's client-info string
 * into MMCHttpTask's static defaultHeaders or defaultParams so that later requests carry it.
 * Failure handlers never touch that state. Overloads exist per response type, and search responses
 * are further split by an action code.
 */
package com.lorvozo.mmc.net.engine;

import com.lorvozo.mmc.net.MMCService;
import com.lorvozo.mmc.net.MMCServiceListener;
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

public class MMCServiceConnector {
	private MMCService service;
	/**
	 * May be null. Responses without a private listener are then reported to no one.
	 */
	private MMCServiceListener globalListener;

	public MMCServiceConnector(MMCService service, MMCServiceListener listener) {
		this.service = service;
		this.globalListener = listener;
	}

	/**
	 * Does nothing when the data is null, so earlier client info stays in force. put replaces a
	 * previous value under the same key, but a value is never removed from the other map. If the
	 * type changes between 0 and non-zero, the key ends up in both the headers and the params. For
	 * example, type 0 with data abc sends the header BWB-ClientInfo: abc on every later request.
	 */
	private void updateClientInfoData(AbstractResponse response) {
		MMCService.log.i(this, "updateClientInfoData");
		if (response.getClientInfoData() != null) {
			MMCService.log.i(this, "clientInfoType: " + response.getClientInfoType());
			MMCService.log.i(this, "clientInfoData: " + response.getClientInfoData());
			// type 0: send as header, otherwise as query parameter
			if (response.getClientInfoType() == 0) {
				MMCHttpTask.defaultHeaders.put(MMCConstants.HEADER_CLIENTINFO,
						response.getClientInfoData());
			} else {
				MMCHttpTask.defaultParams.put(MMCConstants.HEADER_CLIENTINFO,
						response.getClientInfoData());
			}
		}
	}

	/*
	 * NOTIFY RESPONSE METHODS
	 */

	/**
	 * @param response
	 *            The response received.
	 */
	public void notifyGetStatusPerformed(GetStatusResponse response) {
		// Updating before the callback means any request the listener starts from inside the
		// callback already sees the new client info, because run reads the shared maps when it
		// executes.
		updateClientInfoData(response);
		if (response.getPrivateListener() != null) {
			response.getPrivateListener().getStatusPerformed(response);
		} else if (globalListener != null) {
			globalListener.getStatusPerformed(response);
		}
	}

	/**
	 * @param response
	 *            The failed response
	 * @param t
	 *            The exception thrown
	 */
	public void notifyGetStatusFailed(GetStatusResponse response, Throwable t) {
		// On failure only the listener is called; the client info is left as it was.
		if (response.getPrivateListener() != null) {
			response.getPrivateListener().getStatusFailed(response, t);
		} else if (globalListener != null) {
			globalListener.getStatusFailed(response, t);
		}
	}

	/**
	 * @param response
	 *            The response received.
	 */
	public void notifySearchPerformed(SearchResponse response) {
		updateClientInfoData(response);
		// One listener is resolved up front so the action switch below is written once.
		MMCServiceListener localListener = response.getPrivateListener();
		if (localListener == null) {
			localListener = globalListener;
		}
		if (localListener != null) {
			// Action 1 goes to getRootItem, 2 to searchCampaign and 3 to countItems. Any other
			// value, 0 included, goes to searchPerformed; for example, action 7 is reported as a
			// plain search.
			switch (response.getAction()) {
			case 1:
				localListener.getRootItemPerformed(response);
				break;
			case 2:
				localListener.searchCampaignPerformed(response);
				break;
			case 3:
				localListener.countItemsPerformed(response);
				break;
			default:
				localListener.searchPerformed(response);
				break;
			}
		}

	}

	/**
	 * @param response
	 *            The failed response
	 * @param t
	 *            The exception thrown
	 */
	public void notifySearchFailed(SearchResponse response, Throwable t) {
		MMCServiceListener localListener = response.getPrivateListener();
		if (localListener == null) {
			localListener = globalListener;
		}
		if (localListener != null) {
			// Uses the same action mapping as on success, so each kind of search gets its matching
			// failure callback.
			switch (response.getAction()) {
			case 1:
				localListener.getRootItemFailed(response, t);
				break;
			case 2:
				localListener.searchCampaignFailed(response, t);
				break;
			case 3:
				localListener.countItemsFailed(response, t);
				break;
			default:
				localListener.searchFailed(response, t);
				break;
			}
		}
	}

	/**
	 * @param response
	 *            The response received.
	 */
	public void notifyOperationPerformed(GetImageResponse response) {
		updateClientInfoData(response);
		if (response.getPrivateListener() != null) {
			response.getPrivateListener().getImagePerformed(response);
		} else if (globalListener != null) {
			globalListener.getImagePerformed(response);
		}
	}

	/**
	 * @param response
	 *            The failed response
	 * @param t
	 *            The exception thrown
	 */
	public void notifyOperationFailed(GetImageResponse response, Throwable t) {
		if (response.getPrivateListener() != null) {
			response.getPrivateListener().getImageFailed(response, t);
		} else if (globalListener != null) {
			globalListener.getImageFailed(response, t);
		}
	}

	/**
	 * @param response
	 *            The response received.
	 */
	public void notifyOperationPerformed(DoPurchaseResponse response) {
		updateClientInfoData(response);
		if (response.getPrivateListener() != null) {
			response.getPrivateListener().doPurchasePerformed(response);
		} else if (globalListener != null) {
			globalListener.doPurchasePerformed(response);
		}
	}

	/**
	 * @param response
	 *            The failed response
	 * @param t
	 *            The exception thrown
	 */
	public void notifyOperationFailed(DoPurchaseResponse response, Throwable t) {
		if (response.getPrivateListener() != null) {
			response.getPrivateListener().doPurchaseFailed(response, t);
		} else if (globalListener != null) {
			globalListener.doPurchaseFailed(response, t);
		}
	}

	/**
	 * @param response
	 *            The response received.
	 */
	public void notifyOperationPerformed(GetItemURLResponse response) {
		updateClientInfoData(response);
		// Inner-loop responses update the client info but reach no listener, private or global.
		if (response.isInnerLoop()) {
			String url = response.getUrl();
		} else if (response.getPrivateListener() != null) {
			response.getPrivateListener().getItemURLPerformed(response);
		} else if (globalListener != null) {
			globalListener.getItemURLPerformed(response);
		}
	}

	/**
	 * @param response
	 *            The failed response
	 * @param t
	 *            The exception thrown
	 */
	public void notifyOperationFailed(GetItemURLResponse response, Throwable t) {
		// Inner-loop failures are likewise reported to no listener.
		if (!response.isInnerLoop()) {
			if (response.getPrivateListener() != null) {
				response.getPrivateListener().getItemURLFailed(response, t);
			} else if (globalListener != null) {
				globalListener.getItemURLFailed(response, t);
			}
		}
	}

	/**
	 * @param response
	 *            The response received.
	 */
	public void notifyOperationPerformed(UpdateItemsResponse response) {
		updateClientInfoData(response);
		// Same fallback order: the private listener takes precedence, so the global listener never
		// sees the event when a private one is set.
		if (response.getPrivateListener() != null) {
			response.getPrivateListener().updateItemsPerformed(response);
		} else if (globalListener != null) {
			globalListener.updateItemsPerformed(response);
		}
	}

	/**
	 * @param response
	 *            The failed response
	 * @param t
	 *            The exception thrown
	 */
	public void notifyOperationFailed(UpdateItemsResponse response, Throwable t) {
		if (response.getPrivateListener() != null) {
			response.getPrivateListener().updateItemsFailed(response, t);
		} else if (globalListener != null) {
			globalListener.updateItemsFailed(response, t);
		}
	}

	/**
	 * @param response
	 *            The response received.
	 */
	public void notifyOperationPerformed(GetPurchaseOptionsResponse response) {
		updateClientInfoData(response);
		// Same pattern for purchase options: update the client info, then the private listener,
		// otherwise the global one.
		if (response.getPrivateListener() != null) {
			response.getPrivateListener().getPurchaseOptionsPerformed(response);
		} else if (globalListener != null) {
			globalListener.getPurchaseOptionsPerformed(response);
		}
	}

	/**
	 * @param response
	 *            The failed response
	 * @param t
	 *            The exception thrown
	 */
	public void notifyOperationFailed(GetPurchaseOptionsResponse response, Throwable t) {
		if (response.getPrivateListener() != null) {
			response.getPrivateListener().getPurchaseOptionsFailed(response, t);
		} else if (globalListener != null) {
			globalListener.getPurchaseOptionsFailed(response, t);
		}
	}

	/**
	 * @param response
	 *            The response received.
	 */
	public void notifyOperationPerformed(ChangePinResponse response) {
		updateClientInfoData(response);
		// PIN changes follow the same routing, and successes also refresh the client info.
		if (response.getPrivateListener() != null) {
			response.getPrivateListener().changePinPerformed(response);
		} else if (globalListener != null) {
			globalListener.changePinPerformed(response);
		}
	}

	/**
	 * @param response
	 *            The failed response
	 * @param t
	 *            The exception thrown
	 */
	public void notifyOperationFailed(ChangePinResponse response, Throwable t) {
		if (response.getPrivateListener() != null) {
			response.getPrivateListener().changePinFailed(response, t);
		} else if (globalListener != null) {
			globalListener.changePinFailed(response, t);
		}
	}

	/**
	 * @param response
	 *            The response received.
	 */
	public void notifyOperationPerformed(VerifyPinResponse response) {
		updateClientInfoData(response);
		// PIN verification successes update the client info before the listener runs, just like
		// the other endpoints.
		if (response.getPrivateListener() != null) {
			response.getPrivateListener().verifyPinPerformed(response);
		} else if (globalListener != null) {
			globalListener.verifyPinPerformed(response);
		}
	}

	/**
	 * @param response
	 *            The failed response
	 * @param t
	 *            The exception thrown
	 */
	public void notifyOperationFailed(VerifyPinResponse response, Throwable t) {
		if (response.getPrivateListener() != null) {
			response.getPrivateListener().verifyPinFailed(response, t);
		} else if (globalListener != null) {
			globalListener.verifyPinFailed(response, t);
		}
	}

	/**
	 * @param response
	 *            The response received.
	 */
	public void notifyOperationPerformed(DownloadFileResponse response) {
		// Download responses are delivered to the downloadAndSaveItem callbacks.
		updateClientInfoData(response);
		if (response.getPrivateListener() != null) {
			response.getPrivateListener().downloadAndSaveItemPerformed(response);
		} else if (globalListener != null) {
			globalListener.downloadAndSaveItemPerformed(response);
		}
	}

	/**
	 * @param response
	 *            The failed response
	 * @param t
	 *            The exception thrown
	 */
	public void notifyOperationFailed(DownloadFileResponse response, Throwable t) {
		if (response.getPrivateListener() != null) {
			response.getPrivateListener().downloadAndSaveItemFailed(response, t);
		} else if (globalListener != null) {
			globalListener.downloadAndSaveItemFailed(response, t);
		}
	}

	/**
	 * @param response
	 *            The response received.
	 */
	public void notifyOperationPerformed(GetItemPageResponse response) {
		updateClientInfoData(response);
		// Item-page results follow the standard routing; only this success path changes the client
		// info.
		if (response.getPrivateListener() != null) {
			response.getPrivateListener().getItemPagePerformed(response);
		} else if (globalListener != null) {
			globalListener.getItemPagePerformed(response);
		}
	}

	/**
	 * @param response
	 *            The failed response
	 * @param t
	 *            The exception thrown
	 */
	public void notifyOperationFailed(GetItemPageResponse response, Throwable t) {
		if (response.getPrivateListener() != null) {
			response.getPrivateListener().getItemPageFailed(response, t);
		} else if (globalListener != null) {
			globalListener.getItemPageFailed(response, t);
		}
	}

	/**
	 * @return the globalListener
	 */
	public MMCServiceListener getGlobalListener() {
		// Returns the listener given to the constructor, which may be null.
		return globalListener;
	}

}
