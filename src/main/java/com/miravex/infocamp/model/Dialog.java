/*
 * A chat channel in the channels list (chatkit IDialog): its id is the channel's key.
 */
package com.miravex.infocamp.model;

import com.stfalcon.chatkit.commons.models.IDialog;

import java.util.ArrayList;

public class Dialog implements IDialog {
    /**
     * The channel's key, handed to chatkit as the dialog id.
     */
    private String id;
    private String dialogName;
    private String dialogPhoto;
    private ArrayList<User> users;
    private Message lastMessage;
    private int unreadCount;

    public Dialog(String id, String name, String photo, ArrayList<User> users, Message lastMessage, int unreadCount) {
        this.id = id;
        this.dialogName = name;
        this.dialogPhoto = photo;
        // The list is kept as passed, so later changes by the caller show here.
        this.users = users;
        this.lastMessage = lastMessage;
        this.unreadCount = unreadCount;
    }

    public String getId() {
        return id;
    }

    public String getDialogPhoto() {
        // A missing photo becomes an empty string, so chatkit always gets a string.
        return dialogPhoto == null ? "" : dialogPhoto;
    }

    public String getDialogName() {
        return dialogName;
    }

    public ArrayList<User> getUsers() {
        return users;
    }

    public Message getLastMessage() {
        return lastMessage;
    }

    public int getUnreadCount() {
        // Fixed at construction; a new count needs a new Dialog.
        return unreadCount;
    }
}
