/*
 * Removes a contact on the server in the background and reports the outcome on the UI thread.
 * doInBackground calls FriendsTreatment.deleteContact and records any IOException in a field.
 * onPostExecute uses that field, not the Boolean, to choose between the connection failure
 * callback and the listener. addListener must be called before execute.
 */
package com.norvavio.service.task;

import android.content.Context;
import android.os.AsyncTask;

import com.norvavio.ConnectionListener;
import com.norvavio.service.task.taskListener.OnDeleteFriendFinished;
import com.norvavio.service.treatment.FriendsTreatment;

import java.io.IOException;

public class DeleteFriendTask extends AsyncTask<Void, Void, Boolean> {

	private ConnectionListener mConnectionListener = null;
	/**
	 * Set on the worker thread only when the request throws; non-null means a connection failure.
	 */
	private IOException mException;
	private OnDeleteFriendFinished<Boolean> mListener;
	private final String mContactToDelete;
	private final Context mContext;

	public DeleteFriendTask(String mContactToDelete, Context mContext,
			ConnectionListener connectionListener) {
		this.mContactToDelete = mContactToDelete;
		this.mContext = mContext;
		this.mConnectionListener = connectionListener;
	}

	public void addListener(OnDeleteFriendFinished<Boolean> listener) {
		this.mListener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean mResponse;

		try {
			FriendsTreatment friendsTreatment = new FriendsTreatment(mContext);
			mResponse = friendsTreatment.deleteContact(mContactToDelete);
		} catch (IOException e) {
			mException = e;
			mResponse = false;
		}

		return mResponse;
	}

	@Override
	protected void onPostExecute(Boolean mResponse) {
		// On failure the listener is skipped, so a false passed to onDeleteFriendComplete comes
		// from deleteContact itself.
		if (mException != null) {
			this.mConnectionListener.onFail();
		} else
			mListener.onDeleteFriendComplete(mResponse);
	}

	@Override
	protected void onCancelled() {
		mListener.onDeleteFriendCanceled();
	}
}
