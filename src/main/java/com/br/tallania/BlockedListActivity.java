/*
 * Lists the blocked profile ids by the nick of their talk, and lets the user unblock each one
 * after confirming. onCreate fills an ArrayAdapter from a snapshot of the blocked ids. Each row's
 * button calls confirmUnblock; a yes asks BlockProfileController to remove the block and then
 * drops the id from the adapter, so the row goes without a reload. While in front, the screen sets
 * the static running flag and reports the user online through PresenceController, and undoes both
 * in onPause.
 */
package com.br.tallania;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.br.tallania.controller.BlockProfileController;
import com.br.tallania.controller.PresenceController;
import com.br.tallania.controller.TalkController;
import com.br.tallania.dao.BlockedDao;
import com.br.tallania.entity.TalkChat;
import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;
import java.util.List;

/**
 * The blocked profiles (BlockedDao), each with a button to unblock it.
 */
public class BlockedListActivity extends AppCompatActivity {

    private static final String TAG = "BlockedListActivity";

    /**
     * True between onResume and onPause. It is static, so other code can read it without a
     * reference to this activity.
     */
    public static boolean running = false;

    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_list);

        setTitle(R.string.title_blocked_list);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A copy: BlockedDao.list() is its live cache.
        List<String> ids = new ArrayList<>(BlockedDao.getInstance().list());

        ListView list = (ListView) findViewById(R.id.listBlocked);
        // With no ids, the ListView shows the empty-state text instead of rows.
        list.setEmptyView(findViewById(R.id.textEmptyBlocked));

        adapter = new ArrayAdapter<String>(this, R.layout.blocked_item, ids) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled, so a reused view gets its name and click listener set again
                // below for the new position.
                View view = convertView;
                if (view == null)
                    view = LayoutInflater.from(getContext()).inflate(R.layout.blocked_item, parent, false);

                // Final so the click listener unblocks the id bound to this row at this time.
                final String id = getItem(position);

                TextView name = (TextView) view.findViewById(R.id.textBlockedName);
                name.setText(nameOf(id));

                Button unblock = (Button) view.findViewById(R.id.buttonUnblock);
                unblock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmUnblock(id);
                    }
                });

                return view;
            }
        };
        list.setAdapter(adapter);
    }

    /**
     * The nick of the talk with this profile, or the id when there is no talk.
     */
    private String nameOf(String id) {
        // A failed talk lookup is logged and reported, then falls through to the raw id, so every
        // row gets a label.
        try {
            TalkChat talk = TalkController.getInstance().getTalk(id);
            if (talk != null && talk.getNick() != null && !talk.getNick().isEmpty())
                return talk.getNick();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }
        return id;
    }

    private void confirmUnblock(final String id) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.unblock_title)
                .setMessage(getString(R.string.unblock_confirm, nameOf(id)))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The row is removed only after remove returns without throwing; on an
                            // exception the row stays and the error is logged.
                            BlockProfileController.getInstance().remove(id);
                            // This changes the adapter's copied list and refreshes the ListView;
                            // the DAO's own list is not touched here.
                            adapter.remove(id);
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                            FirebaseCrash.report(e);
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow just finishes this screen, which returns to whatever activity
        // is below it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        running = true;
        // Paired with onPause, which clears the flag and reports offline before calling
        // super.onPause.
        PresenceController.getInstance().changeOnline(true);
    }

    @Override
    protected void onPause() {
        running = false;
        PresenceController.getInstance().changeOnline(false);
        super.onPause();
    }
}
