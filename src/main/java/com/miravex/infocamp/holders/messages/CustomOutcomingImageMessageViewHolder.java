package com.miravex.infocamp.holders.messages;

import android.view.View;

import com.miravex.infocamp.model.Message;
import com.stfalcon.chatkit.messages.MessageHolders;

/**
 * Outgoing image message holder that prefixes the time text with the message status.
 */
public class CustomOutcomingImageMessageViewHolder
        extends MessageHolders.OutcomingImageMessageViewHolder<Message> {


    public CustomOutcomingImageMessageViewHolder(View itemView) {
        super(itemView);

    }

    @Override
    public void onBind(Message message) {
        super.onBind(message);
        // The status is prepended after super.onBind, which sets the text first. This means every
        // bind shows the status exactly once.
        time.setText(message.getStatus() + " " + time.getText());
    }
}
