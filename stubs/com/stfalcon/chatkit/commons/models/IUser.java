/*
 * Stand-in for the chat library's user model: what the chat adapters read of a user.
 */
package com.stfalcon.chatkit.commons.models;

public interface IUser {
    String getId();

    String getName();

    String getAvatar();
}
