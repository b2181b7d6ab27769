/*
 * The library's example: an app that calls each job of ObtavanService once and prints what its
 * callbacks say. It runs under Robolectric, which stands in for Android, against the stand-in of
 * the agent app's service in stubs/:
 *
 *     mvn -q test -Dtest=AgentSdkExample
 */
package com.obtavan.agentsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.obtavan.agent.ObtavanAgentService;
import com.obtavan.agentsdk.EventAction;
import com.obtavan.agentsdk.ObtavanService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AgentSdkExample {

    @Test
    public void callEveryJob() throws Exception {
        // The host's part: the agent app's service, bound where the library looks for it.
        Application application = RuntimeEnvironment.getApplication();
        // Creates the stub agent service. Its received list is printed at the end, and its
        // sendDiagnosticRequest plays the agent's side of a diagnostic.
        ObtavanAgentService agent = Robolectric.setupService(ObtavanAgentService.class);
        // Any bindService to this component name gets the stub's Messenger binder, so the library
        // reaches the stub with no agent app installed.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName("com.obtavan.agent", "com.obtavan.agent.ObtavanAgentService"),
                agent.onBind(null));

        // The app's part. One task runs at a time, so each call's callback comes before the next.
        ObtavanService service = ObtavanService.getObtavanService(application);
        service.addIniCustomEvent("door", EventAction.START, new Outcome("INI event with an action"));
        // Without this idle run the next call would find this task still waiting for its reply and
        // fail as busy.
        idle();
        service.addIniCustomEvent("door", new Outcome("INI event without an action"));
        idle();
        service.addIniCustomState("engine", "running", new Outcome("INI state"));
        idle();
        service.addIniCustomAttribute("device", "blue", new Outcome("INI attribute"));
        idle();
        service.addIniCustomMeasurement("temperature", 21.5, new Outcome("INI measurement"));
        idle();
        service.sendCloudSync(new Outcome("cloud sync"));
        idle();

        // The stub accepts a script path only when the file exists, so a real temporary file is
        // made. The stub never reads it.
        File script = File.createTempFile("diagnostic", ".sh");
        script.deleteOnExit();
        Files.write(script.toPath(), "echo pong\n".getBytes("UTF-8"));
        service.registerDiagnosticHandler(script.getPath(), new Outcome("diagnostic script"));
        idle();

        // Registering and idling come before the agent's request, because the stub sends requests
        // only to clients that have registered with it.
        service.registerDiagnosticHandler(new Outcome("diagnostic handler"));
        idle();
        // Split as id 42, name ping and data 7, this request prints "diagnostic handler: request
        // 42 ping 7".
        agent.sendDiagnosticRequest("42 ping 7");
        idle();
        // The result reuses the request's id, and the stub records it as 204 followed by its JSON.
        service.sendDiagnosticResult("42", "ok", "pong", new Outcome("diagnostic result"));
        idle();

        // cancelAllTasks takes no callback, so its outcome is printed by hand below.
        service.cancelAllTasks();
        idle();
        System.out.println("cancel all tasks: done");

        // Only INI data, cloud sync and diagnostic results are recorded. Registrations and the
        // script path are answered but not kept.
        for (String request : agent.received) {
            System.out.println("agent received: " + request);
        }
    }

    /**
     * Runs every message queued on the main looper, where the stub's handler answers, until none
     * is left.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints each callback's outcome for one job. */
    private static class Outcome implements ObtavanService.AddIniCustomCallback,
            ObtavanService.CloudSyncCallback, ObtavanService.DiagnosticHandlerCallback,
            ObtavanService.DiagnosticHandlerScriptCallback, ObtavanService.DiagnosticResultSenderCallback {
        private final String job;

        Outcome(String job) {
            this.job = job;
        }

        private void print(String outcome) {
            System.out.println(job + ": " + outcome);
        }

        @Override public void onINIDataSent() { print("sent"); }
        /**
         * INI and cloud sync failures both go through onFailed, so every error prints as "<job>:
         * failed: <message>".
         */
        @Override public void onFailedToSendData(String errorMessage) { onFailed(errorMessage); }
        @Override public void onCloudSyncSent() { print("sent"); }
        @Override public void onFailedCloudSync(String errorMessage) { onFailed(errorMessage); }
        @Override public void onScriptRegistered() { print("registered"); }
        @Override public void onResultSent() { print("sent"); }
        @Override public void onCallbackRegistered() { print("registered"); }
        @Override public void onFailed(String errorMessage) { print("failed: " + errorMessage); }

        /**
         * data is null for a request of only an id and a name, and then prints as "null".
         */
        @Override
        public void onRequestReceived(String diagnosticId, String publishedDiagnosticName, String data) {
            print("request " + diagnosticId + " " + publishedDiagnosticName + " " + data);
        }
    }
}
