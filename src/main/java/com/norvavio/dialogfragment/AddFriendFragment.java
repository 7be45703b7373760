/*
 * A dialog that collects a friend's login and checks it before handing it on. The login is
 * rejected if it is empty, if it equals the current user's login from MyUser, or if it matches a
 * username in the list given to setFriends. A name that passes is cleared from the field and
 * passed to the AddClickFriend listener, and the dialog stays open. addListener must be called
 * before the user submits, because checkAndAddFriend calls the listener without a null check.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonRectangle;
import com.norvavio.R;
import com.norvavio.dialogfragment.popuplistener.AddClickFriend;
import com.norvavio.model.User;
import com.norvavio.service.treatment.MyUser;

import java.util.ArrayList;
import java.util.List;

public class AddFriendFragment extends DialogFragment {

    private AutoCompleteTextView mFriend;
    private AddClickFriend mListener;
    /**
     * Starts as an empty list, so until setFriends is called no name counts as already added.
     */
    private List<User> friends = new ArrayList<>();

    public AddFriendFragment() {
        // Required empty public constructor
    }

    /**
     * Keeps the caller's list reference, so the duplicate check sees whatever that list holds when
     * the user submits.
     */
    public void setFriends(List<User> f){friends = f;}

    public void addListener(AddClickFriend listener){mListener = listener;}

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.popup_addfriend, container);
        // Removing the title must happen here, before the dialog attaches this view as its content
        // after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        ButtonRectangle mAddFriendButton = (ButtonRectangle)view.findViewById(R.id.addFriend_button);
        mFriend = (AutoCompleteTextView)view.findViewById(R.id.friendsName);
        mAddFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkAndAddFriend();
            }
        });
        // Any editor action on the name field submits, whatever its id or key event, and returning
        // true consumes it.
        mFriend.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                checkAndAddFriend();
                return true;
            }
        });

        final Dialog dialog = getDialog();

        // A touch outside the dialog is ignored, so the close icon or back is needed to leave
        // without adding anyone.
        dialog.setCanceledOnTouchOutside(false);

        ImageView closebtn = (ImageView)view.findViewById(R.id.closeBtn);
        closebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        TextView addFriendTv = (TextView)view.findViewById(R.id.addFriendText);
        // The font is loaded from assets each time the view is created.
        Typeface font = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/Young.ttf");
        addFriendTv.setTypeface(font);

        return view;
    }

    /**
     * Stops at the first username that matches exactly, so the comparison is case-sensitive.
     */
    private boolean friendsAlreadyAdded(String friend){
        boolean alreadyAdded = false;

        for (User u : friends) {
            if (u.getUsername().equals(friend)){
                alreadyAdded = true;
                break;
            }
        }

        return alreadyAdded;
    }

    private void checkAndAddFriend(){
        // Reset errors.
        mFriend.setError(null);

        // Trimming makes "  bob " be checked and added as "bob".
        String friend = mFriend.getText().toString().trim();
        View focusView = null;
        boolean cancel = false;

        // Reject an empty name, yourself, or someone already in the list.
        if (TextUtils.isEmpty(friend)) {
            mFriend.setError(getString(R.string.error_field_required));
            focusView = mFriend;
            cancel = true;
        } else if (friend.equals(MyUser.getInstance().getLogin())) {
            mFriend.setError(getString(R.string.cannot_add_yourself));
            focusView = mFriend;
            cancel = true;
        } else if (friendsAlreadyAdded(friend)) {
            mFriend.setError(getString(R.string.already_add_him, friend));
            focusView = mFriend;
            cancel = true;
        }

        // Only one of the three checks can fail, so focusView is always set when cancel is true.
        if (cancel) {
            focusView.requestFocus();
        } else {
            // The field is cleared before the listener runs, and the dialog is not dismissed, so
            // another name can be entered right away.
            mFriend.setText("");
            mListener.OnAddClickFriend(friend);
        }
    }
}
