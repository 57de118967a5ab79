/*
 * Stand-in for the chat library's message adapter. Messages are kept newest first (position 0
 * is drawn at the bottom of the reversed MessagesList); a message whose user id equals senderId
 * is outcoming. Long click selects messages when selection mode is on, registered view ids get
 * click listeners, and scrolling to the oldest message asks the load-more listener for more.
 */
package com.stfalcon.chatkit.messages;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public class MessagesListAdapter<MESSAGE extends IMessage>
        extends RecyclerView.Adapter<MessageHolders.BaseMessageViewHolder> {
    private final String senderId;
    private final MessageHolders holders;
    private final ImageLoader imageLoader;
    private final List<MESSAGE> items = new ArrayList<>();
    private final Set<String> selected = new HashSet<>();
    private final SparseArray<OnMessageViewClickListener<MESSAGE>> viewClickListeners = new SparseArray<>();
    private SelectionListener selectionListener;
    private OnLoadMoreListener loadMoreListener;
    private RecyclerView recyclerView;
    private int loadedCount = -1;
    private int page = 0;

    public MessagesListAdapter(String senderId, MessageHolders holders, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.holders = holders;
        this.imageLoader = imageLoader;
    }

    public void addToStart(MESSAGE message, boolean scroll) {
        // In this stub the list holds only messages, so no date header row is ever added between
        // days and positions count messages alone, unlike ChatKit, whose adapter also inserts a
        // date header item when a message falls on a new day.
        items.add(0, message);
        notifyItemInserted(0);
        if (scroll && recyclerView != null) recyclerView.scrollToPosition(0);
    }

    public void update(MESSAGE message) {
        int i = indexOf(message);
        if (i < 0) return;
        items.set(i, message);
        notifyItemChanged(i);
    }

    public void delete(MESSAGE message) {
        int i = indexOf(message);
        if (i < 0) return;
        items.remove(i);
        selected.remove(message.getId());
        notifyItemRemoved(i);
    }

    private int indexOf(MESSAGE message) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId().equals(message.getId())) return i;
        }
        return -1;
    }

    public void enableSelectionMode(SelectionListener listener) {
        selectionListener = listener;
    }

    public void setLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void registerViewClickListener(int viewId, OnMessageViewClickListener<MESSAGE> listener) {
        viewClickListeners.put(viewId, listener);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return holders.getViewType(items.get(position), senderId);
    }

    @Override
    public MessageHolders.BaseMessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final MessageHolders.BaseMessageViewHolder holder = holders.create(parent, viewType, imageLoader);
        for (int i = 0; i < viewClickListeners.size(); i++) {
            final OnMessageViewClickListener<MESSAGE> listener = viewClickListeners.valueAt(i);
            View view = holder.itemView.findViewById(viewClickListeners.keyAt(i));
            if (view == null) continue;
            view.setOnClickListener(v -> {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) listener.onMessageViewClick(v, items.get(position));
            });
        }
        holder.itemView.setOnLongClickListener(v -> toggleSelection(holder.getAdapterPosition()));
        holder.itemView.setOnClickListener(v -> {
            if (!selected.isEmpty()) toggleSelection(holder.getAdapterPosition());
        });
        return holder;
    }

    private boolean toggleSelection(int position) {
        if (selectionListener == null || position == RecyclerView.NO_POSITION) return false;
        String id = items.get(position).getId();
        if (!selected.remove(id)) selected.add(id);
        notifyItemChanged(position);
        selectionListener.onSelectionChanged(selected.size());
        return true;
    }

    @Override
    public void onBindViewHolder(MessageHolders.BaseMessageViewHolder holder, int position) {
        MESSAGE message = items.get(position);
        holder.itemView.setActivated(selected.contains(message.getId()));
        holder.onBind(message);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView view) {
        recyclerView = view;
        view.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                if (loadMoreListener == null || !(rv.getLayoutManager() instanceof LinearLayoutManager)) return;
                int last = ((LinearLayoutManager) rv.getLayoutManager()).findLastVisibleItemPosition();
                // Once per list size: the oldest message is in sight, ask for the next page.
                if (last == getItemCount() - 1 && getItemCount() != loadedCount) {
                    loadedCount = getItemCount();
                    loadMoreListener.onLoadMore(++page, loadedCount);
                }
            }
        });
    }

    public interface OnLoadMoreListener {
        void onLoadMore(int page, int totalItemsCount);
    }

    public interface SelectionListener {
        void onSelectionChanged(int count);
    }

    public interface OnMessageViewClickListener<MESSAGE extends IMessage> {
        void onMessageViewClick(View view, MESSAGE message);
    }
}
