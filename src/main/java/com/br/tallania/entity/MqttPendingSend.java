/*
 * Pairs an MQTT message with its destination topic so both can be published later. Both values are
 * fixed at construction and have no setters.
 */
package com.br.tallania.entity;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * A publish kept until the connection is back.
 */
public class MqttPendingSend {

    private MqttMessage message;
    private String topic;

    public MqttPendingSend(MqttMessage message, String topic) {
        this.message = message;
        this.topic = topic;
    }

    public MqttMessage getMessage() {
        return message;
    }

    public String getTopic() {
        return topic;
    }
}
