/*
 * Routes every reply from the service: arg2 names the command a reply belongs to, and what carries
 * the result code. Replies to the four request commands go to the current handler. A registration
 * confirmation either sends the pending request or tells the diagnostic callback it is connected.
 * Diagnostic requests are parsed for the callback.
 */
package com.obtavan.agentsdk.core;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.obtavan.agentsdk.MessageCodes;

public class ServiceConnectionManager extends BaseServiceConnectionManager {

    ServiceConnectionManager(Context context) {
        super(context);
    }

    @Override
    public void handleMessage(Message msg) {

        printMessageData(msg);
        int cmd = msg.arg2;
        int code = msg.what;

        switch (cmd) {
            case MessageCodes.MSG_CLOUD_SYNC:
            case MessageCodes.MSG_CUSTOM_INI_DATA:
            case MessageCodes.MSG_SEND_DIAGNOSTIC_RESULT:
            case MessageCodes.MSG_SET_DIAGNOSTIC_SCRIPT:
                // The result code, not the command, is passed to parseMsg. The answered request is
                // no longer pending, and a reply after cancelAllTasks finds none.
                if (messageHandler != null) {
                    BaseMessageHandler answered = messageHandler;
                    messageHandler = null;
                    answered.parseMsg(code, msg.getData());
                }
                break;
            case MessageCodes.MSG_REGISTER_CLIENT:
                Log.i(TAG, "Client has been registered");

                // A pending request takes priority over the diagnostic callback when registration
                // completes.
                if (messageHandler != null) {
                    messageHandler.sendMessage(clientMessenger, serviceMessenger);
                } else if (diagnosticCallback != null) {
                    diagnosticCallback.onServiceConnected();
                }

                break;

            case MessageCodes.MSG_DIAGNOSTIC_REQUEST:
                if (diagnosticCallback != null) {
                    extractDiagnosticRequestData(msg.getData());
                } else {
                    Log.w(TAG, "Diagnostic request received, but callback was not registered.");
                }
                break;

            default:
                messageHandler.onFailure("Wrong message code: " + cmd);
        }
    }
}
