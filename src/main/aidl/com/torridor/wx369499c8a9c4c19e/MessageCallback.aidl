package com.torridor.wx369499c8a9c4c19e;

/** Push events sent from the main process to the plugin. */
interface MessageCallback {
    void onMessageRevoked(String messageID);
    void onMessageReceived(String message);
    void onNotificationClicked(String ext);
}
