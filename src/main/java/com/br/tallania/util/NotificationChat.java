/*
 * Builds and posts the app's notifications through one private show() helper: a chat message, and
 * a notice that the profile picture is being reviewed. Each kind has one fixed id, so a newer
 * message notification replaces the older one instead of stacking, and removeMessageNotification()
 * clears it. Tapping opens the main screen for messages and the profile-edit screen for the review
 * notice.
 */
package com.br.tallania.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.br.tallania.EditProfileActivity;
import com.br.tallania.MainActivity;
import com.br.tallania.MyApplication;
import com.br.tallania.R;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.type.MessageType;

/**
 * The app's notifications: a message whose chat is not open, and the picture under review.
 */
public class NotificationChat {

    /**
     * Each id serves as both notification id and PendingIntent request code, so the two kinds
     * never replace each other.
     */
    private static final int MESSAGE_ID = 1;
    private static final int EVAL_PROFILE_ID = 2;
    /**
     * Channel id given to every notification built here.
     */
    private static final String CHANNEL = "chat";

    public static void removeMessageNotification() {
        manager().cancel(MESSAGE_ID);
    }

    public static void showMessageNotification(MessageChat message, TalkChat talk) {
        Context context = MyApplication.getAppContext();
        // Image messages show the localized word for image instead of their text; every other type
        // shows the message text as is.
        String text = MessageType.IMAGE.equals(message.getType())
                ? context.getString(R.string.image) : message.getMessage();
        // Without a talk the app name becomes the title.
        show(MESSAGE_ID, talk != null ? talk.getNick() : context.getString(R.string.app_name), text, MainActivity.class);
    }

    public static void showEvalProfileNotification() {
        Context context = MyApplication.getAppContext();
        show(EVAL_PROFILE_ID, context.getString(R.string.image_profile), context.getString(R.string.msg_eval_image),
                EditProfileActivity.class);
    }

    private static void show(int id, String title, String text, Class<?> screen) {
        Context context = MyApplication.getAppContext();
        Intent open = new Intent(context, screen);
        // NEW_TASK is needed because the screen is started from the application context; CLEAR_TOP
        // reuses an open copy of the screen by closing those above it.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With the id as request code and FLAG_UPDATE_CURRENT, a later notification of the same
        // kind updates the earlier pending intent instead of making a second one.
        PendingIntent pending = PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pending);
        manager().notify(id, builder.build());
    }

    private static NotificationManager manager() {
        return (NotificationManager) MyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
