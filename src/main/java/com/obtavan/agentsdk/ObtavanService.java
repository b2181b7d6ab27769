/*
 * Public entry point that turns caller requests into work for one shared DataProvider. Each
 * add-INI method has the JSON provider build a JSONObject tagged with an IniDataType, then hands
 * that object and the caller's callback to the provider. Cloud sync, diagnostic registration and
 * result sending pass straight through. The provider runs only one task at a time, so a call made
 * while another is in progress fails through its callback instead of waiting in a queue. Results
 * come back only through the callback interfaces declared at the end.
 */
package com.obtavan.agentsdk;

import android.content.Context;

import com.obtavan.agentsdk.core.DataProvider;

import org.json.JSONObject;

public class ObtavanService {
    /**
     * Created lazily on the first getObtavanService call. The Context given on later calls is
     * ignored.
     */
    private static ObtavanService obtavanService;
    private final DataProvider dataProvider;
    private final IniDataJsonProvider iniJsonProvider;

    /**
     * Every call after the first returns the same instance, which shares the single DataProvider.
     */
    public static ObtavanService getObtavanService(final Context context) {
        if (obtavanService == null) {
            obtavanService = new ObtavanService(DataProvider.getDataProvider(context),
                    new IniDataJsonProvider());
        }

        return obtavanService;
    }

    private ObtavanService(final DataProvider dataProvider,
                           final IniDataJsonProvider iniJsonProvider) {
        this.dataProvider = dataProvider;
        this.iniJsonProvider = iniJsonProvider;
    }


    public void addIniCustomEvent(final String category,
                                  final EventAction eventAction,
                                  final AddIniCustomCallback callback) {
        // The JSON is finished here, so the provider only forwards a ready object and never sees
        // the category or action separately.
        final JSONObject jsonObject = iniJsonProvider
                .getJsonObject(IniDataType.EVENT, category, eventAction);
        dataProvider.sendCustomINIData(jsonObject, callback);
    }

    public void addIniCustomEvent(final String category, final AddIniCustomCallback callback) {
        // A null action typed as EventAction builds the event form of the JSON without an action.
        final JSONObject jsonObject = iniJsonProvider
                .getJsonObject(IniDataType.EVENT, category, (EventAction) null);
        dataProvider.sendCustomINIData(jsonObject, callback);
    }

    public void addIniCustomState(final String category,
                                  final String state,
                                  final AddIniCustomCallback callback) {
        final JSONObject jsonObject = iniJsonProvider
                .getJsonObject(IniDataType.STATE, category, state);
        dataProvider.sendCustomINIData(jsonObject, callback);
    }

    public void addIniCustomAttribute(final String category,
                                      final String attribute,
                                      final AddIniCustomCallback callback) {
        final JSONObject jsonObject = iniJsonProvider
                .getJsonObject(IniDataType.ATTRIBUTE, category, attribute);
        dataProvider.sendCustomINIData(jsonObject, callback);
    }

    public void addIniCustomMeasurement(final String category,
                                        final double measurement,
                                        final AddIniCustomCallback callback) {
        final JSONObject jsonObject = iniJsonProvider
                .getJsonObject(IniDataType.MEASUREMENT, category, measurement);
        dataProvider.sendCustomINIData(jsonObject, callback);
    }


    /**
     * Cloud sync carries no payload from this layer.
     */
    public void sendCloudSync(final CloudSyncCallback callback) {
        dataProvider.sendCloudSync(callback);
    }


    /**
     * The callback stays registered and keeps receiving diagnostic requests until cancelAllTasks
     * clears it.
     */
    public void registerDiagnosticHandler(final DiagnosticHandlerCallback callback) {
        dataProvider.registerDiagnosticCallback(callback);
    }

    /**
     * The path is checked for null or empty only when the message is built, and a bad path fails
     * through the callback.
     */
    public void registerDiagnosticHandler(final String pathToDiagnosticScript,
                                          final DiagnosticHandlerScriptCallback callback) {
        dataProvider.registerDiagnosticScript(pathToDiagnosticScript, callback);
    }

    public void sendDiagnosticResult(final String id,
                                     final String result,
                                     final String data,
                                     final DiagnosticResultSenderCallback callback) {
        dataProvider.sendDiagnosticResult(id, result, data, callback);
    }


    /**
     * Drops the current handler, the diagnostic callback and the service binding, and clears the
     * busy flag, so a task still pending may never call back.
     */
    public void cancelAllTasks() {
        dataProvider.stop();
    }


    /**
     * onRequestReceived gets the first and second space-separated words of the service's response,
     * and the third as data; data is null when only two words arrive.
     */
    public interface DiagnosticHandlerCallback {
        void onCallbackRegistered();

        void onFailed(String errorMessage);

        void onRequestReceived(String diagnosticId, String publishedDiagnosticName, String data);
    }


    public interface DiagnosticResultSenderCallback {
        void onResultSent();
        void onFailed(String errorMessage);
    }


    public interface DiagnosticHandlerScriptCallback {
        void onScriptRegistered();
        void onFailed(String errorMessage);
    }


    public interface AddIniCustomCallback {
        void onINIDataSent();
        void onFailedToSendData(String errorMessage);
    }


    public interface CloudSyncCallback{
        void onCloudSyncSent();
        void onFailedCloudSync(String errorMessage);
    }
}
