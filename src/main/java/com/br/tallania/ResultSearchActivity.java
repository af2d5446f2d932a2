/*
 * Lists the profiles from the last search, each with nick, age, gender, online state and a round
 * thumbnail, and opens a chat on a tap. The rows come from a copy taken in onCreate, and the click
 * handler indexes that same copy, so positions match what is shown. openChat builds a fresh
 * TalkChat and Presence from the chosen result and starts ChatActivity with extras marking the
 * talk as new. ChatActivity then inserts it unless that profile already has a talk. The static
 * running flag and online presence follow onResume and onPause.
 */
package com.br.tallania;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.br.tallania.controller.PresenceController;
import com.br.tallania.entity.Presence;
import com.br.tallania.entity.Search;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.type.StatusType;
import com.br.tallania.util.AppUtils;
import com.br.tallania.util.PicassoBigCache;
import com.br.tallania.util.RoundImageTransformation;
import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;
import java.util.List;

/**
 * The profiles of the last list search (PresenceController.getLastSearchResult). A tap opens the
 * chat with that profile, the same way SearchDialog opens one for a single result.
 */
public class ResultSearchActivity extends AppCompatActivity {

    private static final String TAG = "ResultSearchActivity";

    public static boolean running = false;

    /**
     * Passed on to ChatActivity as "total_buscas"; it is 0 when the intent lacks the extra.
     */
    private long totalSearches;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_search);

        setTitle(R.string.title_result_search);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        totalSearches = getIntent().getLongExtra("total_buscas", 0);

        // A copy, because the controller clears and refills its list on the next search.
        final List<Search> results = new ArrayList<>(PresenceController.getInstance().getLastSearchResult());

        ListView list = (ListView) findViewById(R.id.listResultSearch);
        // With no results, the list shows the empty-state text instead of rows.
        list.setEmptyView(findViewById(R.id.textEmptyResultSearch));
        list.setAdapter(new ArrayAdapter<Search>(this, R.layout.result_search_item, results) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                // A recycled convertView is reused, so every field and the image are set again
                // below for the new position.
                if (view == null)
                    view = LayoutInflater.from(getContext()).inflate(R.layout.result_search_item, parent, false);

                Search search = getItem(position);

                TextView nick = (TextView) view.findViewById(R.id.textResultNick);
                TextView details = (TextView) view.findViewById(R.id.textResultDetails);
                ImageView image = (ImageView) view.findViewById(R.id.imageResult);

                nick.setText(search.nick);
                details.setText(describe(getContext(), search));

                // A thumbnail URL is loaded fitted and cropped round, with the default avatar
                // shown while loading and on failure. Loading the default through Picasso in the
                // else branch also replaces any thumbnail request still pending on a recycled
                // view.
                if (!AppUtils.isEmpty(search.imgThumb)) {
                    PicassoBigCache.getInstance().getPicassoBigCache()
                            .load(search.imgThumb)
                            .fit()
                            .transform(RoundImageTransformation.getInstance())
                            .placeholder(R.drawable.default_avatar_round)
                            .error(R.drawable.default_avatar_round)
                            .into(image);
                } else {
                    PicassoBigCache.getInstance().getPicassoBigCache()
                            .load(R.drawable.default_avatar_round)
                            .fit()
                            .into(image);
                }

                return view;
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The index matches the clicked row because the adapter shows this same list.
                openChat(results.get(position));
            }
        });
    }

    /**
     * "25, men - online" or "25, women - offline".
     */
    private static String describe(Context context, Search search) {
        // Gender "H", in any case, shows men. Any other value, including null, shows women.
        String gender = "H".equalsIgnoreCase(search.gender) ? context.getString(R.string.choice_men)
                : context.getString(R.string.choice_women);
        String online = context.getString(search.online ? R.string.result_online : R.string.result_offline);
        // For example, age 25, gender "h" and online true fill the details string with 25, the men
        // label and the online label.
        return context.getString(R.string.result_search_details, search.age, gender, online);
    }

    private void openChat(Search detail) {
        try {
            // A fresh conversation with no messages, no unread count and status SENT.
            TalkChat talkChat = new TalkChat();
            talkChat.setAge(detail.age);
            talkChat.setIdProfile(detail.id);
            talkChat.setBlocked(false);
            talkChat.setGender(detail.gender);
            talkChat.setImageProfile(detail.img);
            talkChat.setImageProfileThumb(detail.imgThumb);
            talkChat.setLastMessage(null);
            talkChat.setLastMessageId(0);
            talkChat.setNews(0);
            talkChat.setNick(detail.nick);
            talkChat.setLastUpdate(System.currentTimeMillis());
            talkChat.setStatus(StatusType.SENT);
            talkChat.setTyping(false);

            // Built from the search result, so ChatActivity can show online or last seen before
            // any Presence event arrives.
            Presence presence = new Presence();
            presence.id = detail.id;
            presence.last = detail.last;
            presence.online = detail.online;

            Intent chat = new Intent(this, ChatActivity.class);
            Bundle extras = new Bundle();
            extras.putSerializable("conversa", talkChat);
            extras.putSerializable("presence", presence);
            // With "nova" true, ChatActivity inserts this talk unless talkingTo already finds the
            // profile.
            extras.putBoolean("nova", true);
            extras.putLong("total_buscas", totalSearches);
            chat.putExtras(extras);
            startActivity(chat);
        } catch (Exception e) {
            // On failure the error is logged and reported, and no chat opens.
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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
        PresenceController.getInstance().changeOnline(true);
    }

    @Override
    protected void onPause() {
        running = false;
        PresenceController.getInstance().changeOnline(false);
        super.onPause();
    }
}
