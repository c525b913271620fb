package com.torridor.wx369499c8a9c4c19e;

interface ResultCallback {
    void onSuccess(String data);
    void onError(int code, String msg, String data);
}
