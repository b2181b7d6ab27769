/*
 * Sends a diagnostic result's JSON text to the service under MSG_SEND_DIAGNOSTIC_RESULT, inside
 * the "description" bundle. A reply code of 0 counts as success and any other code as failure.
 */
package com.obtavan.agentsdk.core;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.obtavan.agentsdk.MessageCodes;

abstract class DiagnosticResultMessageHandler extends BaseMessageHandler {
    private static final String TAG = "DIAG_RSLT" + TAG_END;
    private final String jsonString;
    private static final String TASK_NAME = "Sending diagnostic result";

    DiagnosticResultMessageHandler(final String jsonString) {
        this.jsonString = jsonString;
    }

    abstract void onSuccess();

    @Override
    BaseMessageHandler sendMessage(Messenger clientMessenger, Messenger serviceMessenger) {
        Log.i(TAG, "Sending diagnostic result: " + jsonString);

        Message message = prepareMessage(MessageCodes.MSG_SEND_DIAGNOSTIC_RESULT, getDataBundle(jsonString), clientMessenger);
        checkMessengerAndSendMsg(message, serviceMessenger);

        return this;
    }

    @Override
    void parseMsg(int code, Bundle data) {
        if (code == 0) {
            onSuccess();
        } else {
            onFailure("Wrong msg.what: " + code);
        }
    }

    @Override
    String getTaskName() {
        return TASK_NAME;
    }
}
