/*
 * Adds one step after the library's binding of an incoming text row: the view with id
 * onlineIndicator gets the online or offline bubble drawable from the message user's isOnline, so
 * the row layout must contain that view.
 */
package com.miravex.infocamp.holders.messages;

import android.view.View;

import com.miravex.infocamp.R;
import com.miravex.infocamp.model.Message;
import com.stfalcon.chatkit.messages.MessageHolders;

/**
 * Incoming text message holder that shows the sender's online state.
 */
public class CustomIncomingTextMessageViewHolder
        extends MessageHolders.IncomingTextMessageViewHolder<Message> {

    private View onlineIndicator;

    public CustomIncomingTextMessageViewHolder(View itemView) {
        super(itemView);
        onlineIndicator = itemView.findViewById(R.id.onlineIndicator);

    }

    @Override
    public void onBind(Message message) {
        super.onBind(message);
        onlineIndicator.setBackgroundResource(message.getUser().isOnline() ?
                R.drawable.shape_bubble_online : R.drawable.shape_bubble_offline);
    }
}
