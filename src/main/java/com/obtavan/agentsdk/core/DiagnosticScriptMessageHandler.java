/*
 * Sends a diagnostic script path to the service under MSG_SET_DIAGNOSTIC_SCRIPT, inside the
 * "description" bundle. A reply code of 0 counts as success and any other code as failure. A null
 * or empty path fails before any message is built, and the handler is still returned so the
 * caller's flow is unchanged.
 */
package com.obtavan.agentsdk.core;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.obtavan.agentsdk.MessageCodes;

abstract class DiagnosticScriptMessageHandler extends BaseMessageHandler {
    private static final String TAG = "DIAG_SCPT_MSG_HANDLER";
    private final String pathToDiagnosticScript;
    private static final String TASK_NAME = "Registering diagnostic script";

    DiagnosticScriptMessageHandler(final String pathToDiagnosticScript) {
        this.pathToDiagnosticScript = pathToDiagnosticScript;
    }

    abstract void onSuccess();

    @Override
    BaseMessageHandler sendMessage(Messenger clientMessenger, Messenger serviceMessenger) {
        if (pathToDiagnosticScript == null || pathToDiagnosticScript.isEmpty()) {
            composeFailureMsg(TAG, "Path is null or empty");
            return this;
        }
        Log.i(TAG, "Registering diagnostic script: " + pathToDiagnosticScript);

        Message message = prepareMessage(MessageCodes.MSG_SET_DIAGNOSTIC_SCRIPT, getDataBundle(pathToDiagnosticScript), clientMessenger);
        checkMessengerAndSendMsg(message, serviceMessenger);

        return this;
    }

    @Override
    void parseMsg(int code, Bundle data) {
        // code is the reply's what field. 0 means the service accepted the script, and anything
        // else becomes the failure text.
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
