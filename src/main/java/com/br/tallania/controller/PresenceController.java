/*
 * Keeps the app's presence on the message broker and runs profile searches in two modes: a paged
 * list mode and a one-profile-at-a-time mode. changeOnline connects the broker and sends presence
 * at most once every 30 seconds; going offline arms a one-shot timer that later closes the
 * connection. searchList and search publish a SearchRequest to "profile/search", and receiveSearch
 * handles the reply, filtering out the user, profiles already seen, blocked profiles and
 * out-of-range ages. The static paging offset, the seen-id list and the one-minute result cache
 * are shared across calls, so a search and its reply have to be handled in order.
 */
package com.br.tallania.controller;

import android.preference.PreferenceManager;
import android.util.Log;

import com.br.tallania.MyApplication;
import com.br.tallania.entity.ResultSearchList;
import com.br.tallania.entity.Search;
import com.br.tallania.entity.SearchRequest;
import com.br.tallania.entity.SearchType;
import com.br.tallania.entity.User;
import com.br.tallania.entity.UserConfig;
import com.br.tallania.entity.UserDetail;
import com.br.tallania.events.ResultSearchEvent;
import com.br.tallania.events.ResultSearchListEvent;
import com.br.tallania.service.MQConnectionService;
import com.br.tallania.util.AppConstants;
import com.br.tallania.util.AppUtils;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/**
 * Controlador responsável pelos protocolos de Presença, conexão e desconexão, na
 * aplicação.
 */
public class PresenceController {

    private static PresenceController instance = null;
    private static final String TAG = "PresenceController";
    /**
     * Size of the last raw page from the server, before filtering; evalSearch compares it with
     * limit to tell whether the end of the results was reached.
     */
    private static long lastResultCount;
    /**
     * Paging offset used by search(); receiveSearch advances it by limit after each single-mode
     * page, and evalSearch resets it to 0.
     */
    private static int skip;
    /**
     * Page size sent in every request; it is public and static, so changing it affects all later
     * searches and the end-of-results check.
     */
    public static int limit = 20;
    /**
     * Holds the last single-mode page under the key "lastSearch" for one minute after it is
     * written, so repeated search() calls can be answered locally without a request.
     */
    private static Cache<String, List<Search>> cache = CacheBuilder.newBuilder().
            expireAfterWrite(1, TimeUnit.MINUTES).build();
    /**
     * Time of the last presence message in epoch milliseconds; 0 means the next online call sends
     * presence right away.
     */
    private long lastPresenceSend;
    private Timer timerDisconnect;
    /**
     * True while a disconnect task is scheduled and not yet run or cancelled; startDisconnect and
     * cancelDisconnect rely on it.
     */
    private boolean timerDisconnectRunning = false;
    private List<Search> lastSearchResult = new ArrayList<>();
    /**
     * Ids already handled in the current search round; it prevents duplicates across pages until a
     * fresh searchList(0) or an end-of-results reset clears it.
     */
    private List<String> lastSearchIds = new ArrayList<>();

    private PresenceController() {

    }

    /**
     * Implementa o padrão SINGLETON
     *
     * @return instância da classe
     */
    public static PresenceController getInstance() {
        if (instance == null) {
            instance = new PresenceController();
        }

        return instance;
    }

    /**
     * Obtem o tamanho da última lista de resultado de busca
     *
     * @return
     */
    public long getLastResultCount() {
        return lastResultCount;
    }

    /**
     * Obtem a última lista de resultado de busca
     *
     * @return
     */
    public List<Search> getLastSearchResult() {
        return lastSearchResult;
    }

    /**
     * Variável de controle do limite de resultados, default 20
     *
     * @return
     */
    public int getLimit() {
        return limit;
    }

    /**
     * Errors are reported and logged rather than thrown, so callers can call this freely from
     * lifecycle callbacks.
     */
    public void changeOnline(boolean online) {
        try {
            if (online) {
                MQConnectionService.getInstance().connect(false);

                // Coming online cancels any pending disconnect, so a quick offline then online
                // switch keeps the connection.
                cancelDisconnect();

                Calendar calendar = Calendar.getInstance();
                // Cutoff is 30 seconds ago; with a send at t=0, a call at t=20s sees the cutoff at
                // t=-10s, which is not after the last send, so no presence goes out; a call at
                // t=40s does send.
                calendar.add(Calendar.SECOND, -30);

                if (lastPresenceSend < calendar.getTimeInMillis()) {
                    MQConnectionService.getInstance().sendPresence();
                    lastPresenceSend = System.currentTimeMillis();
                }
            } else {
                // Closing is delayed 3 seconds, and the timer's task closes only if
                // AppUtils.userOnline() is false by then.
                startDisconnect(3, true);
            }
        } catch (Exception ex) {
            FirebaseCrash.report(ex);
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Runs after UserController.init completes, so the user is loaded when the reply is processed.
     */
    public void receiveSearch(final ResultSearchList list) {
        UserController.getInstance().init(new UserController.CreateUserListener() {
            @Override
            public void onComplete() {
                User user = UserController.getInstance().getUser();

                if (AppConstants.SHOW_RESULT_IN_LIST) {
                    // When this preference is set, profiles with an existing talk are left out of
                    // the list.
                    boolean prefHideTalked = PreferenceManager
                            .getDefaultSharedPreferences(MyApplication.getAppContext())
                            .getBoolean("hide_talked_setting", false);
                    List<Search> result = list.result;
                    if (result == null) {
                        result = new ArrayList<>();
                    }
                    // This counts the raw page size before any filtering.
                    lastResultCount = result.size();
                    // Results are appended to lastSearchResult, which searchList cleared before
                    // the request; the posted event therefore carries only this page's accepted
                    // profiles.
                    for (Search objSearch : result) {
                        // Skips the user's own profile and any id already seen in this round; new
                        // ids are recorded before the later filters, so a filtered profile is not
                        // checked again.
                        if (objSearch.id.equals(user.id) || lastSearchIds.contains(objSearch.id)) {
                            continue; // Não considerar esse usuário
                        } else {
                            lastSearchIds.add(objSearch.id);
                        }

                        // This skips a profile only when the preference is on and a talk with it
                        // already exists.
                        if (prefHideTalked && TalkController.getInstance().talkingTo(objSearch.id)) {
                            continue; // Esse resultado já está na lista de Talks
                        }

                        if (BlockProfileController.getInstance().verifyBlocked(objSearch.id)) {
                            continue; // Usuário está bloqueado ou foi bloqueado
                        }

                        // Both age bounds are inclusive; with a range of 18 to 30, ages 18 and 30
                        // pass and 31 does not.
                        if (user.userConfig.ageFrom <= objSearch.age && objSearch.age <= user.userConfig.ageTo) {
                            lastSearchResult.add(objSearch);
                        }
                    }

                    ResultSearchListEvent event = new ResultSearchListEvent();
                    event.setResultSearchList(lastSearchResult);
                    event.setToken(list.token);
                    EventBus.getDefault().post(event);
                } else {
                    try {
                        List<Search> result = list.result;
                        if (result == null) {
                            result = new ArrayList<>();
                        }

                        // Caches the raw, unfiltered page, so a later search() can keep picking
                        // from it without a new request.
                        cache.put("lastSearch", result);
                        lastResultCount = result.size();
                        // Moves the offset to the next page, for example from 0 to 20, for the
                        // next request from search().
                        skip += limit;

                        evalSearch(result, list.token, false);
                    } catch (Exception ex) {
                        FirebaseCrash.report(ex);
                    }
                }
            }
        });
    }

    /**
     * Returns the request token, or null when the user, its config or its detail is missing, or
     * when there is no location; in the last case an empty ResultSearchListEvent is posted
     * instead.
     */
    public String searchList(int skip) throws Exception {
        String token = null;

        User user = UserController.getInstance().getUser();
        if (user != null && user.userConfig != null && user.userDetail != null) {
            UserConfig userConfig = user.userConfig;
            UserDetail userDetail = user.userDetail;
            if (userConfig != null && userDetail != null) {
                lastResultCount = 0;
                lastSearchResult.clear();
                // A skip of 0 starts a new round, so the seen ids are forgotten; later pages keep
                // them to avoid duplicates.
                if (skip == 0) {
                    lastSearchIds.clear();
                }

                // Coordinates of exactly 0 and 0 count as no location; only a language search can
                // go ahead without one.
                if (!AppConstants.SEARCH_TYPE.equals(SearchType.BY_LANGUAGE)
                        && userConfig.latitude == 0 && userConfig.longitude == 0) {
                    EventBus.getDefault().post(new ResultSearchListEvent());
                } else {
                    boolean prefSearchLanguage = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).
                            getBoolean("prefSearchLanguage", false);

                    // The preference is sent as the integer 1 or 0 in the global field.
                    int global = prefSearchLanguage ? 1 : 0;

                    SearchRequest request = new SearchRequest();
                    request.setToken(UUID.randomUUID().toString());
                    request.setSkip(skip);
                    request.setLimit(limit);
                    request.setAgeFrom(userConfig.ageFrom);
                    request.setAgeTo(userConfig.ageTo);
                    request.setGenderSearch(userConfig.genderSearch);
                    request.setGlobal(global);
                    request.setLanguage(userDetail.language);
                    request.setIdProfile(user.id);
                    request.setType(AppConstants.SEARCH_TYPE.getVal());
                    request.setLatitude(userConfig.latitude);
                    request.setLongitude(userConfig.longitude);
                    request.setMaxDistance(0);

                    // The config value must equal "true", ignoring case; any other value,
                    // including null, leaves the flag unset.
                    if ("true".equalsIgnoreCase(ConfigController.getInstance().getConfig("search_online"))) {
                        request.setOnlines(true);
                    }

                    if ("true".equalsIgnoreCase(ConfigController.getInstance().getConfig("search_with_image"))) {
                        request.setWithImage(true);
                    }

                    MQConnectionService.getInstance().send("profile/search", AppUtils.gson().toJson(request));

                    token = request.getToken();
                }
            }
        }

        return token;
    }

    /**
     * Answers from the cached page while it is still valid, and returns null then, since no
     * request is sent; otherwise it sends a request at the current static offset and returns its
     * token.
     */
    public String search(int searchType) {
        String token = null;

        User user = UserController.getInstance().getUser();
        if (user != null && user.userConfig != null && user.userDetail != null) {
            UserConfig userConfig = user.userConfig;
            UserDetail userDetail = user.userDetail;
            if (userConfig != null && userDetail != null) {
                boolean prefSearchLanguage = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).
                        getBoolean("prefSearchLanguage", false);

                int global = prefSearchLanguage ? 1 : 0;

                if (!cache.asMap().containsKey("lastSearch")) {
                    if (!AppConstants.SEARCH_TYPE.equals(SearchType.BY_LANGUAGE)
                            && userConfig.latitude == 0 && userConfig.longitude == 0) {
                        EventBus.getDefault().post(new ResultSearchEvent());
                    } else {
                        SearchRequest request = new SearchRequest();
                        request.setToken(UUID.randomUUID().toString());
                        request.setSkip(skip);
                        request.setLimit(limit);
                        request.setAgeFrom(userConfig.ageFrom);
                        request.setAgeTo(userConfig.ageTo);
                        request.setGenderSearch(userConfig.genderSearch);
                        request.setGlobal(global);
                        request.setLanguage(userDetail.language);
                        request.setIdProfile(user.id);
                        request.setType(searchType);
                        request.setLatitude(userConfig.latitude);
                        request.setLongitude(userConfig.longitude);
                        request.setMaxDistance(0);

                        // Without the online-search menu, every request asks for online profiles
                        // only; with the menu, the server config decides.
                        if (AppConstants.SHOW_MENU_SEARCH_ONLINE) {
                            if ("true".equalsIgnoreCase(ConfigController.getInstance().getConfig("search_online"))) {
                                request.setOnlines(true);
                            }
                        } else {
                            request.setOnlines(true);
                        }

                        if ("true".equalsIgnoreCase(ConfigController.getInstance().getConfig("search_with_image"))) {
                            request.setWithImage(true);
                        }

                        MQConnectionService.getInstance().send("profile/search", AppUtils.gson().toJson(request));

                        token = request.getToken();
                    }
                } else {
                    List<Search> result = cache.getIfPresent("lastSearch");

                    // The cached page is evaluated with a null token and fromCache set, so an
                    // empty pick also clears the cache.
                    evalSearch(result, null, true);
                }
            }
        }

        return token;
    }

    /**
     * Picks the first result that is not the user, not seen yet, not in a talk, not blocked and
     * within the age range, and posts it; every id visited before the pick is marked as seen.
     */
    private void evalSearch(List<Search> result, String token, boolean fromCache) {
        User user = UserController.getInstance().getUser();

        Search found = null;
        for (Search objSearch : result) {
            if (objSearch.id.equals(user.id)
                    || lastSearchIds.contains(objSearch.id)) {
                continue;
            } else {
                lastSearchIds.add(objSearch.id);

                // Verifica se não existe nenhuma conversa em andamento
                if (!TalkController.getInstance().talkingTo(objSearch.id)) {
                    if (!BlockProfileController.getInstance().verifyBlocked(objSearch.id)) {
                        if (user.userConfig.ageFrom <= objSearch.age && objSearch.age <= user.userConfig.ageTo) {
                            found = objSearch;
                            break;
                        }
                    }
                }
            }
        }

        if (found != null) {
            ResultSearchEvent event = new ResultSearchEvent();
            event.setIdProfile(found.id);
            event.setSearch(found);
            EventBus.getDefault().post(event);
        } else {
            // A short page, for example 12 results when limit is 20, means the server has no more,
            // so the round restarts from offset 0 with no seen ids.
            if (lastResultCount < limit) {
                lastSearchIds.clear();
                lastResultCount = 0;
                skip = 0;
            }

            if (fromCache) {
                // The cached page held no usable profile, so it is dropped and the next search()
                // goes to the server.
                cache.invalidateAll();
            }

            // An event with no profile tells listeners that nothing was found; its token is null
            // when the cache was used.
            ResultSearchEvent event = new ResultSearchEvent();
            event.setToken(token);
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Does nothing when no disconnect is pending; clearing the flag lets startDisconnect schedule
     * again.
     */
    public void cancelDisconnect() {
        try {
            if (timerDisconnectRunning) {
                Log.d(TAG, "stop disconnect");
                timerDisconnect.purge();
                timerDisconnect.cancel();
                timerDisconnectRunning = false;
            }
        } catch (Exception ex) {
            FirebaseCrash.report(ex);
            Log.e(TAG, "cancelDisconnect", ex);
        }
    }

    /**
     * Does nothing while a disconnect is already pending, so repeated offline calls do not push
     * the deadline back; 3 seconds becomes a 3000 ms delay.
     */
    public void startDisconnect(int seconds, boolean updatePresenceStatus) {
        try {
            if (!timerDisconnectRunning) {
                Log.d(TAG, "start disconnect");
                timerDisconnect = new Timer();
                timerDisconnect.schedule(new TimerDisconnect(updatePresenceStatus), (seconds * 1000));
                timerDisconnectRunning = true;
            }
        } catch (Exception ex) {
            FirebaseCrash.report(ex);
            Log.e(TAG, "startDisconnect", ex);
        }
    }

    /**
     * One-shot task that closes the broker connection if the user is still offline when it fires.
     */
    class TimerDisconnect extends TimerTask {

        /**
         * Stored from the constructor, but run does not read it.
         */
        boolean updateStatus;
        /**
         * Captured when the task is built; startDisconnect assigns the new Timer before creating
         * the task, so this is the timer that runs it.
         */
        final Timer timer = timerDisconnect;

        public TimerDisconnect(boolean updateStatus) {
            this.updateStatus = updateStatus;
        }

        @Override
        public void run() {
            Log.d(TAG, "timer disconnect connection");
            try {
                // Forgetting the last send makes the next changeOnline(true) send presence right
                // away.
                lastPresenceSend = 0;
                // The flag is false if cancelDisconnect ran after this task had already started,
                // and in that case the connection is left open.
                if (timerDisconnectRunning) {
                    if (!AppUtils.userOnline()) {
                        MQConnectionService.getInstance().close();
                    }
                }
            } catch (Exception e) {
                FirebaseCrash.report(e);
                Log.e(TAG, "Error close connection", e);
            } finally {
                // The flag is cleared even when closing fails, so a later startDisconnect can
                // schedule again; a newer timer keeps its own flag. The fired timer's thread ends.
                if (timerDisconnect == timer) timerDisconnectRunning = false;
                timer.cancel();
            }
        }
    }
}
