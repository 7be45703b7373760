/*
 * Fetches the current user's avatar through AvatarTreatment.getMyAvatar in the background and
 * hands it to the listener on the UI thread. An IOException is stored in a field and turns the
 * outcome into a connection failure instead.
 */
package com.norvavio.service.task;

import android.content.Context;
import android.os.AsyncTask;

import com.norvavio.ConnectionListener;
import com.norvavio.model.Avatar;
import com.norvavio.service.task.taskListener.OnGetAvatarFinished;
import com.norvavio.service.treatment.AvatarTreatment;

import java.io.IOException;

public class GetAvatarTask extends AsyncTask<Void, Void, Avatar> {

	private ConnectionListener mConnectionListener = null;
	private OnGetAvatarFinished<Avatar> listener = null;
	/**
	 * Set only on the worker thread when getMyAvatar throws.
	 */
	private IOException mException = null;

	private final Context mContext;

	public GetAvatarTask(Context mContext,
			ConnectionListener connectionListener) {
		this.mContext = mContext;
		this.mConnectionListener = connectionListener;
	}

	public void setListener(OnGetAvatarFinished<Avatar> listener) {
		this.listener = listener;
	}

	@Override
	protected Avatar doInBackground(Void... params) {
		Avatar mResponse;

		try {
			AvatarTreatment avatarTreatment = new AvatarTreatment(mContext);
			mResponse = avatarTreatment.getMyAvatar();
		} catch (IOException e) {
			mException = e;
			mResponse = null;
		}

		return mResponse;

	}

	@Override
	protected void onPostExecute(Avatar mResponse) {

		// The stored exception decides the branch, so a null returned by getMyAvatar itself still
		// reaches onGetAvatarCompleted.
		if (mException != null) {
			this.mConnectionListener.onFail();
		} else
			listener.onGetAvatarCompleted(mResponse);
	}

	@Override
	protected void onCancelled() {
		listener.onGetAvatarCanceled();
	}

}
