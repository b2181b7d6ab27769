/*
 * Binds to the remote service, holds the two Messengers and routes replies. performRequest stores
 * the handler and sends at once if connected, or else binds. onServiceConnected registers this
 * client with MSG_REGISTER_CLIENT, and the subclass's handleMessage sends the pending request once
 * the service confirms. After each bind, a 3-second timer unbinds and reports unableToConnect if
 * no service messenger has appeared. Diagnostic requests are split into words and handed to the
 * DiagnosticCallback. As a Handler built with the no-argument constructor, it handles replies on
 * the Looper of the thread that created it.
 */
package com.obtavan.agentsdk.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.obtavan.agentsdk.MessageCodes;

abstract class BaseServiceConnectionManager extends Handler implements ServiceConnection {
    static final String TAG = "SRV_CONN_MNG";
    /**
     * clientMessenger wraps this Handler, so service replies arrive in handleMessage.
     */
    Messenger serviceMessenger, clientMessenger;
    /**
     * True between bindService and unbindService, so unbinding happens only once.
     */
    private boolean mIsBound;
    /**
     * A separate Handler runs the timeout, so removeCallbacks on it can cancel the pending check.
     */
    private Handler handler;
    private Runnable runnable;
    private Context context;
    /**
     * The current request. It is replaced by each performRequest and cleared once answered, on
     * unbind and on disconnect.
     */
    BaseMessageHandler messageHandler;
    DiagnosticCallback diagnosticCallback;


    @Override
    public abstract void handleMessage(Message msg);

    BaseServiceConnectionManager(final Context context) {
        this.context = context;
        handler = new Handler();
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // Cancels the timeout so that a connection which succeeded is not torn down.
        handler.removeCallbacks(runnable);
        serviceMessenger = new Messenger(service);
        clientMessenger = new Messenger(this);

        try {
            // This only registers the client. The request itself is sent once the service answers
            // with MSG_REGISTER_CLIENT.
            Message msg = Message.obtain(null, MessageCodes.MSG_REGISTER_CLIENT);
            msg.replyTo = clientMessenger;
            serviceMessenger.send(msg);

        } catch (RemoteException e) {
            // A registration failure goes to the pending request if there is one, and to the
            // diagnostic callback otherwise.
            if (messageHandler != null) {
                messageHandler.onFailure("Failed to register a client");
            } else if (diagnosticCallback != null)
                diagnosticCallback.unableToConnect();
        }

        Log.i(TAG, "Connected");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        Log.i(TAG, "Disconnected from the service");
        // With the service messenger gone, isConnectedToService is false, so the next
        // performRequest binds again.
        serviceMessenger = null;
        if (messageHandler != null)
            messageHandler.onFailure("Disconnected from the service");
        messageHandler = null;
        if (diagnosticCallback != null)
            diagnosticCallback.onFailed("Disconnected from the service");
    }


    /**
     * Replaces any earlier callback. If already connected, it reports registration at once without
     * binding.
     */
    void registerDiagnosticCallback(final DiagnosticCallback callback) {
        diagnosticCallback = callback;

        if (!isConnectedToService()) {
            callback.onServiceBindingStarted();
            bindService(new ConnectionCallback() {
                @Override
                public void unableToConnect() {
                    if (diagnosticCallback != null)
                        diagnosticCallback.unableToConnect();
                }
            });
        } else {
            callback.onCallbackRegistered();
        }
    }

    void unregisterDiagnosticCallback() {
        diagnosticCallback = null;
    }

    void printMessageData(Message msg) {
        Log.i(TAG, String.format("Received msg: %s, with data: %s - %s - %s",
                msg.what, msg.arg1, msg.arg2, msg.getData().toString()));
    }

    void extractDiagnosticRequestData(Bundle data) {
        // The request text is read from the "response" key of the bundle.
        String diagnosticRequestResponse = data.getString("response");
        if (diagnosticRequestResponse != null && !diagnosticRequestResponse.isEmpty()) {
            Log.i(TAG, "Received diagnostic data: " + diagnosticRequestResponse);
            parseDiagnosticRequest(diagnosticRequestResponse);

        } else {
            Log.i(TAG, "Can't extract diagnostic data from a bundle. [response] is null or empty");
            diagnosticCallback.onFailed("Can't extract diagnostic data from a bundle. [response] is null or empty");
        }
    }

    private void parseDiagnosticRequest(final String diagnosticRequestResponse) {
        // For example, "42 ping" gives onDataReceived("42", "ping", null). "42 ping x" passes all
        // three words. A single word or four words reach onFailed.
        String[] diagnosticDataArray = diagnosticRequestResponse.trim().split(" ");

        if (diagnosticDataArray.length >= 2 && diagnosticDataArray.length <= 3) {
            if (diagnosticDataArray.length == 2) {
                diagnosticCallback.onDataReceived(diagnosticDataArray[0], diagnosticDataArray[1], null);
            } else {
                diagnosticCallback.onDataReceived(diagnosticDataArray[0], diagnosticDataArray[1], diagnosticDataArray[2]);
            }
        } else {
            diagnosticCallback.onFailed("Can't parse [response]. Data is malformed.");
        }
    }

    void performRequest(BaseMessageHandler messageHandler, ConnectionCallback connectionCallback) {

        // Stored before the branch, so replies always go to the latest request.
        this.messageHandler = messageHandler;

        if (isConnectedToService()) {
            Log.i(TAG, "Already connected to service");
            messageHandler.sendMessage(clientMessenger, serviceMessenger);
        } else {
            bindService(connectionCallback);
        }
    }

    private void bindService(final ConnectionCallback connectionCallback) {
        // The delayed check is the only place a failed bind is reported.
        context.bindService(getIntentWithComponent(), this, Context.BIND_AUTO_CREATE);
        mIsBound = true;
        Log.i(TAG, "Binding to service");
        checkConnectionStatusAfterDelay(connectionCallback);
    }

    private Intent getIntentWithComponent() {
        Intent intent = new Intent();
        // A fixed explicit component, so no implicit intent resolution happens.
        intent.setComponent(new ComponentName("com.obtavan.agent", "com.obtavan.agent.ObtavanAgentService"));
        return intent;
    }

    private void checkConnectionStatusAfterDelay(final ConnectionCallback connectionCallback) {
        createRunnable(connectionCallback);
        // 3000 ms after binding starts.
        handler.postDelayed(runnable, 3000);
    }

    private void createRunnable(final ConnectionCallback connectionCallback) {
        runnable = new Runnable() {
            public void run() {
                // If the service connected in time, the check does nothing.
                if (serviceMessenger == null) {
                    Log.w(TAG, "Unable to connect to service");
                    unbindFromService();
                    connectionCallback.unableToConnect();
                }
            }
        };
    }


    void unbindFromService() {
        if (mIsBound) {
            context.unbindService(this);
            mIsBound = false;
            Log.i(TAG, "Unbinding from service");

            // Unregister is sent after unbindService, while both messengers are still set.
            if (isConnectedToService()) {
                try {
                    Message msg = Message.obtain(null, MessageCodes.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = clientMessenger;
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            // No onServiceDisconnected follows an unbind, so the connection and the request are
            // dropped here, and the next request binds again.
            serviceMessenger = null;
            messageHandler = null;
        }
    }


    private boolean isConnectedToService() {
        return clientMessenger != null && serviceMessenger != null;
    }


    interface DiagnosticCallback {
        void onServiceBindingStarted();

        void onServiceConnected();
        void onCallbackRegistered();

        void unableToConnect();

        void onFailed(String errorMsg);

        /**
         * diagnosticId and publishedDiagnosticName are the first and second words; data is the
         * optional third word, or null.
         */
        void onDataReceived(String diagnosticId, String publishedDiagnosticName, String data);
    }

    interface ConnectionCallback {
        void unableToConnect();
    }
}
