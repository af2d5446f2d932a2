package com.br.tallania.widget.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.br.tallania.MainActivity;
import com.br.tallania.R;
import com.br.tallania.entity.TalkChat;

import java.util.ArrayList;
import java.util.List;

/**
 * The talk rows of a talks tab. Selection (for the action mode) is kept by talk id, so it
 * survives a reload of the list.
 */
public class TalksAdapter extends RecyclerView.Adapter<TalkChatHolder> {

    /**
     * Told about taps while an action mode is open and about long presses. Outside an action mode
     * a tap goes to TalkChatHolder (chat or profile dialog).
     */
    public interface OnTalkClickListener {
        void onTalkClick(int position);

        boolean onTalkLongClick(int position);
    }

    private Activity activity;
    private List<TalkChat> talks;
    private SparseBooleanArray selectedIds = new SparseBooleanArray();
    private OnTalkClickListener listener;

    public TalksAdapter(Activity activity, List<TalkChat> talks) {
        this.activity = activity;
        this.talks = talks != null ? talks : new ArrayList<TalkChat>();
    }

    public void setOnTalkClickListener(OnTalkClickListener listener) {
        this.listener = listener;
    }

    @Override
    public TalkChatHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.talk_chat_item, parent, false);
        return new TalkChatHolder(v, this);
    }

    @Override
    public void onBindViewHolder(final TalkChatHolder holder, int position) {
        holder.bindMessage(talks.get(position));

        // Replaces the holder's own click listener with one that hands the tap to the holder
        // outside an action mode and selects the row inside one.
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = holder.getAdapterPosition();
                if (MainActivity.ON_ACTION_MODE && listener != null) {
                    if (pos >= 0)
                        listener.onTalkClick(pos);
                } else {
                    holder.onClick(view);
                }
            }
        };

        View.OnLongClickListener longClick = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                int pos = holder.getAdapterPosition();
                return pos >= 0 && listener != null && listener.onTalkLongClick(pos);
            }
        };

        holder.itemView.setOnClickListener(click);
        holder.itemView.setOnLongClickListener(longClick);
        holder.imgProfile.setOnClickListener(click);
        holder.imgProfile.setOnLongClickListener(longClick);
    }

    @Override
    public int getItemCount() {
        return talks.size();
    }

    public List<TalkChat> getTalks() {
        return talks;
    }

    public void setTalks(List<TalkChat> talks) {
        this.talks = talks != null ? talks : new ArrayList<TalkChat>();
        notifyDataSetChanged();
    }

    public SparseBooleanArray getSelectedIds() {
        return selectedIds;
    }

    public Activity getActivity() {
        return activity;
    }

    public void toggleSelection(int position) {
        int id = (int) talks.get(position).getId();
        if (selectedIds.get(id, false))
            selectedIds.delete(id);
        else
            selectedIds.put(id, true);

        notifyItemChanged(position);
    }

    public void clearSelections() {
        selectedIds.clear();
        notifyDataSetChanged();
    }

    /**
     * The selected talks that are still in the list.
     */
    public List<TalkChat> getSelectedTalks() {
        List<TalkChat> selected = new ArrayList<>();
        for (TalkChat t : talks) {
            if (selectedIds.get((int) t.getId(), false))
                selected.add(t);
        }
        return selected;
    }
}
