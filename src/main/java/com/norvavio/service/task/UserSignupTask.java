/*
 * Creates an account from the given login and password off the main thread through
 * LoginTreatment.createUser, and hands the integer result back on the main thread. Negative
 * results go to ConnectionListener.onFail, and results of zero or more go unchanged to the
 * OnTaskSignupFinished listener.
 */
package com.norvavio.service.task;

import android.content.Context;
import android.os.AsyncTask;

import com.norvavio.ConnectionListener;
import com.norvavio.service.task.taskListener.OnTaskSignupFinished;
import com.norvavio.service.treatment.LoginTreatment;

import java.io.IOException;

public class UserSignupTask extends AsyncTask<Void, Void, Integer> {

    private final String mLogin;
    private final String mPassword;
    private final Context mContext;
    private final ConnectionListener mConnectionListener;

    /**
     * Used by onPostExecute and onCancelled, so setListener needs to run before the task ends.
     */
    private OnTaskSignupFinished<Integer> listener;

    public UserSignupTask(String login, String password, Context context,ConnectionListener connectionListener ) {
        this.mLogin = login;
        this.mPassword = password;
        this.mContext = context;
        this.mConnectionListener = connectionListener;
    }

    public void setListener(final OnTaskSignupFinished<Integer> listener) {
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        Integer status;
        try {
            LoginTreatment loginTreatment = new LoginTreatment(mContext);
            status = loginTreatment.createUser(mLogin, mPassword);
        } catch (IOException e) {
            // -1 marks a network failure; since onPostExecute tests only the sign, any negative
            // value returned by createUser takes the same onFail path.
            status = -1;
        }
        return status;
    }

    @Override
    protected void onPostExecute(final Integer result) {
        if(result < 0)
            mConnectionListener.onFail();
        else
            listener.OnTaskSignupCompleted(result);
    }

    @Override
    protected void onCancelled() {
        listener.onTaskSignupCanceled();
    }
}
