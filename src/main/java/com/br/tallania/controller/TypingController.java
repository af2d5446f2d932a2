package com.br.tallania.controller;

import android.util.Log;

import com.br.tallania.dao.TalkDao;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.events.TalkUpdatedEvent;
import com.br.tallania.events.TypingEvent;
import com.google.firebase.crash.FirebaseCrash;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;

/**
 * Remembers, per profile, when it last reported typing (act "typing" on message/<myId>). A profile
 * counts as typing for TYPING_TIMEOUT ms after a typing=true event, or until a typing=false event.
 */
public class TypingController {

    private static final String TAG = "TypingController";

    public static final long TYPING_TIMEOUT = 5000;

    private static TypingController instance;

    private final Map<String, Long> typingSince = new ConcurrentHashMap<>();

    private Timer timer;

    private TypingController() {

    }

    public static synchronized TypingController getInstance() {
        if (instance == null) {
            instance = new TypingController();
        }
        return instance;
    }

    /**
     * Stores or clears the typing time, posts the event itself and a TalkUpdatedEvent for the
     * talk of that profile (when one exists). A typing=true event also schedules a
     * TalkUpdatedEvent for when it expires, so lists drop the typing label without a new event.
     */
    public void receive(TypingEvent event) {
        try {
            if (event == null || event.getIdProfile() == null) {
                return;
            }

            final String idProfile = event.getIdProfile();
            if (event.isTyping()) {
                typingSince.put(idProfile, System.currentTimeMillis());
                scheduleExpire(idProfile);
            } else {
                typingSince.remove(idProfile);
            }

            EventBus.getDefault().post(event);
            postTalkUpdated(idProfile);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    public boolean isTyping(String idProfile) {
        if (idProfile == null) {
            return false;
        }
        Long since = typingSince.get(idProfile);
        if (since == null) {
            return false;
        }
        if (System.currentTimeMillis() - since >= TYPING_TIMEOUT) {
            typingSince.remove(idProfile, since);
            return false;
        }
        return true;
    }

    private void postTalkUpdated(String idProfile) {
        TalkChat talk = TalkDao.getInstance().get(idProfile);
        if (talk != null) {
            talk.setTyping(isTyping(idProfile));
            EventBus.getDefault().post(new TalkUpdatedEvent(talk));
        }
    }

    private synchronized void scheduleExpire(final String idProfile) {
        if (timer == null) {
            timer = new Timer("TypingController", true);
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // A newer typing=true event keeps the profile typing: only the last one
                    // to expire refreshes the talk.
                    if (typingSince.containsKey(idProfile) && !isTyping(idProfile)) {
                        postTalkUpdated(idProfile);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    FirebaseCrash.report(e);
                }
            }
        }, TYPING_TIMEOUT + 100);
    }
}
