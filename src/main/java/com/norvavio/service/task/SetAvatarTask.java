/*
 * Uploads a chosen Avatar as the user's own through AvatarTreatment.setMyAvatar on a worker thread
 * and reports the Boolean outcome on the UI thread. A thrown IOException is kept in a field; when
 * it is set, onPostExecute calls the connection listener's onFail and skips the listener.
 */
package com.norvavio.service.task;

import android.content.Context;
import android.os.AsyncTask;

import com.norvavio.ConnectionListener;
import com.norvavio.model.Avatar;
import com.norvavio.service.task.taskListener.OnSetAvatarFinished;
import com.norvavio.service.treatment.AvatarTreatment;

import java.io.IOException;

public class SetAvatarTask extends AsyncTask<Void, Void, Boolean> {

	private OnSetAvatarFinished<Boolean> listener = null;
	private ConnectionListener mConnectionListener = null;

	private final Avatar mAvatarToSet;
	private final Context mContext;
	/**
	 * Written only on the worker thread after setMyAvatar threw.
	 */
	private IOException mException;

	public SetAvatarTask(Avatar mAvatarToSet, Context mContext,
			ConnectionListener connectionListener) {
		this.mAvatarToSet = mAvatarToSet;
		this.mContext = mContext;
		this.mConnectionListener = connectionListener;
	}

	public void setListener(OnSetAvatarFinished<Boolean> listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean mResponse;

		try {
			AvatarTreatment avatarTreatment = new AvatarTreatment(mContext);
			mResponse = avatarTreatment.setMyAvatar(mAvatarToSet);
		} catch (IOException e) {
			mException = e;
			mResponse = false;
		}

		return mResponse;
	}

	@Override
	protected void onPostExecute(Boolean mResponse) {

		// The stored exception, not the Boolean, picks the branch; a false from setMyAvatar still
		// reaches onSetAvatarCompleted.
		if (mException != null) {
			this.mConnectionListener.onFail();
		} else
			listener.onSetAvatarCompleted(mResponse);
	}

	@Override
	protected void onCancelled() {
		// When the task is cancelled, onSetAvatarCanceled is called in place of onPostExecute.
		listener.onSetAvatarCanceled();
	}

}
