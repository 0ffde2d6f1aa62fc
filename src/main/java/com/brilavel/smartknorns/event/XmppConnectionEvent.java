/*
 * Event holding one message string; the no-argument constructor leaves msg null.
 */
package com.brilavel.smartknorns.event;

public class XmppConnectionEvent {

    public String msg;

    public XmppConnectionEvent() {

    }

    public XmppConnectionEvent(String msg) {
        this.msg = msg;
    }

}
