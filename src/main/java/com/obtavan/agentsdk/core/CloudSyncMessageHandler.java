/*
 * Asks the service for a cloud sync with MSG_CLOUD_SYNC, which carries no bundle. A reply code of
 * 0 counts as success and any other code as failure.
 */
package com.obtavan.agentsdk.core;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.obtavan.agentsdk.MessageCodes;

abstract class CloudSyncMessageHandler extends BaseMessageHandler {
    private static final String TAG = "CLD_SYNC" + TAG_END;
    private static final String TASK_NAME = "Sending cloud sync";

    abstract void onSuccess();

    @Override
    BaseMessageHandler sendMessage(Messenger clientMessenger, Messenger serviceMessenger) {
        Log.i(TAG, "Sending cloud sync");

        Message message = prepareMessage(MessageCodes.MSG_CLOUD_SYNC, null, clientMessenger);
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
