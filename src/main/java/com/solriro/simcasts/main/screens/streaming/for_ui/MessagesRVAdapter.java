/*
 * Shows chat messages in a RecyclerView, one row per UserMessage with its sender name, text and
 * time. onCreateViewHolder inflates a row layout, and the ViewHolder caches its three text views;
 * onBindViewHolder fills them from the list entry at the bound position. The list is shared with
 * the caller, so after setting or clearing it the adapter must be told that the data changed.
 */
package com.solriro.simcasts.main.screens.streaming.for_ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solriro.simcasts.R;
import com.solriro.simcasts.entities.UserMessage;

import java.util.LinkedList;
import java.util.List;

public class MessagesRVAdapter extends RecyclerView.Adapter<MessagesRVAdapter.ViewHolder>{


    private final LayoutInflater layoutInflater;
    /**
     * Starts empty, so getItemCount returns 0 before any list is set.
     */
    @NonNull private List<UserMessage> userMessageList = new LinkedList<>();

    public MessagesRVAdapter(@NonNull Context context) {
        this.layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Stores the caller's list object itself, not a copy, so later edits by either side are seen
     * by both.
     */
    public void setUserMessageList(@NonNull List<UserMessage> userMessageList) {
        this.userMessageList = userMessageList;
    }

    public void clearCommentsList(){
        userMessageList.clear();
    }

    @Override
    public int getItemCount() {
        return userMessageList.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.item_for_messages_recycler, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        // Each getter result is passed through String.valueOf before it is displayed.
        viewHolder.tvUserName.setText(String.valueOf(userMessageList.get(i).getUserName()));
        viewHolder.tvUserMessage.setText(String.valueOf(userMessageList.get(i).getUserMessage()));
        viewHolder.tvMessageTime.setText(String.valueOf(userMessageList.get(i).getMessageTime()));
    }

    /**
     * Looks up the three text views once per inflated row, so binding a recycled row does not
     * search the view tree again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvUserName;
        private TextView tvUserMessage;
        private TextView tvMessageTime;

        private ViewHolder(@NonNull View itemView) {
            super(itemView);

            tvUserName = itemView.findViewById(R.id.tvUserName);
            tvUserMessage = itemView.findViewById(R.id.tvUserMessage);
            tvMessageTime = itemView.findViewById(R.id.tvMessageTime);
        }
    }
}
