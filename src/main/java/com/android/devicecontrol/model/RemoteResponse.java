/*
 * Gson-serialised answer to a remote action. The status code and action id are fixed at
 * construction; the error message and image are optional and stay null unless set.
 */
package com.android.devicecontrol.model;

import com.google.gson.annotations.SerializedName;

/**
 * The answer to a remote action, sent on the socket.
 */
public class RemoteResponse {
    @SerializedName("status_code")
    private final int statusCode;
    @SerializedName("remote_action_id")
    private final String remoteActionId;
    @SerializedName("error_message")
    private String errorMessage;
    /**
     * With Gson's default settings, null fields are left out, so an unset error_message or image
     * is absent from the JSON.
     */
    @SerializedName("image")
    private String image;

    public RemoteResponse(int statusCode, String remoteActionId) {
        this.statusCode = statusCode;
        this.remoteActionId = remoteActionId;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
