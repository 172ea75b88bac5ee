package com.soltelio.artplacemuseum.brec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.soltelio.artplacemuseum.cc.AppUtils;
import com.soltelio.artplacemuseum.services.DownloadService;

/**
 * BroadcastReceiver used to detect the change of network status (new wifi connections) to check if
 * we can (re)start the download service.
 */
public class WifiBRec extends BroadcastReceiver {

	/**
	 * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
	 *
	 * @param context The Context in which the receiver is running.
	 * @param intent  The Intent being received.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {

		// Intents without network info are ignored.
		NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

		if (networkInfo != null) {
			// The download service is started only when the network is connected and AppUtils
			// allows the download.
			if (networkInfo.isConnected() && AppUtils.shouldAllowDownload(context)) {
				context.startService(new Intent(context, DownloadService.class));
			}
		}

	}

}
