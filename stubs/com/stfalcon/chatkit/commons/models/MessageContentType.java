/*
 * Stand-in for the chat library's content types. A message that implements Image and returns a
 * non-null URL is shown by the image holders.
 */
package com.stfalcon.chatkit.commons.models;

public interface MessageContentType extends IMessage {

    interface Image extends IMessage {
        String getImageUrl();
    }
}
