/*
 * A dialog for sending a sound with a text note to one receiver. initFragment must be called
 * before the view is created, because onCreateView reads the sound title and the receiver name
 * right away. Pressing send builds a MinionMessage from the sound id, the receiver and the typed
 * text, dismisses the dialog and then passes the message to the SendMessageListener. The sender
 * and date are not set here.
 */
package com.norvavio.dialogfragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonRectangle;
import com.norvavio.R;
import com.norvavio.dialogfragment.popuplistener.SendMessageListener;
import com.norvavio.model.MinionMessage;
import com.norvavio.model.Sound;

public class SendMessageFragment extends DialogFragment {

    private SendMessageListener mListener;
    private Sound soundToSend;
    private String receiver;

    public SendMessageFragment() {
        // Required empty public constructor
    }

    public void addListener(SendMessageListener listener){mListener = listener;}

    /**
     * Stores the values used both for the labels and for the message built on send.
     */
    public void initFragment(Sound soundToSend, String receiver){
        this.soundToSend = soundToSend;
        this.receiver = receiver;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.popup_sendmessage, container);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        ButtonRectangle mSendMessageButton = (ButtonRectangle)view.findViewById(R.id.sendMessageBtn);
        final EditText mMessage = (EditText)view.findViewById(R.id.message);
        TextView receiverTV = (TextView)view.findViewById(R.id.messageTo);
        receiverTV.setText(getString(R.string.message_to, receiver));
        Typeface font = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/Young.ttf");
        receiverTV.setTypeface(font);
        TextView mSoundLabel = (TextView)view.findViewById(R.id.soundLabel);
        // The leading space separates the title from the label text before it.
        mSoundLabel.setText(" " + soundToSend.getTitle());
        mSoundLabel.setTypeface(font);

        final Dialog dialog = getDialog();

        mSendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MinionMessage message = new MinionMessage();
                // The Integer id becomes a string, so id 7 is sent as "7".
                message.setSoundID(soundToSend.getId().toString());
                message.setReceiver(receiver);
                // The text is not trimmed or checked, so an empty note is sent as an empty string.
                message.setTextMessage(mMessage.getText().toString());

                // All fields are read before dismissing, and the listener is called only after the
                // dialog has closed.
                dialog.dismiss();

                mListener.OnSendMessageClick(message);
            }
        });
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
}
