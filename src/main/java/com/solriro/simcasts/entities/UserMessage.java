package com.solriro.simcasts.entities;

/**
 * One chat comment shown on the streaming screen: who wrote it, the text, and the local time it
 * arrived as "HH:mm".
 */
public class UserMessage {
    private String userName;
    private String userMessage;
    private String messageTime;

    public UserMessage(String userName, String userMessage, String messageTime) {
        this.userName = userName;
        this.userMessage = userMessage;
        this.messageTime = messageTime;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserMessage() {
        return userMessage;
    }

    public String getMessageTime() {
        return messageTime;
    }

    @Override
    public String toString() {
        return "UserMessage{" +
                "userName='" + userName + '\'' +
                ", userMessage='" + userMessage + '\'' +
                ", messageTime='" + messageTime + '\'' +
                '}';
    }
}
