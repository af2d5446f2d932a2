/*
 * Holds one chat message as a serializable bean: the talk it belongs to, its author, its text,
 * status, send date and type. Every field starts at its Java default (0, false or null) until a
 * setter or the two-argument constructor fills it. MessageTypeImage extends it with file and
 * transfer fields.
 */
package com.br.tallania.entity;

import com.br.tallania.entity.type.MessageType;
import com.br.tallania.entity.type.StatusType;

import java.io.Serializable;
import java.util.Date;

/**
 * A chat message. idProfile is the other profile of the talk; idProfileFrom the author, whose
 * local row id travels as idDeviceFrom.
 */
public class MessageChat implements Serializable {

    /**
     * Starts at 0 until setId is called; neither constructor assigns it.
     */
    private long id;
    private String idProfile;
    private String idProfileFrom;
    private long idDeviceFrom;
    private String message;
    private boolean mine;
    private StatusType status;
    private Date dateSent;
    /**
     * Stays null until setType is called, because neither constructor sets a type.
     */
    private MessageType type;

    public MessageChat() {
    }

    /**
     * Fills only the text and the mine flag, so callers must set ids, status, date and type
     * through the setters.
     */
    public MessageChat(String message, boolean mine) {
        this.message = message;
        this.mine = mine;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIdProfile() {
        return idProfile;
    }

    public void setIdProfile(String idProfile) {
        this.idProfile = idProfile;
    }

    public String getIdProfileFrom() {
        return idProfileFrom;
    }

    public void setIdProfileFrom(String idProfileFrom) {
        this.idProfileFrom = idProfileFrom;
    }

    public long getIdDeviceFrom() {
        return idDeviceFrom;
    }

    public void setIdDeviceFrom(long idDeviceFrom) {
        this.idDeviceFrom = idDeviceFrom;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isMine() {
        return mine;
    }

    public void setMine(boolean mine) {
        this.mine = mine;
    }

    public StatusType getStatus() {
        return status;
    }

    public void setStatus(StatusType status) {
        this.status = status;
    }

    public Date getDateSent() {
        return dateSent;
    }

    public void setDateSent(Date dateSent) {
        this.dateSent = dateSent;
    }

    public MessageType getType() {
        return type;
    }

    public void setType(MessageType type) {
        this.type = type;
    }
}
