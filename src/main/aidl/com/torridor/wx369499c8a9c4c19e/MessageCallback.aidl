package com.torridor.wx369499c8a9c4c19e;

interface MessageCallback {
    void onMessageRevoked(String messageID);
    void onMessageReceived(String message);
    void onNotificationClicked(String ext);
}
