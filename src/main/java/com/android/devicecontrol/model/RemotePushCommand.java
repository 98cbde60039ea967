package com.android.devicecontrol.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A remote assistance command received by push; its action type is a CommandActionType value.
 */
public class RemotePushCommand implements Serializable {
    @SerializedName("action_type")
    private int actionType;

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    @Override
    public String toString() {
        return "RemotePushCommand{actionType=" + actionType + "}";
    }
}
