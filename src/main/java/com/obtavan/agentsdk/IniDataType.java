/*
 * The kinds of custom INI data; each one's name is the "type" of the JSON sent to the service.
 */
package com.obtavan.agentsdk;

enum IniDataType {
    EVENT,
    STATE,
    ATTRIBUTE,
    MEASUREMENT
}
