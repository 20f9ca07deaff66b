/*
 * Turns a text reply from AsyncHttpClient into a ServerResponse of the type given at construction,
 * then hands it to a subclass. A 2xx body is checked in a fixed order: first that it parses, then
 * that it is not null, then its code, then its data. Any failed request goes straight to
 * onConnectivityError.
 */
package com.cyritra.jarra.server;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.loopj.android.http.TextHttpResponseHandler;

import java.lang.reflect.Type;

import cz.msebera.android.httpclient.Header;

/**
 * Parses the backend's reply into the given ServerResponse type and calls exactly one of
 * onServerSuccess, onServerFailure, onDataError and onConnectivityError, then onFinish.
 */
public abstract class ServerResponseHandler<T> extends TextHttpResponseHandler {

    /**
     * Must be the full generic type, such as a TypeToken for ServerResponse of Weight. With the
     * raw class, Gson would build data as a map instead of T.
     */
    private final Type type;

    public ServerResponseHandler(Type type) {
        this.type = type;
    }

    public abstract void onServerSuccess(T data);

    public abstract void onServerFailure(String message);

    public abstract void onDataError(String message);

    public abstract void onConnectivityError(String message);

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        ServerResponse<T> response;
        try {
            // An empty body makes Gson return null, which the check below handles. Malformed JSON
            // throws JsonSyntaxException, a subclass of JsonParseException.
            response = new Gson().fromJson(responseString, type);
        } catch (JsonParseException e) {
            onDataError("The server sent an unreadable reply.");
            return;
        }
        if (response == null) {
            onDataError("The server sent an empty reply.");
        } else if (response.getCode() != 1) {
            onServerFailure(response.getMsg() != null ? response.getMsg() : "The server refused the request.");
        } else if (response.getData() == null) {
            onDataError("The server sent no data.");
        } else {
            onServerSuccess(response.getData());
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        // Non-2xx statuses and transport errors both end here, and the status, body and cause are
        // not passed on.
        onConnectivityError("Could not reach the server. Please check your connection.");
    }
}
