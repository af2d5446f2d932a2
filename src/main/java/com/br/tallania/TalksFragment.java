/*
 * Shows a scrolling list of talks from TalkController: every talk, or only favorites when the
 * "type" argument says so, with an empty-state text when the list has none. The list is reloaded
 * on every resume and on each talk added, updated or deleted event from the EventBus. The fragment
 * registers for those events in onCreateView and unregisters in onDestroyView; a typing event only
 * redraws the rows. A long press starts a support action mode whose title is the selection count,
 * and taps then toggle rows. The mode ends when the selection empties, after a delete or favorite
 * action, or when the view is destroyed.
 */
package com.br.tallania;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.br.tallania.controller.TalkController;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.events.TalkAddedEvent;
import com.br.tallania.events.TalkDeletedEvent;
import com.br.tallania.events.TalkUpdatedEvent;
import com.br.tallania.events.TypingEvent;
import com.br.tallania.widget.adapter.TalksAdapter;
import com.google.firebase.crash.FirebaseCrash;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;

/**
 * One tab of talks: argument "type" is "talks" (every talk) or "favorites". A long press opens an
 * action mode to delete or (un)favorite the selected talks.
 */
public class TalksFragment extends Fragment {

    private static final String TAG = "TalksFragment";

    private RecyclerView recyclerView;
    private TextView textEmpty;
    private TalksAdapter adapter;
    /**
     * Non-null only while the action mode is shown: set by onTalkLongClick and cleared in
     * onDestroyActionMode. Taps check it to decide whether to toggle a row.
     */
    private ActionMode actionMode;

    private boolean isFavorites() {
        // Missing arguments, or any type other than "favorites", count as the all-talks tab.
        return getArguments() != null && "favorites".equals(getArguments().getString("type"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_talks, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerTalks);
        textEmpty = (TextView) view.findViewById(R.id.textEmptyTalks);
        textEmpty.setText(isFavorites() ? R.string.favorites_empty_text : R.string.talks_empty_text);

        // Created with no list; reload fills it from onResume.
        adapter = new TalksAdapter(getActivity(), null);
        adapter.setOnTalkClickListener(new TalksAdapter.OnTalkClickListener() {
            @Override
            public void onTalkClick(int position) {
                // Outside action mode a plain tap does nothing here.
                if (actionMode != null)
                    toggle(position);
            }

            @Override
            public boolean onTalkLongClick(int position) {
                if (actionMode == null) {
                    // Only the first long press starts the mode; later long presses just toggle,
                    // like taps. The cast expects the host activity to be an AppCompatActivity.
                    actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
                }
                toggle(position);
                return true;
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // Paired with the unregister in onDestroyView, so the handlers below run only while these
        // views exist.
        EventBus.getDefault().register(this);

        return view;
    }

    /**
     * Loads the list each time the tab comes back, e.g. from a chat that marked messages read.
     */
    @Override
    public void onResume() {
        super.onResume();
        reload();
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        // Finishing the mode runs its callback, which resets MainActivity.ON_ACTION_MODE and
        // clears the adapter's selection.
        closeActionMode();
        super.onDestroyView();
    }

    /**
     * Loads the talks of this tab again from TalkController.
     */
    private void reload() {
        try {
            // An event could in principle arrive before onCreateView has built the adapter, so
            // reload returns early then.
            if (adapter == null)
                return;

            List<TalkChat> talks = isFavorites() ? TalkController.getInstance().listFavorites()
                    : TalkController.getInstance().list();
            adapter.setTalks(talks);

            // Counted from the adapter after setTalks, so the empty text follows what the list
            // actually shows.
            textEmpty.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);

            // The title is recounted from the adapter's selection once the new list is set.
            if (actionMode != null)
                updateTitle();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    /**
     * Example: selecting two rows sets the title to "2"; deselecting both of them leaves the
     * selection empty and closes the mode.
     */
    private void toggle(int position) {
        adapter.toggleSelection(position);

        // Deselecting the last row ends the action mode.
        if (adapter.getSelectedIds().size() == 0)
            closeActionMode();
        else
            updateTitle();
    }

    private void updateTitle() {
        if (actionMode != null)
            actionMode.setTitle(String.valueOf(adapter.getSelectedTalks().size()));
    }

    public void closeActionMode() {
        if (actionMode != null)
            actionMode.finish();
    }

    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.talks_action_mode, menu);
            // The static flag tells MainActivity that an action mode is open; onDestroyActionMode
            // clears it again.
            MainActivity.ON_ACTION_MODE = true;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false: the menu is never changed after it is created.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            try {
                List<TalkChat> selected = adapter.getSelectedTalks();

                if (item.getItemId() == R.id.action_delete) {
                    for (TalkChat talk : selected) {
                        TalkController.getInstance().delete(talk);
                    }
                } else if (item.getItemId() == R.id.action_favorite) {
                    for (TalkChat talk : selected) {
                        // Each selected talk flips its own flag, so selecting one favorite and one
                        // non-favorite swaps both rather than making them equal.
                        TalkController.getInstance().updateFavorite(talk.getIdProfile(), !talk.isFavorite());
                    }
                } else {
                    return false;
                }

                // The controller's events reload the list too; this covers a failed send.
                reload();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                FirebaseCrash.report(e);
            }

            // Reached even after an exception, so the mode closes whether or not the action
            // succeeded.
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            MainActivity.ON_ACTION_MODE = false;
            // Clearing the field lets the next long press start a new mode.
            actionMode = null;
            if (adapter != null)
                adapter.clearSelections();
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTalkAdded(TalkAddedEvent event) {
        reload();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTalkUpdated(TalkUpdatedEvent event) {
        reload();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTalkDeleted(TalkDeletedEvent event) {
        reload();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTyping(TypingEvent event) {
        // Typing changes no talk data, so the rows are redrawn without a reload.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }
}
