/*
 * After the library binds the row, the size of the dialog's user list decides the indicator: more
 * than one user hides it, and otherwise the first user's online flag picks the online or offline
 * bubble drawable.
 */
package com.miravex.infocamp.holders.dialogs;

import android.view.View;

import com.miravex.infocamp.R;
import com.miravex.infocamp.model.Dialog;
import com.stfalcon.chatkit.dialogs.DialogsListAdapter;

/**
 * Dialog holder that shows the online state of the other user in one-to-one dialogs.
 */
public class CustomDialogViewHolder extends DialogsListAdapter.DialogViewHolder<Dialog> {


    private View onlineIndicator;

    public CustomDialogViewHolder(View itemView) {
        super(itemView);
        onlineIndicator = itemView.findViewById(R.id.onlineIndicator);
    }

    @Override
    public void onBind(Dialog dialog) {
        super.onBind(dialog);
        // An empty user list reaches get(0) and throws, so each dialog must carry at least one
        // user.
        if (dialog.getUsers().size() > 1) {
            onlineIndicator.setVisibility(View.GONE);
        } else {
            boolean online = dialog.getUsers().get(0).isOnline();
            onlineIndicator.setVisibility(View.VISIBLE);
            onlineIndicator.setBackgroundResource(online ? R.drawable.shape_bubble_online : R.drawable.shape_bubble_offline);
        }
    }
}
