/*
 * Holds chat messages in its own list and shows each as one row: the nickname, a full-width colon,
 * then the text, for example "viewer：hello". setList replaces the whole list and redraws every
 * row. addData appends and notifies only the new range.
 */
package com.weldemex.taurus.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.weldemex.taurus.R;
import com.weldemex.taurus.entity.ChatLiveMessage;

import java.util.ArrayList;
import java.util.List;

/** The chat list: each message as its sender and text. */
public class LiveChatAdapter extends RecyclerView.Adapter<LiveChatAdapter.ViewHolder> {
    private final List<ChatLiveMessage> data = new ArrayList<>();

    public List<ChatLiveMessage> getData() {
        return data;
    }

    public void setList(List<ChatLiveMessage> list) {
        data.clear();
        data.addAll(list);
        notifyDataSetChanged();
    }

    public void addData(List<ChatLiveMessage> list) {
        data.addAll(list);
        // This runs after addAll, so the start is the old size: 3 rows plus 2 new give size 5, and
        // the range is 2 rows from position 3.
        notifyItemRangeInserted(data.size() - list.size(), list.size());
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_live_chat, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The root of item_live_chat has to be a TextView, because the row view is cast to one
        // below.
        ChatLiveMessage message = data.get(position);
        ((TextView) holder.itemView).setText(message.getNickname() + "：" + message.getMsg());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
