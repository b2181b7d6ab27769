/*
 * What happens to a custom INI event; its name is the event's "action" in the JSON.
 */
package com.obtavan.agentsdk;

public enum EventAction {
    START,
    STOP
}
