/*
 * A plain stand-in for the agent app's service, which is not part of this library: it lets the
 * library's requests run under Robolectric. It keeps the clients that register, records what they
 * send, and answers each request the way the library reads replies: arg2 = the command answered,
 * what = the result code (0 for done), arg1 = the request's sequence number.
 */
package com.obtavan.agent;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.obtavan.agentsdk.MessageCodes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ObtavanAgentService extends Service {
    /** Each request that carries data: its command and its "description" text. */
    public final List<String> received = new ArrayList<>();
    private final List<Messenger> clients = new ArrayList<>();
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MessageCodes.MSG_REGISTER_CLIENT:
                    clients.add(msg.replyTo);
                    reply(msg, 0);
                    break;
                case MessageCodes.MSG_UNREGISTER_CLIENT:
                    clients.remove(msg.replyTo);
                    break;
                case MessageCodes.MSG_CUSTOM_INI_DATA:
                case MessageCodes.MSG_CLOUD_SYNC:
                case MessageCodes.MSG_SEND_DIAGNOSTIC_RESULT:
                    received.add(msg.what + " " + msg.getData().getString("description"));
                    reply(msg, 0);
                    break;
                case MessageCodes.MSG_SET_DIAGNOSTIC_SCRIPT:
                    // A script that it cannot read cannot be registered.
                    String path = msg.getData().getString("description");
                    reply(msg, path != null && new File(path).exists() ? 0 : 1);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /** Sends each registered client a diagnostic request, "id name [data]". */
    public void sendDiagnosticRequest(String response) throws RemoteException {
        Bundle data = new Bundle();
        data.putString("response", response);
        for (Messenger client : clients) {
            Message message = Message.obtain(null, 0, 0, MessageCodes.MSG_DIAGNOSTIC_REQUEST);
            message.setData(data);
            client.send(message);
        }
    }

    private void reply(Message request, int code) {
        try {
            request.replyTo.send(Message.obtain(null, code, request.arg1, request.what));
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
