/*
 * Stand-in for the vendor reader SDK (com.sollario.readersdkv3), which can't be had:
 * the connectivity broadcast receiver.
 */
package com.sollario.readersdkv3.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sollario.httputils.PS_HttpUtils;

/**
 * Registered for android.net.conn.CONNECTIVITY_CHANGE; tells its listener connected() or
 * disconnected() from the connectivity at the time of the broadcast.
 */
public class ConnectionChangedReceiver extends BroadcastReceiver {

	public interface ConnectionChangeListener {
		void connected();
		void disconnected();
	}

	protected ConnectionChangeListener listener;

	public void setListener(ConnectionChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (listener == null) {
			return;
		}
		if (PS_HttpUtils.isNetworkAvailable(context)) {
			listener.connected();
		} else {
			listener.disconnected();
		}
	}
}
