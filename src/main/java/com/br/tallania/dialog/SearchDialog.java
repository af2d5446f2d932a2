/*
 * Runs a partner search behind a cancelable loading dialog and waits for the answer on the
 * EventBus. onCreateDialog registers this instance, shows the loader and sends a list or single
 * search, depending on AppConstants.SHOW_RESULT_IN_LIST; it keeps the returned token. The two
 * main-thread subscribers take only events that match that token while not cancelled. An empty
 * answer retries the request on a background thread after a pause. A real answer dismisses the
 * loader and unregisters. A list result goes to the callback with the search count. A single
 * result becomes a TalkChat and a Presence handed to ChatActivity.
 */
package com.br.tallania.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.br.tallania.ChatActivity;
import com.br.tallania.R;
import com.br.tallania.controller.PresenceController;
import com.br.tallania.entity.Presence;
import com.br.tallania.entity.Search;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.type.StatusType;
import com.br.tallania.events.ResultSearchEvent;
import com.br.tallania.events.ResultSearchListEvent;
import com.br.tallania.util.AppConstants;
import com.google.firebase.crash.FirebaseCrash;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchDialog extends BaseDialog {

    /**
     * Token of the latest request. Each retry overwrites it from a background thread, so only the
     * newest request's results match.
     */
    private String token;
    /**
     * Set by either cancel path and cleared at the start of each onCreateDialog. While true,
     * incoming results are ignored.
     */
    private boolean cancel = false;
    /**
     * Kept across calls so a second onCreateDialog while the loader is still up reuses it instead
     * of stacking another dialog.
     */
    private Dialog alert;
    /**
     * Static, so it counts onCreateDialog calls over all instances for the life of the process and
     * is never reset. Background retries do not add to it.
     */
    private static int count = 0;
    private static final String TAG = "SearchDialog";


    public SearchDialog(Context context, CallbackDialog callback) {
        super(context, null, callback);
    }

    @Override
    public Dialog onCreateDialog() {
        cancel = false;
        // Registered on every call. Cancel, the cancel button and a result unregister it.
        EventBus.getDefault().register(this);

        LayoutInflater layoutInflater = LayoutInflater.from(this.context);
        View promptView = layoutInflater.inflate(R.layout.loader_main, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.context);

        alertDialogBuilder.setView(promptView);

        alertDialogBuilder
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        EventBus.getDefault().unregister(SearchDialog.this);
                        cancel = true;
                    }
                }).setNegativeButton(context.getResources().getText(R.string.btn_cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        EventBus.getDefault().unregister(SearchDialog.this);
                        cancel = true;
                        // The cancel listener does not dismiss, since cancel already closes the
                        // dialog. The negative button dismisses the stored dialog itself.
                        alert.dismiss();
                    }
                });


        if (alert == null || !alert.isShowing()) {
            alert = alertDialogBuilder.create();
            alert.show();
        }

        count++;
        // If the request throws, it is reported and `token` keeps its previous value while the
        // loader stays open.
        try {

            if (AppConstants.SHOW_RESULT_IN_LIST) {
                token = PresenceController.getInstance().searchList(0);
            } else {
                token = PresenceController.getInstance().search(AppConstants.SEARCH_TYPE.getVal());
            }
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }
        // Returns null because the dialog has already been shown here and is kept in `alert`.
        return null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResultSearchList(ResultSearchListEvent event) {
        try {
            // Results for an older token or after cancel are ignored. Each retry replaces the
            // token, so replies to earlier requests are dropped; a null token (no location yet)
            // is accepted.
            if (!cancel && (event.getToken() == null || event.getToken().equals(token)))
                if (event.getResultSearchList().isEmpty()) {
                    // no result yet: search again after a pause
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Waits 2.5 seconds off the main thread before asking again. The
                                // new token replaces the old one when the call returns.
                                Thread.sleep(2500);
                                token = PresenceController.getInstance().searchList(0);
                            } catch (Exception e) {

                            }
                        }
                    }).start();
                } else {
                    if (alert != null && alert.isShowing())
                        alert.dismiss();
                    EventBus.getDefault().unregister(this);
                    // The callback receives a one-element array holding the running search count.
                    // No activity is started on this path.
                    callback.done(new Object[]{count});
                }
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResultSearch(ResultSearchEvent event) {
        try {
            // As in the list search, a null token is accepted as a match.
            if (!cancel && (event.getToken() == null || event.getToken().equals(token)))
                if (event.getSearch() == null) {
                    // no result yet: search again after a pause
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Single searches retry after 1.5 seconds, using the same search
                                // type as the first request.
                                Thread.sleep(1500);
                                token = PresenceController.getInstance().search(AppConstants.SEARCH_TYPE.getVal());
                            } catch (Exception e) {

                            }
                        }
                    }).start();
                } else {
                    if (alert != null && alert.isShowing())
                        alert.dismiss();
                    Search detail = event.getSearch();


                    // The new conversation starts with fresh chat state: no last message, zero
                    // unread, not blocked, not typing, status SENT, stamped with the current time.
                    TalkChat talkChat = new TalkChat();

                    talkChat.setAge(detail.age);
                    // The profile id comes from the event, not from `detail.id`.
                    talkChat.setIdProfile(event.getIdProfile());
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


                    // Only the last-seen time and online flag are copied; the presence id stays
                    // null.
                    Presence presence = new Presence();
                    presence.last = detail.last;
                    presence.online = detail.online;


                    Intent chat = new Intent(context, ChatActivity.class);
                    Bundle extras = new Bundle();
                    // ChatActivity receives the conversation, the presence, a true "nova" flag and
                    // the search count widened to long.
                    extras.putSerializable("conversa", talkChat);
                    extras.putSerializable("presence", presence);
                    extras.putBoolean("nova", true);
                    extras.putLong("total_buscas", count);
                    chat.putExtras(extras);
                    // Unregistered before the activity starts, so later results for this token are
                    // no longer delivered here.
                    EventBus.getDefault().unregister(this);
                    context.startActivity(chat);
                }
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }
    }

}
