/*
 * Stand-in for the chat library's holder registry: which holder class and layout show incoming
 * and outcoming text and image messages. The adapter asks it for a view type and builds holders
 * through the class's (View) constructor. The holder bases find the app's views by id name:
 * messageText, messageTime, image, messageUserAvatar (each optional in a layout).
 */
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MessageHolders {
    /**
     * Only these four message types exist here, unlike ChatKit's registry, which also has a view
     * type for date headers and lets the app register its own content types.
     */
    static final int INCOMING_TEXT = 0, OUTCOMING_TEXT = 1, INCOMING_IMAGE = 2, OUTCOMING_IMAGE = 3;
    private final Class<?>[] holders = new Class<?>[4];
    private final int[] layouts = new int[4];

    public MessageHolders setIncomingTextConfig(Class<? extends IncomingTextMessageViewHolder> holder, int layout) {
        return set(INCOMING_TEXT, holder, layout);
    }

    public MessageHolders setOutcomingTextConfig(Class<? extends OutcomingTextMessageViewHolder> holder, int layout) {
        return set(OUTCOMING_TEXT, holder, layout);
    }

    public MessageHolders setIncomingImageConfig(Class<? extends IncomingImageMessageViewHolder> holder, int layout) {
        return set(INCOMING_IMAGE, holder, layout);
    }

    public MessageHolders setOutcomingImageConfig(Class<? extends OutcomingImageMessageViewHolder> holder, int layout) {
        return set(OUTCOMING_IMAGE, holder, layout);
    }

    private MessageHolders set(int type, Class<?> holder, int layout) {
        holders[type] = holder;
        layouts[type] = layout;
        return this;
    }

    /** An image message (a MessageContentType.Image with a URL) or a text one, by its author. */
    int getViewType(IMessage message, String senderId) {
        boolean image = message instanceof MessageContentType.Image
                && ((MessageContentType.Image) message).getImageUrl() != null;
        boolean outcoming = message.getUser() != null && message.getUser().getId() != null
                && message.getUser().getId().equals(senderId);
        return (image ? INCOMING_IMAGE : INCOMING_TEXT) + (outcoming ? 1 : 0);
    }

    BaseMessageViewHolder create(ViewGroup parent, int viewType, ImageLoader imageLoader) {
        // An unregistered type throws in this stub, unlike ChatKit, whose MessageHolders starts
        // with a default holder class and layout for each of the four types, so configs the app
        // never sets still work there.
        if (holders[viewType] == null) {
            throw new IllegalStateException("No holder registered for view type " + viewType);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layouts[viewType], parent, false);
        try {
            BaseMessageViewHolder holder = (BaseMessageViewHolder) holders[viewType]
                    .getConstructor(View.class).newInstance(view);
            holder.imageLoader = imageLoader;
            return holder;
        } catch (Exception e) {
            throw new RuntimeException("Cannot create " + holders[viewType].getName(), e);
        }
    }

    /**
     * Binds what the layout holds: the text, the time in `time` (HH:mm), the image and the
     * sender's avatar through the adapter's image loader.
     */
    public static class BaseMessageViewHolder<M extends IMessage> extends RecyclerView.ViewHolder {
        protected TextView time;
        protected TextView text;
        protected ImageView image;
        protected ImageView userAvatar;
        ImageLoader imageLoader;

        public BaseMessageViewHolder(View itemView) {
            super(itemView);
            time = (TextView) find(itemView, "messageTime");
            text = (TextView) find(itemView, "messageText");
            image = (ImageView) find(itemView, "image");
            userAvatar = (ImageView) find(itemView, "messageUserAvatar");
        }

        public void onBind(M message) {
            if (time != null) {
                time.setText(message.getCreatedAt() == null ? ""
                        : new SimpleDateFormat("HH:mm", Locale.getDefault()).format(message.getCreatedAt()));
            }
            if (text != null) text.setText(message.getText());
            if (image != null && imageLoader != null && message instanceof MessageContentType.Image) {
                imageLoader.loadImage(image, ((MessageContentType.Image) message).getImageUrl());
            }
            if (userAvatar != null && imageLoader != null && message.getUser() != null
                    && message.getUser().getAvatar() != null) {
                imageLoader.loadImage(userAvatar, message.getUser().getAvatar());
            }
        }

        static View find(View root, String name) {
            Context context = root.getContext();
            int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
            return id == 0 ? null : root.findViewById(id);
        }
    }

    public static class IncomingTextMessageViewHolder<M extends IMessage> extends BaseMessageViewHolder<M> {
        public IncomingTextMessageViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class OutcomingTextMessageViewHolder<M extends IMessage> extends BaseMessageViewHolder<M> {
        public OutcomingTextMessageViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class IncomingImageMessageViewHolder<M extends MessageContentType.Image> extends BaseMessageViewHolder<M> {
        public IncomingImageMessageViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class OutcomingImageMessageViewHolder<M extends MessageContentType.Image> extends BaseMessageViewHolder<M> {
        public OutcomingImageMessageViewHolder(View itemView) {
            super(itemView);
        }
    }
}
