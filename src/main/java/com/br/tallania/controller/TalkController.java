/*
 * Manages the local list of conversations (talks) with other profiles: records in TalkDao are
 * created, updated and deleted here, matching messages go to the broker on "talk/..." topics, and
 * EventBus events tell listeners about each change. Talks are keyed by the other profile's id, and
 * the broker subscription for that profile is kept in step with the local record. Other
 * controllers use talkingTo to filter search results. Most methods report errors to FirebaseCrash
 * instead of throwing, so a failure stops the remaining steps without telling the caller.
 */
package com.br.tallania.controller;

import android.util.Log;

import com.br.tallania.dao.TalkDao;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.UnreadCount;
import com.br.tallania.entity.User;
import com.br.tallania.entity.UserDetail;
import com.br.tallania.entity.type.StatusType;
import com.br.tallania.events.TalkAddedEvent;
import com.br.tallania.events.TalkDeletedEvent;
import com.br.tallania.events.TalkUpdatedEvent;
import com.br.tallania.service.MQConnectionService;
import com.br.tallania.util.AppUtils;
import com.br.tallania.util.SerialUtils;
import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Controlador responsável pelo gerenciamento das Conversas na aplicação
 */
public class TalkController {

    private static final String TAG = "TalkController";

    private static TalkController instance;
    /**
     * Maximum number of talks read from the DAO cache for a list.
     */
    private static final int CACHE_LOAD_LIMIT = 20;

    private TalkController() {

    }

    /**
     * Implementa o padrão SINGLETON
     *
     * @return instância da classe
     */
    public static TalkController getInstance() {
        if (instance == null) {
            instance = new TalkController();
        }

        return instance;
    }

    public TalkChat getTalk(String id) {
        return TalkDao.getInstance().get(id);
    }

    /**
     * True when a talk with this profile is stored locally.
     */
    public boolean talkingTo(String id) {
        return getTalk(id) != null;
    }

    /**
     * Creates a talk from the incoming profile details, or only refreshes the details when a talk
     * with this profile already exists.
     */
    public void receive(String idProfile, UserDetail userDetail) {
        try {
            TalkChat t = getTalk(idProfile);
            if (t != null) {
                // Pode ter acontecido recebido de mensagem de troca de foto de perfil, neste caso
                // só altera os parametros do talk chat do idProfile
                changeProfileListener(idProfile, userDetail);
            } else {
                TalkChat newTalk = new TalkChat();
                newTalk.setIdProfile(idProfile);
                newTalk.setNick(userDetail.nick);
                newTalk.setImageProfile(userDetail.imgProfile);
                newTalk.setImageProfileThumb(userDetail.imgProfileThumb);
                newTalk.setAge(userDetail.age);
                newTalk.setGender(userDetail.gender);
                TalkDao.getInstance().insert(newTalk);

                // Subscribing after the insert keeps updates for this profile coming in while the
                // talk exists.
                MQConnectionService.getInstance().subscribeProfile(idProfile);
                EventBus.getDefault().post(new TalkAddedEvent(newTalk));
            }
        } catch (Exception ex) {
            FirebaseCrash.log(ex.getMessage());
            FirebaseCrash.report(ex);
        }
    }

    /**
     * Expects msg to be a JSON array of talk objects; an error in any element stops the loop, and
     * elements already inserted stay stored.
     */
    public void sync(String msg) {
        try {
            JsonParser parser = new JsonParser();
            JsonArray list = parser.parse(msg).getAsJsonArray();

            for (int i = 0; i < list.size(); i++) {
                JsonElement json = list.get(i);
                TalkChat t = AppUtils.gson().fromJson(json, TalkChat.class);
                // Only unknown profiles are inserted and announced; existing talks are left
                // unchanged.
                if (getTalk(t.getIdProfile()) == null) {
                    TalkDao.getInstance().insert(t);
                    EventBus.getDefault().post(new TalkAddedEvent(t));
                }

                // The blocked flag is passed to BlockProfileController for every element,
                // including talks that already existed locally.
                if (t.isBlocked()) {
                    BlockProfileController.getInstance().add(t);
                }
            }
        } catch (Exception ex) {
            FirebaseCrash.log(ex.getMessage());
            FirebaseCrash.report(ex);
        }
    }

    public void insert(TalkChat t) {
        try {
            // An id above 0 means the talk is already stored, so only its details are updated;
            // otherwise the server is told to create it and it is inserted locally.
            if (t.getId() > 0) {
                TalkDao.getInstance().updateDetail(t);
                EventBus.getDefault().post(new TalkUpdatedEvent(t));
            } else {
                sendCreateTalkOnly(t.getIdProfile());
                TalkDao.getInstance().insert(t);
                EventBus.getDefault().post(new TalkAddedEvent(t));
            }
            // The profile is subscribed in both cases.
            MQConnectionService.getInstance().subscribeProfile(t.getIdProfile());
        } catch (Exception ex) {
            FirebaseCrash.report(ex);
        }
    }

    /**
     * Waits for UserController.init before sending, since the payload needs the user's id.
     */
    public void sendCreateTalkOnly(final String idProfile) {
        UserController.getInstance().init(new UserController.CreateUserListener() {
            @Override
            public void onComplete() {
                try {
                    User user = UserController.getInstance().getUser();
                    JSONObject talk = new JSONObject();
                    talk.put("from", user.id);
                    talk.put("to", idProfile);

                    MQConnectionService.getInstance().send("talk/create", talk.toString());

                    // The status becomes SENT only after send returns without an exception.
                    TalkDao.getInstance().modifyStatus(idProfile, StatusType.SENT);
                } catch (Exception ex) {
                    FirebaseCrash.report(ex);
                }
            }
        });
    }

    public UnreadCount talksUnreadCount() {
        return TalkDao.getInstance().getUnreadCount();
    }

    /**
     * Subscribes every profile among the loaded talks, walking from the last to the first, and
     * returns the list as loaded from the DAO; a failed subscription is reported and the loop
     * continues.
     */
    public List<TalkChat> list() {
        List<TalkChat> list = TalkDao.getInstance().loadCache(CACHE_LOAD_LIMIT);
        List<TalkChat> listCloned = new ArrayList<>();

        try {
            for (int i = list.size() - 1; i >= 0; i--) {
                TalkChat talkChat = list.get(i);
                listCloned.add(SerialUtils.cloneObject(talkChat));
                try {
                    MQConnectionService.getInstance().subscribeProfile(talkChat.getIdProfile());
                } catch (Exception ex) {
                    FirebaseCrash.report(ex);
                }
            }
        } catch (Exception ex) {
            FirebaseCrash.report(ex);
        }

        return list;
    }

    /**
     * Same as list for favourite talks, but without an outer catch around the loop.
     */
    public List<TalkChat> listFavorites() {
        List<TalkChat> list = TalkDao.getInstance().loadCacheFavorites(CACHE_LOAD_LIMIT);
        List<TalkChat> listCloned = new ArrayList<>();

        for (int i = list.size() - 1; i >= 0; i--) {
            TalkChat talkChat = list.get(i);
            listCloned.add(SerialUtils.cloneObject(talkChat));
            try {
                MQConnectionService.getInstance().subscribeProfile(talkChat.getIdProfile());
            } catch (Exception ex) {
                FirebaseCrash.report(ex);
            }
        }

        return list;
    }

    /**
     * Clears both image fields of the first cached talk whose thumbnail URL matches, ignoring
     * case; a null URL matches nothing.
     */
    public void removeTalkImage(String urlImg) {
        User u = UserController.getInstance().getUser();

        if (u != null) {
            List<TalkChat> talks = TalkDao.getInstance().cache();
            for (TalkChat t : talks) {
                if (t.getImageProfileThumb() != null && urlImg != null && t.getImageProfileThumb().equalsIgnoreCase(urlImg)) {
                    t.setImageProfile("");
                    t.setImageProfileThumb("");
                    TalkDao.getInstance().updateDetail(t);
                    EventBus.getDefault().post(new TalkUpdatedEvent(t));
                    break;
                }
            }
        }
    }

    /**
     * Copies image, thumbnail, age, nick and gender from the details; nothing happens when no talk
     * exists for the profile.
     */
    public void changeProfileListener(String idProfile, UserDetail userDetail) {
        try {
            TalkChat talkChat = TalkDao.getInstance().get(idProfile);
            if (talkChat != null) {
                talkChat.setImageProfile(userDetail.imgProfile);
                talkChat.setImageProfileThumb(userDetail.imgProfileThumb);
                talkChat.setAge(userDetail.age);
                talkChat.setNick(userDetail.nick);
                talkChat.setGender(userDetail.gender);
                TalkDao.getInstance().updateDetail(talkChat);

                EventBus.getDefault().post(new TalkUpdatedEvent(talkChat));
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            FirebaseCrash.report(ex);
        }
    }

    /**
     * Removes the talk's messages, then the local talk, then unsubscribes and tells the server; if
     * a step throws, the later steps and the deleted event are skipped.
     */
    public void delete(TalkChat t) {
        try {
            String idProfile = t.getIdProfile();

            MessageController.getInstance().cleanChat(idProfile);
            TalkDao.getInstance().delete(idProfile);

            JSONObject delete = new JSONObject();
            delete.put("idFrom", UserController.getInstance().getUser().id);
            delete.put("idTo", idProfile);

            MQConnectionService.getInstance().unsubscribeProfile(idProfile);
            MQConnectionService.getInstance().send("talk/delete", delete.toString());

            EventBus.getDefault().post(new TalkDeletedEvent(t));
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            FirebaseCrash.report(ex);
        }
    }

    public void removeLastMessage(String idProfile) {
        try {
            // A null message with increment false clears the talk's last-message preview.
            TalkDao.getInstance().updateLastMessage(null, idProfile, false);

            TalkChat talkChat = TalkDao.getInstance().get(idProfile);
            if (talkChat != null) {
                EventBus.getDefault().post(new TalkUpdatedEvent(talkChat));
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    public void updateFavorite(String idProfile, boolean favorite) {
        try {
            // The local favourite flag is written first; the server message and the event follow
            // only if the talk is found afterwards.
            TalkDao.getInstance().updateFavorite(idProfile, favorite);

            TalkChat talkChat = TalkDao.getInstance().get(idProfile);
            if (talkChat != null) {
                JSONObject update = new JSONObject();
                update.put("idFrom", UserController.getInstance().getUser().id);
                update.put("idTo", idProfile);
                update.put("favorite", favorite);

                MQConnectionService.getInstance().send("talk/favorite", update.toString());

                EventBus.getDefault().post(new TalkUpdatedEvent(talkChat));
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            FirebaseCrash.report(ex);
        }
    }

    /**
     * The increment flag is passed through to the DAO, and the event carries the talk as read back
     * after the update.
     */
    public void updateLastMessage(MessageChat lastMessage, boolean increment) {
        try {
            TalkDao.getInstance().updateLastMessage(lastMessage, lastMessage.getIdProfile(), increment);
            EventBus.getDefault().post(new TalkUpdatedEvent(TalkDao.getInstance().get(lastMessage.getIdProfile())));
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            FirebaseCrash.report(ex);
        }
    }

    public void markRead(String idProfile) {
        try {
            TalkChat talkChat = TalkDao.getInstance().get(idProfile);
            // Works only when the talk has a positive count of new messages, which avoids marking
            // messages again on every open.
            if (talkChat != null && talkChat.getNews() > 0) {
                Log.d(TAG, "marcar lida");
                TalkDao.getInstance().resetNews(idProfile);
                List<MessageChat> msgs = MessageController.getInstance().list(idProfile);
                for (MessageChat m : msgs) {
                    // Only messages from the other side that are not already OTHER_VISUALIZED are
                    // updated.
                    if (!m.isMine() && (!m.getStatus().equals(StatusType.OTHER_VISUALIZED))) {
                        MessageController.getInstance().updateReceivedMessage(m);
                    }
                }
                EventBus.getDefault().post(new TalkUpdatedEvent(TalkDao.getInstance().get(idProfile)));
            } else {
                Log.d(TAG, "nada para atualizar");
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            FirebaseCrash.report(ex);
        }
    }
}
