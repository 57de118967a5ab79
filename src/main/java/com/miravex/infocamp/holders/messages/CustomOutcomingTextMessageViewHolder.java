package com.miravex.infocamp.holders.messages;

import android.view.View;

import com.miravex.infocamp.model.Message;
import com.stfalcon.chatkit.messages.MessageHolders;

/**
 * Outgoing text message holder that prefixes the time text with the message status.
 */
public class CustomOutcomingTextMessageViewHolder
        extends MessageHolders.OutcomingTextMessageViewHolder<Message> {


    public CustomOutcomingTextMessageViewHolder(View itemView) {
        super(itemView);

    }

    @Override
    public void onBind(Message message) {
        super.onBind(message);
        // This runs after super.onBind has written the text, so the prefix is added once per bind
        // and does not accumulate on reused holders.
        time.setText(message.getStatus() + " " + time.getText());
    }
}
