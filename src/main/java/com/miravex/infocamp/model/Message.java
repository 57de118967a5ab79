/*
 * A chat message (chatkit IMessage, and an image message when it carries a file). It is read
 * from a message node of the chat database: senderId, senderName, text, fileURL and createdAt
 * (seconds); its id is the node's key.
 */
package com.miravex.infocamp.model;

import com.google.firebase.database.DataSnapshot;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.util.Date;
import java.util.Map;

public class Message implements IMessage, MessageContentType.Image {
    private String id;
    private String text;
    private User user;
    private Date createdAt;
    private String fileURL;

    public Message(String id, User user, String text) {
        this.id = id;
        this.user = user;
        this.text = text;
        this.createdAt = new Date();
    }

    public Message(DataSnapshot snapshot) {
        Map<?, ?> node = (Map<?, ?>) snapshot.getValue();
        this.id = snapshot.getKey();
        this.user = new User(string(node.get("senderId")), string(node.get("senderName")), "", false);
        this.text = string(node.get("text"));
        Object file = node.get("fileURL");
        this.fileURL = file == null || file.toString().isEmpty() ? null : file.toString();
        Object created = node.get("createdAt");
        long seconds = created instanceof Number ? ((Number) created).longValue()
                : created == null ? 0 : (long) Double.parseDouble(created.toString());
        this.createdAt = new Date(seconds * 1000L);
    }

    private static String string(Object value) {
        return value == null ? "" : value.toString();
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public User getUser() {
        return user;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * The attached file's URL, or null for a text message.
     */
    public String getImageUrl() {
        return fileURL;
    }

    /**
     * Shown before the time of the user's own messages: every message read from the database
     * has been sent.
     */
    public String getStatus() {
        return "\u2713";
    }
}
