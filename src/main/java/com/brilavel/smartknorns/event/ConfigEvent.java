/*
 * Event holding one message string; the no-argument constructor leaves msg null.
 */
package com.brilavel.smartknorns.event;

public class ConfigEvent {

    public String msg;

    public ConfigEvent() {

    }

    public ConfigEvent(String msg) {
        this.msg = msg;
    }

}
