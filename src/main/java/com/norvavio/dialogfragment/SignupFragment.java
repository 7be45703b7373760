/*
 * A signup dialog that reads a login and a password, checks that neither is empty, and passes both
 * to the OnClickSignup listener. Either the button or an editor action on the password field runs
 * attemptSignup. A successful attempt leaves the dialog open, so closing it is up to the caller or
 * the close icon. The close icon only dismisses the dialog and does not call onCancelClick.
 * addListener must be called first, because the listener is used without a null check.
 */
package com.norvavio.dialogfragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonRectangle;
import com.norvavio.R;
import com.norvavio.dialogfragment.popuplistener.OnClickSignup;

public class SignupFragment extends DialogFragment {

    private OnClickSignup mListener;
    private AutoCompleteTextView mLoginSignupView;
    private EditText mPasswordSignupView;

    public SignupFragment() {
        // Required empty public constructor
    }

    public void addListener(OnClickSignup listener){mListener = listener;}

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.popup_signup, container);
        // Removing the title must happen here, before the dialog attaches this view as its content
        // after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mLoginSignupView = (AutoCompleteTextView)view.findViewById(R.id.loginSignup);
        mPasswordSignupView = (EditText)view.findViewById(R.id.passwordSignup);
        // Any editor action on the password field submits, and returning true consumes it.
        mPasswordSignupView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                attemptSignup();
                return true;
            }
        });
        ButtonRectangle mBtnSignup = (ButtonRectangle)view.findViewById(R.id.sign_up_button);
        mBtnSignup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                attemptSignup();
            }
        });

        TextView signUpTv = (TextView)view.findViewById(R.id.signUpText);
        Typeface font = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/Young.ttf");
        signUpTv.setTypeface(font);

        final Dialog dialog = getDialog();

        // A touch outside is ignored, so only the close icon or back dismisses the dialog.
        dialog.setCanceledOnTouchOutside(false);

        ImageView closebtn = (ImageView)view.findViewById(R.id.closeBtn);
        closebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        return view;
    }

    /**
     * Public, so code outside the dialog can run the same validation and submit.
     */
    public void attemptSignup() {

        // Reset errors.
        mLoginSignupView.setError(null);
        mPasswordSignupView.setError(null);

        // Store values at the time of the signup attempt.
        String login = mLoginSignupView.getText().toString().trim();
        // Trimming means a password of only spaces counts as empty, and surrounding spaces never
        // reach the listener.
        String password = mPasswordSignupView.getText().toString().trim();

        View focusView = null;
        boolean cancel = false;

        // Check that a password was entered.
        if (TextUtils.isEmpty(password)) {
            mPasswordSignupView.setError(getString(R.string.error_field_required));
            focusView = mPasswordSignupView;
            cancel = true;
        }

        // Check that a login was entered.
        if (TextUtils.isEmpty(login)) {
            mLoginSignupView.setError(getString(R.string.error_field_required));
            focusView = mLoginSignupView;
            cancel = true;
        }

        // Focus goes to the last field that failed, and the listener runs only when both values
        // are present.
        if (cancel) {
            focusView.requestFocus();
        } else {
            mListener.onSignupClick(login, password);
        }
    }
}
