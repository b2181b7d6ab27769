/*
 * Runs requests against the remote service one at a time and reports each outcome to the public
 * callbacks. Each request method checks and sets isRunning, then builds a message handler whose
 * success and failure paths reset the flag. It stores that handler as currentMessageHandler and
 * passes it to the connection manager, which binds to the service first if needed. If the bind
 * times out, a ConnectionCallback resets the flag. The busy error names the current handler's
 * task, and stop() tears all of this down.
 */
package com.obtavan.agentsdk.core;

import android.content.Context;
import android.util.Log;

import com.obtavan.agentsdk.ObtavanService;

import org.json.JSONObject;

abstract class BaseDataProvider {
    /**
     * The single shared DataProvider, created by getDataProvider.
     */
    private static DataProvider dataProvider;
    ServiceConnectionManager connectionManager;
    /**
     * Busy flag, true from the start of a request until its handler or the connection timeout
     * reports back.
     */
    boolean isRunning;
    BaseMessageHandler currentMessageHandler;

    BaseDataProvider(final Context context) {
        connectionManager = new ServiceConnectionManager(context);
    }

    /**
     * Unlike the other requests, this one sets isRunning only through onServiceBindingStarted.
     * When the service is already connected, the flag never turns on and the caller is told at
     * once.
     */
    public void registerDiagnosticCallback(final ObtavanService.DiagnosticHandlerCallback callback) {

        if (isRunning) {
            callback.onFailed(getRunningTaskErrorMsg());
            return;
        }

        connectionManager.registerDiagnosticCallback(new BaseServiceConnectionManager.DiagnosticCallback() {
            @Override
            public void onServiceBindingStarted() {
                isRunning = true;
            }

            @Override
            public void onServiceConnected() {
                // The diagnostic callback stays registered after the connection; only the busy
                // flag is released, so other requests can run.
                isRunning = false;
                callback.onCallbackRegistered();
            }

            @Override
            public void unableToConnect() {
                isRunning = false;
            }

            @Override
            public void onFailed(String errorMsg) {
                callback.onFailed(errorMsg);
            }

            @Override
            public void onDataReceived(String diagnosticId, String publishedDiagnosticName, String data) {
                callback.onRequestReceived(diagnosticId, publishedDiagnosticName, data);
            }

            @Override
            public void onCallbackRegistered() {
                callback.onCallbackRegistered();
            }
        });
    }

    public void sendDiagnosticResult(String id,
                                     String result,
                                     String data,
                                     final ObtavanService.DiagnosticResultSenderCallback callback) {

        if (isRunning) {
            callback.onFailed(getRunningTaskErrorMsg());
            return;
        }
        // The flag is set before the handler is built, so any call that arrives while this request
        // is being sent is refused.
        isRunning = true;

        String jsonString = new BaseJsonManager().getDiagnosticResultJsonString(id, result, data);

        // In every handler here, the caller's callback runs before isRunning is cleared. A new
        // request started from inside that callback is therefore refused as busy.
        currentMessageHandler = new DiagnosticResultMessageHandler(jsonString) {
            @Override
            void onSuccess() {
                callback.onResultSent();
                isRunning = false;
            }

            @Override
            void onFailure(String errorMsg) {
                Log.w("DIAG_RSLT_MSG_HANDLER", errorMsg);
                callback.onFailed(errorMsg);
                isRunning = false;
            }
        };

        // If the manager is already connected, the message is sent at once. Otherwise it binds,
        // and the handler sends after the service confirms registration. The ConnectionCallback
        // fires only when no connection appears within the timeout.
        connectionManager.performRequest(currentMessageHandler, new BaseServiceConnectionManager.ConnectionCallback() {
            @Override
            public void unableToConnect() {
                isRunning = false;
                callback.onFailed("Unable to connect to Service");
            }
        });
    }

    public void registerDiagnosticScript(final String pathToScript,
                                  final ObtavanService.DiagnosticHandlerScriptCallback callback) {

        if (isRunning) {
            callback.onFailed(getRunningTaskErrorMsg());
            return;
        }
        isRunning = true;

        // The handler checks the path at send time. An empty path goes to onFailure, which also
        // clears the flag.
        currentMessageHandler = new DiagnosticScriptMessageHandler(pathToScript) {
            @Override
            void onSuccess() {
                callback.onScriptRegistered();
                isRunning = false;
            }

            @Override
            void onFailure(String errorMsg) {
                callback.onFailed(errorMsg);
                isRunning = false;
            }
        };

        connectionManager.performRequest(currentMessageHandler, new BaseServiceConnectionManager.ConnectionCallback() {
            @Override
            public void unableToConnect() {
                isRunning = false;
                callback.onFailed("Unable to connect to Service");
            }
        });
    }


    /**
     * Created lazily from the first Context passed in; later contexts are ignored.
     */
    public static DataProvider getDataProvider(final Context context) {
        if (dataProvider == null) {
            dataProvider = new DataProvider(context);
        }
        return dataProvider;
    }


    public void sendCloudSync(final ObtavanService.CloudSyncCallback callback) {
        if (isRunning) {
            callback.onFailedCloudSync(getRunningTaskErrorMsg());
            return;
        }
        isRunning = true;

        currentMessageHandler = new CloudSyncMessageHandler() {
            @Override
            void onSuccess() {
                callback.onCloudSyncSent();
                isRunning = false;
            }

            @Override
            void onFailure(String errorMsg) {
                callback.onFailedCloudSync(errorMsg);
                isRunning = false;
            }
        };

        connectionManager.performRequest(currentMessageHandler, new BaseServiceConnectionManager.ConnectionCallback() {
            @Override
            public void unableToConnect() {
                isRunning = false;
                callback.onFailedCloudSync("Unable to connect to Service");
            }
        });
    }


    public void sendCustomINIData(final JSONObject json, final ObtavanService.AddIniCustomCallback callback) {
        if (isRunning) {
            callback.onFailedToSendData(getRunningTaskErrorMsg());
            return;
        }
        isRunning = true;

        // This handler type reports success through onDataSuccessfullySent rather than onSuccess.
        currentMessageHandler = new CustomDataMessageHandler(json) {

            @Override
            void onDataSuccessfullySent() {
                callback.onINIDataSent();
                isRunning = false;
            }

            @Override
            void onFailure(String errorMsg) {
                callback.onFailedToSendData(errorMsg);
                isRunning = false;
            }
        };

        connectionManager.performRequest(currentMessageHandler, new BaseServiceConnectionManager.ConnectionCallback() {
            @Override
            public void unableToConnect() {
                isRunning = false;
                callback.onFailedToSendData("Unable to connect to Service");
            }
        });
    }


    /**
     * Clears the local handler and the manager's diagnostic callback, then unbinds, which sends an
     * unregister message if connected and drops the connection and the manager's own
     * messageHandler, and frees the flag.
     */
    public void stop() {
        currentMessageHandler = null;
        connectionManager.unregisterDiagnosticCallback();
        connectionManager.unbindFromService();
        isRunning = false;
    }

    /**
     * During a cloud sync, the result is the fixed sentence followed by that handler's task name.
     * With no handler yet, as while a diagnostic callback is binding, "Connecting to service..."
     * is used. The first string already ends in a space, so the format leaves two spaces before
     * the name.
     */
    String getRunningTaskErrorMsg() {
        String runningTaskName;
        if (currentMessageHandler != null) {
            runningTaskName = currentMessageHandler.getTaskName();
        } else {
            runningTaskName = "Connecting to service...";
        }

        return String.format("%s %s", "Can't start a new task as a previous one still in progress. In progress: ", runningTaskName);
    }

}
