/*
 * Base for one request's message exchange with the service. A subclass builds its Message in
 * sendMessage using prepareMessage and dispatches it with checkMessengerAndSendMsg. The reply is
 * routed back to parseMsg. Send failures go through composeFailureMsg to onFailure, which the
 * owner uses to report the error and release its busy flag.
 */
package com.obtavan.agentsdk.core;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

abstract class BaseMessageHandler {
    private static final String TAG = "BASE_MSG_HANDLER";
    static final String TAG_END = "_MSG_HANDLER";
    /**
     * Static, so the sequence counts across all handler types, not per request.
     */
    private static int seq_id = 0;
    abstract BaseMessageHandler sendMessage(final Messenger clientMessenger, final Messenger serviceMessenger);
    abstract void parseMsg(final int code, final Bundle data);
    abstract String getTaskName();
    abstract void onFailure(String errorMessage);


    Message prepareMessage(int cmd, Bundle data, final Messenger clientMessenger) {
        // Wraps modulo 256: after 255 the next value is 0, then 1, so the value always fits a
        // byte.
        seq_id = (seq_id + 1) % 256;
        // The command goes in what and the sequence number in arg1; arg2 is left 0.
        Message message = Message.obtain(null, cmd, seq_id, 0);

        if (data != null) {
            message.setData(data);
        }
        // The service replies to this Messenger, which wraps the connection manager's Handler.
        message.replyTo = clientMessenger;
        return message;
    }

    Bundle getDataBundle(final String description) {
        Bundle bundle = new Bundle();
        bundle.putString("description", description);
        return bundle;
    }


    void checkMessengerAndSendMsg(final Message message, final Messenger serviceMessenger) {
        // A missing service messenger is reported as a failure instead of throwing.
        if (serviceMessenger != null) {
            sendMessage(message, serviceMessenger);
        } else {
            composeFailureMsg(TAG, "Failed to send a message: serverMessenger == null");
        }
    }

    private void sendMessage(Message message, final Messenger serviceMessenger) {
        try {
            serviceMessenger.send(message);
        } catch (RemoteException e) {
            composeFailureMsg(TAG, "Failed to send a message: " + e.getMessage());
        }
    }

    void composeFailureMsg(final String tag, final String errorMessage) {
        Log.e(tag, errorMessage);
        onFailure(errorMessage);
    }
}
