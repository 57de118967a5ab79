/*
 * Stand-in for the chat library's dialog (conversation) model: what the dialogs adapter reads.
 */
package com.stfalcon.chatkit.commons.models;

import java.util.List;

public interface IDialog {
    String getId();

    String getDialogPhoto();

    String getDialogName();

    List<? extends IUser> getUsers();

    IMessage getLastMessage();

    int getUnreadCount();
}
