/*
 * After the library's own binding, this incoming image row sets the indicator's background to the
 * online or offline bubble drawable by the sender's online flag; unlike the dialog row, it never
 * hides the indicator.
 */
package com.miravex.infocamp.holders.messages;

import android.view.View;

import com.miravex.infocamp.R;
import com.miravex.infocamp.model.Message;
import com.stfalcon.chatkit.messages.MessageHolders;

public class CustomIncomingImageMessageViewHolder
        extends MessageHolders.IncomingImageMessageViewHolder<Message> {

    private View onlineIndicator;

    public CustomIncomingImageMessageViewHolder(View itemView) {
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
