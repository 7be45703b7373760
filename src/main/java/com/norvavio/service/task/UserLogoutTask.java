/*
 * Runs LoginTreatment.logOut on a background thread with the context given at construction; it
 * returns no result and defines no completion callback.
 */
package com.norvavio.service.task;

import android.content.Context;
import android.os.AsyncTask;

import com.norvavio.service.treatment.LoginTreatment;

/**
 * Represents an asynchronous task used to log the user out.
 */
public class UserLogoutTask extends AsyncTask<Void, Void, Integer> {

    private final Context mContext;

    public UserLogoutTask(Context context) {
        this.mContext = context;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // A new LoginTreatment is built on every run.
        LoginTreatment loginTreatment = new LoginTreatment(mContext);
        loginTreatment.logOut();
        return null;
    }
}
