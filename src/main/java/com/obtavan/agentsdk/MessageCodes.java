/*
 * Integer codes shared with the remote service, used both as outgoing commands and as the arg2
 * values that route replies. Register and unregister open and close a client's link.
 */
package com.obtavan.agentsdk;

public class MessageCodes {
    public static final int MSG_CLOUD_SYNC = 50;
    public static final int MSG_CUSTOM_INI_DATA = 200;
    public static final int MSG_SET_DIAGNOSTIC_SCRIPT = 203;
    public static final int MSG_SEND_DIAGNOSTIC_RESULT = 204;
    public static final int MSG_DIAGNOSTIC_REQUEST = 205;
    public static final int MSG_REGISTER_CLIENT = 1001;
    public static final int MSG_UNREGISTER_CLIENT = 1002;
}
