/*
 * Deletes one message by its id in the background and reports the Boolean outcome. The listener is
 * told the delete is beginning, then MessagesTreatment.deleteMessageFromId runs. An IOException is
 * kept in a field so that onPostExecute sends it to the connection listener instead of the
 * listener.
 */
package com.norvavio.service.task;

import android.content.Context;
import android.os.AsyncTask;

import com.norvavio.ConnectionListener;
import com.norvavio.service.task.taskListener.OnDeleteMessageFinished;
import com.norvavio.service.treatment.MessagesTreatment;

import java.io.IOException;

public class DeleteMessageTask extends AsyncTask<Void, Void, Boolean> {

	private ConnectionListener mConnectionListener = null;

	/**
	 * Non-null only after deleteMessageFromId threw; onPostExecute checks it.
	 */
	private IOException mException;
	private OnDeleteMessageFinished<Boolean> mListener;
	private final String mMsgIdToDelete;
	private final Context mContext;

	public DeleteMessageTask(String mMsgIdToDelete, Context mContext,
			ConnectionListener connectionListener) {
		this.mMsgIdToDelete = mMsgIdToDelete;
		this.mContext = mContext;
		this.mConnectionListener = connectionListener;
	}

	public void addListener(OnDeleteMessageFinished<Boolean> listener) {
		this.mListener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		Boolean mResponse;
		try {

			// This begin callback runs on the worker thread, since it sits inside doInBackground.
			mListener.onDeleteMessageBegin();
			MessagesTreatment messagesTreatment = new MessagesTreatment(
					mContext);

			mResponse = messagesTreatment.deleteMessageFromId(mMsgIdToDelete);

		} catch (IOException e) {

			mException = e;
			mResponse = false;

		}
		return mResponse;
	}

	@Override
	protected void onPostExecute(Boolean mResponse) {
		// A false produced by the exception path never reaches onDeleteMessageComplete; only a
		// false returned by the server call does.
		if (mException != null) {
			this.mConnectionListener.onFail();
		} else
			mListener.onDeleteMessageComplete(mResponse);

	}

	@Override
	protected void onCancelled() {
		mListener.onDeleteMessageCanceled();
	}
}
