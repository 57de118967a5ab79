/*
 * Stand-in for the chat library's input bar: an attachment button, a text field and a send
 * button built in code. Send hands the text to the InputListener and clears the field when it
 * answers true; the attachment button calls the AttachmentsListener. setEnabled reaches the
 * children.
 */
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class MessageInput extends LinearLayout {
    private final EditText input;
    private InputListener inputListener;
    private AttachmentsListener attachmentsListener;

    public MessageInput(Context context) {
        this(context, null);
    }

    public MessageInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // The attachment button is always shown here, unlike ChatKit, which hides it unless
        // showAttachmentButton is set in the layout's attributes.
        ImageButton attachment = new ImageButton(context);
        attachment.setImageResource(android.R.drawable.ic_menu_add);
        attachment.setContentDescription("attachment");
        attachment.setOnClickListener(v -> {
            if (attachmentsListener != null) attachmentsListener.onAddAttachments();
        });
        input = new EditText(context);
        ImageButton send = new ImageButton(context);
        send.setImageResource(android.R.drawable.ic_menu_send);
        send.setContentDescription("send");
        send.setOnClickListener(v -> {
            CharSequence text = input.getText();
            // A blank text is ignored on tap in this stub, while ChatKit keeps the send button
            // disabled as long as the field is empty.
            if (text.toString().trim().length() > 0 && inputListener != null && inputListener.onSubmit(text)) {
                input.setText("");
            }
        });
        addView(attachment);
        addView(input, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        addView(send);
    }

    public EditText getInputEditText() {
        return input;
    }

    public void setInputListener(InputListener listener) {
        inputListener = listener;
    }

    public void setAttachmentsListener(AttachmentsListener listener) {
        attachmentsListener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).setEnabled(enabled);
    }

    public interface InputListener {
        boolean onSubmit(CharSequence input);
    }

    public interface AttachmentsListener {
        void onAddAttachments();
    }
}
