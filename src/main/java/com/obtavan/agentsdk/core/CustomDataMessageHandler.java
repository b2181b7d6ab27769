/*
 * Sends one custom INI record to the service under MSG_CUSTOM_INI_DATA, its JSON text inside the
 * "description" bundle. A reply code of 0 counts as success and any other code as failure.
 */
package com.obtavan.agentsdk.core;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.obtavan.agentsdk.MessageCodes;

import org.json.JSONObject;

abstract class CustomDataMessageHandler extends BaseMessageHandler {
    private static final String TAG = "CSTM_DATA" + TAG_END;
    private final JSONObject json;
    private static final String TASK_NAME = "Sending custom INI data";

    CustomDataMessageHandler(final JSONObject json) {
        this.json = json;
    }

    abstract void onDataSuccessfullySent();

    @Override
    BaseMessageHandler sendMessage(Messenger clientMessenger, Messenger serviceMessenger) {
        Log.i(TAG, "Sending custom INI data: " + json);

        Message message = prepareMessage(MessageCodes.MSG_CUSTOM_INI_DATA, getDataBundle(json.toString()), clientMessenger);
        checkMessengerAndSendMsg(message, serviceMessenger);

        return this;
    }

    @Override
    void parseMsg(int code, Bundle data) {
        if (code == 0) {
            onDataSuccessfullySent();
        } else {
            onFailure("Wrong msg.what: " + code);
        }
    }

    @Override
    String getTaskName() {
        return TASK_NAME;
    }
}
