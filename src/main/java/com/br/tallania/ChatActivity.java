/*
 * Runs the conversation screen for one peer profile. onCreate reads the talk and presence from the
 * intent extras and stores a new talk when a search opened it. It then fills a RecyclerView from
 * the stored messages and wires up sending text, typing signals and picture attachments.
 * Main-thread EventBus handlers keep the action-bar subtitle (presence or typing) and the message
 * list current; reload re-reads the store and carries image transfer state over. onResume and
 * onPause publish which chat is in front through CHAT_OPENED_ID and running, mark the talk read
 * and toggle online presence, and onDestroy unregisters and drops the pending typing check.
 */
package com.br.tallania;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.br.tallania.controller.BlockProfileController;
import com.br.tallania.controller.MessageController;
import com.br.tallania.controller.PresenceController;
import com.br.tallania.controller.TalkController;
import com.br.tallania.controller.TypingController;
import com.br.tallania.controller.UserController;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.MessageTypeImage;
import com.br.tallania.entity.Presence;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.type.MessageType;
import com.br.tallania.entity.type.StatusType;
import com.br.tallania.events.MessageUpdatedEvent;
import com.br.tallania.events.TypingEvent;
import com.br.tallania.service.MQConnectionService;
import com.br.tallania.task.UploadImageMessageTask;
import com.br.tallania.util.AppUtils;
import com.br.tallania.util.NotificationChat;
import com.br.tallania.widget.adapter.MessagesAdapter;
import com.google.firebase.crash.FirebaseCrash;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * The chat with one profile: its messages, sending text and pictures, the marks of my messages,
 * the peer's presence and typing, and blocking the profile.
 */
public class ChatActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    private static final String TAG = "ChatActivity";

    private static final int RC_PICK_IMAGE = 300;
    private static final int RC_STORAGE_PERMS_CHAT = 102;
    /**
     * Typing is sent to the peer at most once in this interval. The peer's typing label is checked
     * again just after TypingController lets it expire (5 s).
     */
    private static final long TYPING_SEND_INTERVAL = 3000;
    /**
     * The extra 100 ms puts each check just past the expiry, so a peer who sent one signal and
     * stopped reads as no longer typing by then.
     */
    private static final long TYPING_CHECK = TypingController.TYPING_TIMEOUT + 100;

    /**
     * Id of the profile whose chat is in front; "" when none. MQConnectionService posts presences
     * only for it.
     */
    public static String CHAT_OPENED_ID = "";
    /**
     * Set only between onResume and onPause. onMessageUpdated needs it together with
     * CHAT_OPENED_ID before it marks incoming messages read.
     */
    public static boolean running = false;

    /**
     * Replaced in onCreate by the stored talk when one exists, so later sends and uploads use the
     * stored record.
     */
    private TalkChat talk;
    private String idProfile;
    private Presence presence;

    private RecyclerView list;
    private MessagesAdapter adapter;
    private EditText input;

    /**
     * Time in ms of the last typing signal sent; starting at 0 lets the first keystroke send one
     * at once.
     */
    private long lastTypingSent = 0;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Re-arms itself every TYPING_CHECK while the peer still types, and puts the presence subtitle
     * back once they stop. It runs on the main looper, like the EventBus handlers, so the action
     * bar is only changed from the main thread.
     */
    private final Runnable typingCheck = new Runnable() {
        @Override
        public void run() {
            if (TypingController.getInstance().isTyping(idProfile)) {
                handler.postDelayed(this, TYPING_CHECK);
            } else {
                showPresence();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        Bundle extras = getIntent().getExtras();
        // Expects the extras set by the opener, as in ResultSearchActivity.openChat: "conversa"
        // holds the talk, "presence" the peer's presence, which may be absent and so null.
        talk = (TalkChat) extras.getSerializable("conversa");
        presence = (Presence) extras.getSerializable("presence");
        idProfile = talk.getIdProfile();
        Log.d(TAG, "searches before this chat: " + extras.getLong("total_buscas", 0));

        try {
            // A talk found by the search is created on the server and stored; otherwise the stored
            // one (with its id and news) is used.
            if (extras.getBoolean("nova", false) && !TalkController.getInstance().talkingTo(idProfile)) {
                // Skipped when talkingTo already finds this profile, so a profile that already has
                // a talk is not inserted again.
                TalkController.getInstance().insert(talk);
            }
            TalkChat stored = TalkController.getInstance().getTalk(idProfile);
            if (stored != null) {
                talk = stored;
            }
        } catch (Exception e) {
            // On failure the talk from the extras is kept and the screen still opens.
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setTitle(talk.getNick());
        }
        // With a null presence the subtitle stays empty until a Presence event for this peer
        // arrives.
        showPresence();

        list = (RecyclerView) findViewById(R.id.chat_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Anchors the rows to the bottom of the view; sendText and reload scroll to the last
        // position to match.
        layoutManager.setStackFromEnd(true);
        list.setLayoutManager(layoutManager);
        // The adapter gets its own copy of the stored list, so add and setMessages change only the
        // rows shown.
        adapter = new MessagesAdapter(this, talk, new ArrayList<MessageChat>(MessageController.getInstance().list(idProfile)));
        list.setAdapter(adapter);

        input = (EditText) findViewById(R.id.chat_input);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field, such as after sendText clears it, sends no typing signal.
                if (s.length() > 0) {
                    sendTyping();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        findViewById(R.id.chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText();
            }
        });

        findViewById(R.id.chat_attach).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permAttachImage();
            }
        });

        EventBus.getDefault().register(this);
    }

    private void sendText() {
        String text = input.getText().toString().trim();
        // Input that is only whitespace is dropped, and the field is not cleared.
        if (text.isEmpty()) {
            return;
        }
        try {
            MessageChat m = new MessageChat(text, true);
            m.setType(MessageType.TEXT);
            m.setStatus(StatusType.SEND);
            m.setIdProfile(idProfile);
            m.setIdProfileFrom(UserController.getInstance().getUser().id);
            m.setDateSent(new Date());

            // insert returns the local row id, which becomes both the message id and idDeviceFrom
            // before send passes the message on with the talk.
            long id = MessageController.getInstance().insert(m, talk);
            m.setId(id);
            m.setIdDeviceFrom(id);
            MessageController.getInstance().send(m, talk);

            input.setText("");
            // An event posted on this thread by insert/send may have reloaded the list already.
            boolean shown = false;
            // Looks for a row of mine with the new id. For example, if a MessageUpdatedEvent
            // already reloaded rows that include id 42, adding m again would show it twice.
            for (MessageChat row : adapter.getMessages()) {
                shown |= row.isMine() && row.getId() == id;
            }
            if (!shown) {
                adapter.add(m);
            }
            // Scrolls to the last row; with 10 rows that is position 9.
            list.scrollToPosition(adapter.getItemCount() - 1);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    private void sendTyping() {
        long now = System.currentTimeMillis();
        // Throttles the signal. With the 3000 ms interval, keystrokes at 0, 1200 and 3100 ms send
        // signals only at 0 and 3100.
        if (now - lastTypingSent < TYPING_SEND_INTERVAL) {
            return;
        }
        lastTypingSent = now;
        try {
            JSONObject typing = new JSONObject();
            // Publishes {"act":"typing","msg":{"idProfile":<my id>,"typing":true}} to topic
            // "message/" plus the peer's id. Only true is sent; the receiver's timeout ends the
            // typing state.
            typing.put("idProfile", UserController.getInstance().getUser().id);
            typing.put("typing", true);

            JSONObject payload = new JSONObject();
            payload.put("act", "typing");
            payload.put("msg", typing);

            MQConnectionService.getInstance().send("message/" + idProfile, payload.toString());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    /**
     * Subtitle: "online", "last seen ..." or nothing while the presence is unknown.
     */
    private void showPresence() {
        ActionBar bar = getSupportActionBar();
        if (bar == null) {
            return;
        }
        if (presence == null) {
            bar.setSubtitle(null);
        } else if (presence.online) {
            bar.setSubtitle(R.string.chat_online);
        } else if (presence.last != null) {
            bar.setSubtitle(getString(R.string.chat_last_seen,
                    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(presence.last)));
        } else {
            bar.setSubtitle(null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPresence(Presence p) {
        // Presences of other profiles are ignored, with ids compared without case. While the peer
        // is typing, the new presence is stored but the typing label stays until typingCheck shows
        // the presence.
        if (p != null && p.id != null && p.id.equalsIgnoreCase(idProfile)) {
            presence = p;
            if (!TypingController.getInstance().isTyping(idProfile)) {
                showPresence();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTypingEvent(TypingEvent event) {
        // Only typing events about this chat's peer are handled.
        if (event == null || event.getIdProfile() == null || !event.getIdProfile().equals(idProfile)) {
            return;
        }
        // Removing the pending check before posting keeps a single check queued and restarts its
        // wait on every event.
        handler.removeCallbacks(typingCheck);
        // The controller is asked as well, so an event with typing false does not clear the label
        // while TypingController still reports the peer typing.
        if (event.isTyping() || TypingController.getInstance().isTyping(idProfile)) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setSubtitle(R.string.typing);
            }
            handler.postDelayed(typingCheck, TYPING_CHECK);
        } else {
            showPresence();
        }
    }

    /**
     * Messages of this chat (sent, received, receipts, image transfers) reload the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageUpdated(MessageUpdatedEvent event) {
        MessageChat updated = event.getMessage();
        // Accepts messages in either direction of this chat: to the peer from me, or from the
        // peer.
        if (updated == null || !(idProfile.equals(updated.getIdProfile()) || idProfile.equals(updated.getIdProfileFrom()))) {
            return;
        }
        reload(updated);

        // A message from the peer while this chat is in front is read at once.
        if (running && idProfile.equals(CHAT_OPENED_ID) && idProfile.equals(updated.getIdProfileFrom())) {
            TalkController.getInstance().markRead(idProfile);
        }
    }

    /**
     * Reads the messages from the store. The transfer state of an image (started, failed,
     * progress) lives only in the task's object, so it is carried over from the updated message
     * and from the rows shown before.
     */
    private void reload(MessageChat updated) {
        try {
            // Keyed by message id. The isMine check below stops a sent and a received image that
            // share an id from sharing transfer state.
            Map<Long, MessageTypeImage> shown = new HashMap<>();
            for (MessageChat m : adapter.getMessages()) {
                if (m instanceof MessageTypeImage) {
                    shown.put(m.getId(), (MessageTypeImage) m);
                }
            }

            List<MessageChat> fresh = new ArrayList<>(MessageController.getInstance().list(idProfile));
            for (MessageChat m : fresh) {
                if (m instanceof MessageTypeImage) {
                    MessageTypeImage state = shown.get(m.getId());
                    // The updated message takes precedence over the shown row, because it carries
                    // the newest progress.
                    if (updated instanceof MessageTypeImage && updated.getId() == m.getId()) {
                        state = (MessageTypeImage) updated;
                    }
                    if (state != null && state.isMine() == m.isMine()) {
                        ((MessageTypeImage) m).setStarted(state.isStarted());
                        ((MessageTypeImage) m).setFailed(state.isFailed());
                        ((MessageTypeImage) m).setProgress(state.getProgress());
                    }
                }
            }

            // Only a longer list scrolls to the bottom: 12 rows replacing 11 scrolls, while a
            // receipt that just changes a status keeps the user's scroll position.
            boolean added = fresh.size() > adapter.getItemCount();
            adapter.setMessages(fresh);
            if (added) {
                list.scrollToPosition(adapter.getItemCount() - 1);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    @AfterPermissionGranted(RC_STORAGE_PERMS_CHAT)
    private void permAttachImage() {
        // All three must be granted. If any is missing, EasyPermissions asks, and after a grant it
        // calls this method again through @AfterPermissionGranted.
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_read_write_storage), RC_STORAGE_PERMS_CHAT, perms);
        } else {
            Intent external = AppUtils.openImageUploadIntent(getString(R.string.chat_attach));
            // When no intent is returned there is nothing to launch, and the tap does nothing.
            if (external != null) {
                startActivityForResult(external, RC_PICK_IMAGE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_PICK_IMAGE && resultCode == RESULT_OK) {
            // With no data uri the picture was shot by the camera into the capture output uri.
            Uri uri = (data != null && data.getData() != null) ? data.getData() : AppUtils.getCaptureImageOutputUri();
            if (uri != null) {
                // THREAD_POOL_EXECUTOR lets the upload run alongside other AsyncTasks instead of
                // queueing on the default serial executor.
                new UploadImageMessageTask(talk, uri.toString(), null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    private void confirmBlock() {
        new AlertDialog.Builder(this)
                .setCancelable(true)
                .setTitle(getString(R.string.chat_block_title, talk.getNick()))
                .setMessage(R.string.chat_block_message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The activity finishes right after adding the block, leaving the blocked
                        // chat.
                        BlockProfileController.getInstance().add(talk);
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The chat is always opened over MainActivity.
            finish();
            return true;
        } else if (id == R.id.action_block) {
            confirmBlock();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        running = true;
        // Lets onMessageUpdated and the presence posting treat this peer's chat as the one in
        // front.
        CHAT_OPENED_ID = idProfile;

        MQConnectionService.getInstance().subscribePresence(idProfile);
        // Marked read before reload(null) refreshes the rows; with no updated message, image state
        // comes only from the rows already shown.
        TalkController.getInstance().markRead(idProfile);
        // Messages that came while this chat was behind another screen were not posted to it.
        reload(null);
        NotificationChat.removeMessageNotification();
        PresenceController.getInstance().changeOnline(true);
    }

    @Override
    protected void onPause() {
        running = false;
        // Reset to "" so no chat counts as in front while another screen or the background is
        // showing.
        CHAT_OPENED_ID = "";
        PresenceController.getInstance().changeOnline(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops any pending typing check so it does not run after the activity is gone.
        handler.removeCallbacks(typingCheck);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Left empty: a grant reruns permAttachImage through the annotation, and a denial leaves the
     * attach button doing nothing.
     */
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    public void onPermissionsDenied(int requestCode, List<String> perms) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls the callbacks above and the
        // @AfterPermissionGranted method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
