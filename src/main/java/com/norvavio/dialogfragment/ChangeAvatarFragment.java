/*
 * Shows a dialog with a ViewPager of avatars from AvatarAdapter. It opens on the page whose name
 * matches the avatar given to initFragment, and it reports the user's choice or cancel to the
 * listener set by addListener. Both initFragment and addListener have to run before the view is
 * created: onCreateView reads the context and avatar, and both buttons call the listener. Neither
 * button dismisses the dialog here, so ending it is left to the listener.
 */
package com.norvavio.dialogfragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonRectangle;
import com.norvavio.R;
import com.norvavio.adapter.AvatarAdapter;
import com.norvavio.dialogfragment.popuplistener.ChangeAvatarListener;
import com.norvavio.model.Avatar;

/**
 * Dialog paging through the avatars, opened on the current one; the shown one can be chosen.
 */
public class ChangeAvatarFragment extends DialogFragment {

    private ChangeAvatarListener mListener;
    private Avatar currentAvatar;
    private Context context;

    public ChangeAvatarFragment() {
        // Required empty public constructor
    }

    /**
     * Call this before the dialog is shown, since onCreateView reads both values.
     */
    public void initFragment(Avatar currentAvatar, Context context) {
        this.currentAvatar = currentAvatar;
        this.context = context;
    }

    public void addListener(ChangeAvatarListener listener){mListener = listener;}

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.popup_changeavatar, container);
        // requestFeature has to run before the dialog's content is installed, and DialogFragment
        // installs it after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        final AvatarAdapter avatars = new AvatarAdapter(context);
        final ViewPager pager = (ViewPager)view.findViewById(R.id.avatarPager);
        pager.setAdapter(avatars);
        // Pages are matched by name, not by identity. With a null currentAvatar the pager stays on
        // page 0, and if several pages shared a name the last one would win.
        for (int i = 0; i < avatars.getCount(); i++) {
            if (currentAvatar != null && avatars.getAvatar(i).getName().equals(currentAvatar.getName())) {
                pager.setCurrentItem(i);
            }
        }

        ButtonRectangle mChangeAvatarButton = (ButtonRectangle)view.findViewById(R.id.changeAvatarBtn);
        mChangeAvatarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the page showing at click time, so the choice follows any swiping done
                // after the dialog opened.
                mListener.OnChangeAvatarClick(avatars.getAvatar(pager.getCurrentItem()));
            }
        });

        TextView changeAvatarTv = (TextView)view.findViewById(R.id.changeAvatarText);
        Typeface font = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/Young.ttf");
        changeAvatarTv.setTypeface(font);

        final Dialog dialog = getDialog();
        // A touch outside the dialog no longer cancels it.
        dialog.setCanceledOnTouchOutside(false);

        ImageView closebtn = (ImageView)view.findViewById(R.id.closeBtn);
        closebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.OnChangeAvatarCancel();
            }
        });

        return view;
    }
}
