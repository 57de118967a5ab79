/*
 * A user: the app's own user (Global.getUser fills the public fields from preferences) and the
 * people of a chat (chatkit IUser). The chat id of a user is uid.
 */
package com.miravex.infocamp.model;

import com.stfalcon.chatkit.commons.models.IUser;

public class User implements IUser {
    public String account;
    public String session;
    public String uid;
    public String uname;
    public String name;
    public String email;
    public String role;
    public String upass;
    public boolean logged_in;
    private String avatar;
    private boolean online;

    public User(String id, String name, String avatar, boolean online) {
        this.uid = id;
        this.name = name;
        this.avatar = avatar;
        this.online = online;
    }

    public String getId() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar == null ? "" : avatar;
    }

    /**
     * The display name, or the user name (the mobile) when there is none.
     */
    public String getFullName() {
        return name == null || name.isEmpty() ? uname : name;
    }

    public boolean isOnline() {
        return online;
    }

    public boolean isLogin() {
        return logged_in;
    }
}
