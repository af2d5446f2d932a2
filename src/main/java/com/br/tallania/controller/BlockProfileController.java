package com.br.tallania.controller;

import android.util.Log;

import com.br.tallania.dao.BlockedDao;
import com.br.tallania.dao.TalkDao;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.User;
import com.br.tallania.events.TalkUpdatedEvent;
import com.br.tallania.service.MQConnectionService;
import com.br.tallania.util.AppUtils;
import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Blocked profiles: kept in BlockedDao, flagged on their talk (bloqueado) and told to the server
 * (profile/block, profile/unblock), which answers with the whole list (act "blocked_list").
 */
public class BlockProfileController {

    private static final String TAG = "BlockProfileController";

    private static BlockProfileController instance;

    private BlockProfileController() {

    }

    public static synchronized BlockProfileController getInstance() {
        if (instance == null) {
            instance = new BlockProfileController();
        }
        return instance;
    }

    public boolean verifyBlocked(String idProfile) {
        if (idProfile == null) {
            return false;
        }
        List<String> blocked = BlockedDao.getInstance().list();
        synchronized (blocked) {
            return blocked.contains(idProfile);
        }
    }

    /**
     * A copy of the blocked profile ids.
     */
    public List<String> list() {
        List<String> blocked = BlockedDao.getInstance().list();
        synchronized (blocked) {
            return new ArrayList<>(blocked);
        }
    }

    /**
     * Blocks the profile of the talk: stored, the talk flagged blocked (TalkUpdatedEvent) and
     * profile/block sent. Sending again for a profile the server already blocks is harmless (the
     * server keeps a set), which is the case when TalkController.sync calls this.
     */
    public void add(TalkChat talk) {
        try {
            if (talk == null || talk.getIdProfile() == null) {
                return;
            }
            String idProfile = talk.getIdProfile();

            BlockedDao.getInstance().add(idProfile);
            setTalkBlocked(idProfile, true, talk);

            sendBlock("profile/block", idProfile);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            FirebaseCrash.report(ex);
        }
    }

    /**
     * Unblocks the profile: removed from the store, the talk unflagged (TalkUpdatedEvent) and
     * profile/unblock sent.
     */
    public void remove(String idProfile) {
        try {
            if (idProfile == null) {
                return;
            }

            BlockedDao.getInstance().remove(idProfile);
            setTalkBlocked(idProfile, false, null);

            sendBlock("profile/unblock", idProfile);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            FirebaseCrash.report(ex);
        }
    }

    /**
     * act "blocked_list": param is a JSON array of the ids the server holds as blocked by me.
     * The local store is made to hold exactly those, and the talks of the ids that changed are
     * flagged accordingly. Nothing is sent back.
     */
    public void receive(String param) {
        try {
            Set<String> server = new HashSet<>();
            if (param != null && !param.trim().isEmpty() && !"null".equals(param.trim())) {
                JSONArray array = new JSONArray(param);
                for (int i = 0; i < array.length(); i++) {
                    if (!array.isNull(i)) {
                        server.add(array.getString(i));
                    }
                }
            }

            List<String> local = list();
            for (String idProfile : local) {
                if (!server.contains(idProfile)) {
                    BlockedDao.getInstance().remove(idProfile);
                    setTalkBlocked(idProfile, false, null);
                }
            }

            for (String idProfile : server) {
                if (!local.contains(idProfile)) {
                    BlockedDao.getInstance().add(idProfile);
                    setTalkBlocked(idProfile, true, null);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            FirebaseCrash.report(ex);
        }
    }

    /**
     * Writes the flag on the talk row and posts TalkUpdatedEvent with the stored talk, or with
     * given (flag set) when the profile has no talk.
     */
    private void setTalkBlocked(String idProfile, boolean blocked, TalkChat given) {
        TalkDao.getInstance().updateBlocked(idProfile, blocked);
        TalkChat talk = TalkDao.getInstance().get(idProfile);
        if (talk == null && given != null) {
            given.setBlocked(blocked);
            talk = given;
        }
        if (talk != null) {
            EventBus.getDefault().post(new TalkUpdatedEvent(talk));
        }
    }

    private void sendBlock(String topic, String idProfile) throws Exception {
        User user = UserController.getInstance().getUser();
        if (user == null || AppUtils.isEmpty(user.id)) {
            Log.e(TAG, topic + ": no user yet, not sent");
            return;
        }

        JSONObject block = new JSONObject();
        block.put("idFrom", user.id);
        block.put("idTo", idProfile);
        MQConnectionService.getInstance().send(topic, block.toString());
    }
}
