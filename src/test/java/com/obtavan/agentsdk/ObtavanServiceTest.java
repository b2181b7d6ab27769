/*
 * Drives each public job of ObtavanService against the stub agent and checks two things: what the
 * app's callbacks report, recorded in order by Calls, and what the stub kept in received as
 * "<command> <JSON>". Before each test a fresh stub is bound under the agent's component name, and
 * after it cancelAllTasks and an idle run clear the task and the binding. Replies travel through
 * the main looper, so the tests run it with idle() or idleFor between calls. Leaving it unrun is
 * how the busy, timeout and disconnect cases are made.
 */
package com.obtavan.agentsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.obtavan.agent.ObtavanAgentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/*
 * Each job as an app runs it, against the stand-in of the agent app. ObtavanService keeps its one
 * instance, with the first Context, across the tests of this JVM: each test ends with
 * cancelAllTasks, so that the next one binds anew to its own stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ObtavanServiceTest {
    private static final ComponentName AGENT =
            new ComponentName("com.obtavan.agent", "com.obtavan.agent.ObtavanAgentService");
    /**
     * The error given to a call made while another task runs starts with this text, and the
     * running task's name follows it, as in BUSY + "Sending custom INI data".
     */
    private static final String BUSY = "Can't start a new task as a previous one still in progress. In progress:  ";

    private Application application;
    private ObtavanAgentService agent;
    private ObtavanService service;
    /**
     * One recorder takes every call of a test, so its list shows the callbacks in the order they
     * arrived, across calls.
     */
    private final Calls calls = new Calls();

    @Before
    public void bindAgent() {
        application = RuntimeEnvironment.getApplication();
        // As on a device, unbindService brings no onServiceDisconnected.
        shadowOf(application).setUnbindServiceCallsOnServiceDisconnected(false);
        agent = Robolectric.setupService(ObtavanAgentService.class);
        // Binding to AGENT hands out this test's new stub, so received starts empty in each test.
        shadowOf(application).setComponentNameAndServiceForBindService(AGENT, agent.onBind(null));
        service = ObtavanService.getObtavanService(application);
    }

    @After
    public void cancel() {
        // Ends any task and binding the test left, and the idle run lets that finish before the
        // next test's bindAgent.
        service.cancelAllTasks();
        idle();
    }

    @Test
    public void iniEventIsSentWithAndWithoutAnAction() {
        service.addIniCustomEvent("door", EventAction.START, calls);
        idle();
        service.addIniCustomEvent("door", calls);
        idle();
        assertEquals(Arrays.asList("sent", "sent"), calls);
        // The second record has no action key because a missing action is left out of the JSON.
        // 200 is the command number the stub read.
        assertEquals(Arrays.asList("200 {\"type\":\"EVENT\",\"category\":\"door\",\"action\":\"START\"}",
                "200 {\"type\":\"EVENT\",\"category\":\"door\"}"), agent.received);
    }

    @Test
    public void iniStateIsSent() {
        service.addIniCustomState("engine", "running", calls);
        idle();
        assertEquals(Collections.singletonList("sent"), calls);
        assertEquals(Collections.singletonList("200 {\"type\":\"STATE\",\"category\":\"engine\",\"state\":\"running\"}"),
                agent.received);
    }

    @Test
    public void iniAttributeIsSent() {
        service.addIniCustomAttribute("device", "blue", calls);
        idle();
        assertEquals(Collections.singletonList("sent"), calls);
        assertEquals(Collections.singletonList("200 {\"type\":\"ATTRIBUTE\",\"category\":\"device\",\"attribute\":\"blue\"}"),
                agent.received);
    }

    @Test
    public void iniMeasurementIsSentAsANumber() {
        service.addIniCustomMeasurement("temperature", 21.5, calls);
        idle();
        assertEquals(Collections.singletonList("sent"), calls);
        // 21.5 is unquoted because the measurement is put as a double, so the JSON holds a number
        // rather than a string.
        assertEquals(Collections.singletonList(
                "200 {\"type\":\"MEASUREMENT\",\"category\":\"temperature\",\"measurement\":21.5}"), agent.received);
    }

    @Test
    public void cloudSyncIsSent() {
        service.sendCloudSync(calls);
        idle();
        assertEquals(Collections.singletonList("sent"), calls);
        // Cloud sync carries no bundle, so the stub's getString of description gives null and the
        // record reads "50 null".
        assertEquals(Collections.singletonList("50 null"), agent.received);
    }

    @Test
    public void diagnosticHandlerIsRegisteredAndReceivesRequests() throws Exception {
        service.registerDiagnosticHandler(calls);
        idle();
        // "42 ping 7" splits into id 42, name ping and data 7, which Calls joins back with spaces.
        agent.sendDiagnosticRequest("42 ping 7");
        idle();
        assertEquals(Arrays.asList("registered", "42 ping 7"), calls);
    }

    @Test
    public void diagnosticScriptIsRegistered() throws Exception {
        File script = File.createTempFile("diagnostic", ".sh");
        script.deleteOnExit();
        service.registerDiagnosticHandler(script.getPath(), calls);
        idle();
        // The temporary file exists, so the stub answers with code 0, and Calls records
        // onScriptRegistered as "sent".
        assertEquals(Collections.singletonList("sent"), calls);
    }

    @Test
    public void diagnosticResultIsSent() {
        service.sendDiagnosticResult("42", "ok", "pong", calls);
        idle();
        assertEquals(Collections.singletonList("sent"), calls);
        assertEquals(Collections.singletonList("204 {\"id\":\"42\",\"result\":\"ok\",\"data\":\"pong\"}"),
                agent.received);
    }

    @Test
    public void cancelAllTasksDropsTheDiagnosticHandlerAndUnbinds() throws Exception {
        service.registerDiagnosticHandler(calls);
        idle();
        service.cancelAllTasks();
        idle();
        agent.sendDiagnosticRequest("42 ping");
        idle();
        // Only the earlier "registered" remains, because after the cancel the agent's request
        // reaches no callback of this test. The one connection has also been unbound.
        assertEquals(Collections.singletonList("registered"), calls);
        assertEquals(1, shadowOf(application).getUnboundServiceConnections().size());
        // The next request binds again.
        service.sendCloudSync(calls);
        idle();
        assertEquals(Arrays.asList("registered", "sent"), calls);
        assertEquals(1, shadowOf(application).getBoundServiceConnections().size());
    }

    @Test
    public void onlyARequestPendingWhenTheAgentDiesFails() {
        service.sendCloudSync(calls);
        idle();
        agentDies();  // after a finished request: nothing to report
        service.sendCloudSync(calls);
        idle();
        service.sendCloudSync(calls);
        agentDies();  // before the answer, which then finds no request
        idle();
        // Only the third request was waiting for a reply when the connection dropped, so it alone
        // gets the disconnect error. The second request, sent after the first death, still
        // succeeded.
        assertEquals(Arrays.asList("sent", "sent", "Disconnected from the service"), calls);
    }

    @Test
    public void aCallWhileAnotherRunsFailsNamingTheRunningTask() {
        service.registerDiagnosticHandler(new Calls());
        // The looper has not run yet, so the handler's bind is still going and this call fails
        // naming "Connecting to service...".
        service.addIniCustomState("engine", "running", calls);
        idle();
        service.addIniCustomEvent("door", calls);
        // The INI event still awaits its reply, so the sync fails naming "Sending custom INI
        // data". After the idle run the event's "sent" arrives last.
        service.sendCloudSync(calls);
        idle();
        assertEquals(Arrays.asList(BUSY + "Connecting to service...", BUSY + "Sending custom INI data", "sent"), calls);
    }

    @Test
    public void aRequestFailsWhenTheAgentCannotBeBound() {
        shadowOf(application).declareComponentUnbindable(AGENT);
        service.sendCloudSync(calls);
        // Advancing 2999 ms and then 1 ms shows that the failure is reported exactly 3000 ms after
        // the call, not sooner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertTrue(calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Collections.singletonList("Unable to connect to Service"), calls);
        // A diagnostic handler dropped before its bind times out is told nothing.
        service.registerDiagnosticHandler(calls);
        service.cancelAllTasks();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Collections.singletonList("Unable to connect to Service"), calls);
    }

    @Test
    public void aScriptPathIsRefusedByTheAgentOrBeforeSending() {
        // The path is absolute but no file exists there, so the stub replies with code 1, which is
        // reported as "Wrong msg.what: 1".
        service.registerDiagnosticHandler(new File("no-such-script.sh").getAbsolutePath(), calls);
        idle();
        service.registerDiagnosticHandler("", calls);
        idle();
        // A message sent with the empty path would have been refused too, with a second answer.
        assertEquals(Arrays.asList("Wrong msg.what: 1", "Path is null or empty"), calls);
    }

    @Test
    public void diagnosticRequestsNeedTwoOrThreeWords() throws Exception {
        service.registerDiagnosticHandler(calls);
        idle();
        calls.clear();
        // All four requests are sent before one idle run. "42 ping" leaves data null, one word or
        // four words are malformed, and an empty text is refused as empty.
        for (String response : new String[] {"42 ping", "42", "42 ping 7 8", ""}) {
            agent.sendDiagnosticRequest(response);
        }
        idle();
        assertEquals(Arrays.asList("42 ping null",
                "Can't parse [response]. Data is malformed.",
                "Can't parse [response]. Data is malformed.",
                "Can't extract diagnostic data from a bundle. [response] is null or empty"), calls);
    }

    private void agentDies() {
        // Calls onServiceDisconnected on the first bound connection, as Android does when the
        // service's process dies. Unbinding would not do this, since bindAgent turned that off.
        shadowOf(application).getBoundServiceConnections().get(0).onServiceDisconnected(AGENT);
    }

    private static void idle() {
        // Runs every message queued on the main looper, where the stub's handler answers, until
        // none is left.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records what each callback says: "sent", "registered", a request's words, or the error. */
    private static class Calls extends ArrayList<String> implements ObtavanService.AddIniCustomCallback,
            ObtavanService.CloudSyncCallback, ObtavanService.DiagnosticHandlerCallback,
            ObtavanService.DiagnosticHandlerScriptCallback, ObtavanService.DiagnosticResultSenderCallback {
        @Override public void onINIDataSent() { add("sent"); }
        @Override public void onFailedToSendData(String errorMessage) { add(errorMessage); }
        @Override public void onCloudSyncSent() { add("sent"); }
        @Override public void onFailedCloudSync(String errorMessage) { add(errorMessage); }
        /**
         * A registered script is recorded as "sent", like the other sends, and not as
         * "registered".
         */
        @Override public void onScriptRegistered() { add("sent"); }
        @Override public void onResultSent() { add("sent"); }
        @Override public void onCallbackRegistered() { add("registered"); }
        @Override public void onFailed(String errorMessage) { add(errorMessage); }

        @Override
        public void onRequestReceived(String diagnosticId, String publishedDiagnosticName, String data) {
            // Joins the request's three parts with spaces, so a missing data part shows as "null".
            add(diagnosticId + " " + publishedDiagnosticName + " " + data);
        }
    }
}
