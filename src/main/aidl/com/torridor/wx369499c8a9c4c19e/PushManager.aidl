package com.torridor.wx369499c8a9c4c19e;

import com.torridor.wx369499c8a9c4c19e.MessageCallback;
import com.torridor.wx369499c8a9c4c19e.ResultCallback;

/** The push manager that PushService serves in the app's main process. */
interface PushManager {
    void addMessageCallback(MessageCallback callback);
    void setDisableForegroundNotification(boolean disable);
    void register(int appID, String appKey, ResultCallback callback);
    void setRegistrationId(String registrationID, ResultCallback callback);
    void getRegistrationId(ResultCallback callback);
    void unregister(ResultCallback callback);
    void setBadgeNumber(int badgeNumber, ResultCallback callback);
    void createNotificationChannel(String options, ResultCallback callback);
}
