/*
 * Stand-in for the chat library's dialogs adapter: one row per dialog, built from the given
 * layout and holder class (its (View) constructor); a tap or long tap goes to the listeners.
 */
package com.stfalcon.chatkit.dialogs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IDialog;
import com.stfalcon.chatkit.commons.models.IMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("unchecked")
public class DialogsListAdapter<DIALOG extends IDialog> extends RecyclerView.Adapter<DialogsListAdapter.DialogViewHolder> {
    private final int itemLayoutId;
    private final Class<? extends DialogViewHolder> holderClass;
    private final ImageLoader imageLoader;
    private final List<DIALOG> items = new ArrayList<>();
    private OnDialogClickListener<DIALOG> clickListener;
    private OnDialogLongClickListener<DIALOG> longClickListener;

    public DialogsListAdapter(int itemLayoutId, Class<? extends DialogViewHolder> holderClass, ImageLoader imageLoader) {
        this.itemLayoutId = itemLayoutId;
        this.holderClass = holderClass;
        this.imageLoader = imageLoader;
    }

    public void setItems(List<DIALOG> dialogs) {
        items.clear();
        items.addAll(dialogs);
        notifyDataSetChanged();
    }

    public void setOnDialogClickListener(OnDialogClickListener<DIALOG> listener) {
        clickListener = listener;
    }

    public void setOnDialogLongClickListener(OnDialogLongClickListener<DIALOG> listener) {
        longClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public DialogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
        final DialogViewHolder holder;
        try {
            holder = holderClass.getConstructor(View.class).newInstance(view);
        } catch (Exception e) {
            throw new RuntimeException("Cannot create " + holderClass.getName(), e);
        }
        holder.imageLoader = imageLoader;
        view.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (clickListener != null && position != RecyclerView.NO_POSITION) clickListener.onDialogClick(items.get(position));
        });
        view.setOnLongClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (longClickListener == null || position == RecyclerView.NO_POSITION) return false;
            longClickListener.onDialogLongClick(items.get(position));
            return true;
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(DialogViewHolder holder, int position) {
        holder.onBind(items.get(position));
    }

    /**
     * Binds the views the row layout holds, found by id name: dialogName, dialogAvatar (the
     * dialog photo through the image loader), dialogLastMessage, dialogDate (HH:mm of the last
     * message) and dialogUnreadBubble (the unread count, hidden at 0).
     */
    public static class DialogViewHolder<DIALOG extends IDialog> extends RecyclerView.ViewHolder {
        protected TextView tvName;
        protected ImageView ivAvatar;
        protected TextView tvLastMessage;
        protected TextView tvDate;
        protected TextView tvBubble;
        ImageLoader imageLoader;

        public DialogViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) find("dialogName");
            ivAvatar = (ImageView) find("dialogAvatar");
            tvLastMessage = (TextView) find("dialogLastMessage");
            tvDate = (TextView) find("dialogDate");
            tvBubble = (TextView) find("dialogUnreadBubble");
        }

        private View find(String name) {
            Context context = itemView.getContext();
            int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
            return id == 0 ? null : itemView.findViewById(id);
        }

        /**
         * This onBind leaves out parts of ChatKit's default dialog holder, such as the last
         * message author's avatar, which ChatKit shows in dialogs with more than one user.
         */
        public void onBind(DIALOG dialog) {
            IMessage last = dialog.getLastMessage();
            if (tvName != null) tvName.setText(dialog.getDialogName());
            if (ivAvatar != null && imageLoader != null && dialog.getDialogPhoto() != null) {
                imageLoader.loadImage(ivAvatar, dialog.getDialogPhoto());
            }
            if (tvLastMessage != null) tvLastMessage.setText(last == null ? "" : last.getText());
            if (tvDate != null) {
                // Every date is shown as HH:mm in this stub, unlike ChatKit's default holder,
                // which shows the time only for today and a yesterday label or a date for older
                // messages.
                tvDate.setText(last == null || last.getCreatedAt() == null ? ""
                        : new SimpleDateFormat("HH:mm", Locale.getDefault()).format(last.getCreatedAt()));
            }
            if (tvBubble != null) {
                tvBubble.setText(String.valueOf(dialog.getUnreadCount()));
                tvBubble.setVisibility(dialog.getUnreadCount() > 0 ? View.VISIBLE : View.GONE);
            }
        }
    }

    public interface OnDialogClickListener<DIALOG extends IDialog> {
        void onDialogClick(DIALOG dialog);
    }

    public interface OnDialogLongClickListener<DIALOG extends IDialog> {
        void onDialogLongClick(DIALOG dialog);
    }
}
