/*
 * Receives Firebase Cloud Messaging pushes and passes each RemoteMessage unchanged to
 * MQConnectionService's static handler.
 */
package com.evroren.chat.app.service;

import com.br.tallania.service.MQConnectionService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {



    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        MQConnectionService.onMessageReceived(remoteMessage);

    }

}
