/*
 * Plain Serializable bean for one talk: the other profile's data, its last message, an unread
 * count and state flags, read and written only through getters and setters. It is the object
 * wrapped by the talk added, updated and deleted events, passed to the message adapter and to
 * upload tasks, and read for the nick shown as a message notification's title. No setter checks or
 * derives anything, so every field keeps whatever the caller last set.
 */
package com.br.tallania.entity;

import com.br.tallania.entity.type.StatusType;

import java.io.Serializable;

/**
 * A talk with one profile, as listed in the talks and favorites tabs. news is its unread count.
 */
public class TalkChat implements Serializable {

    /**
     * Numeric key of the talk, kept apart from the string idProfile of the other profile.
     */
    private long id;
    private String idProfile;
    private String nick;
    private int age;
    private String gender;
    private String imageProfile;
    private String imageProfileThumb;
    /**
     * The last message and its id are stored separately and no setter links them, so whoever
     * changes one must change the other to keep them in step.
     */
    private MessageChat lastMessage;
    private long lastMessageId;
    private long lastUpdate;
    private long news;
    /**
     * Delivery mark taken from StatusType; it is null on a new instance until a caller sets it.
     */
    private StatusType status;
    /**
     * The three flags default to false on a new instance and change only through their setters.
     */
    private boolean blocked;
    private boolean typing;
    private boolean favorite;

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

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getImageProfile() {
        return imageProfile;
    }

    public void setImageProfile(String imageProfile) {
        this.imageProfile = imageProfile;
    }

    public String getImageProfileThumb() {
        return imageProfileThumb;
    }

    public void setImageProfileThumb(String imageProfileThumb) {
        this.imageProfileThumb = imageProfileThumb;
    }

    public MessageChat getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(MessageChat lastMessage) {
        this.lastMessage = lastMessage;
    }

    public long getLastMessageId() {
        return lastMessageId;
    }

    public void setLastMessageId(long lastMessageId) {
        this.lastMessageId = lastMessageId;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public long getNews() {
        return news;
    }

    public void setNews(long news) {
        this.news = news;
    }

    public StatusType getStatus() {
        return status;
    }

    public void setStatus(StatusType status) {
        this.status = status;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isTyping() {
        return typing;
    }

    public void setTyping(boolean typing) {
        this.typing = typing;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
