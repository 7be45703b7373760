/*
 * Probes network reachability by opening an HTTP connection to a public web host. The result is
 * reported as a Boolean to the listener on the UI thread. Only an HTTP 200 counts as connected,
 * and any IOException, including a timeout, counts as not connected.
 */
package com.norvavio.service.task;

import android.content.Context;
import android.os.AsyncTask;

import com.norvavio.service.task.taskListener.OnTaskCheckConnectionFinished;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class CheckUserConnectionTask extends AsyncTask<Void, Void, Boolean> {

	private OnTaskCheckConnectionFinished<Boolean> listener = null;

	private final Context mContext;

	public CheckUserConnectionTask(Context mContext) {
		this.mContext = mContext;
	}

	public void setListener(OnTaskCheckConnectionFinished<Boolean> listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean bConnected;

		try {
			HttpURLConnection urlc = (HttpURLConnection) new URL(
					"http://www.google.com").openConnection();
			urlc.setRequestProperty("User-Agent", "Test");
			// Asks the server not to keep the socket alive after this single probe.
			urlc.setRequestProperty("Connection", "close");
			// A connect attempt gives up after 1.5 seconds and throws an IOException, which
			// becomes false.
			urlc.setConnectTimeout(1500);
			urlc.connect();
			// Any other status, for example 204 or 500, yields false.
			bConnected = (urlc.getResponseCode() == 200);
		} catch (IOException e) {
			bConnected = false;
		}

		return bConnected;
	}

	@Override
	protected void onPostExecute(Boolean mResponse) {
		listener.OnTaskCheckConnectionCompleted(mResponse);
	}

	@Override
	protected void onCancelled() {
		listener.onTaskCheckConnectionCanceled();
	}
}
