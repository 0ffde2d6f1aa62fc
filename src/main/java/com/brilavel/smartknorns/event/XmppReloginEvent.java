/*
 * Event holding one message string; the no-argument constructor leaves msg null.
 */
package com.brilavel.smartknorns.event;

public class XmppReloginEvent {

    public String msg;

    public XmppReloginEvent() {

    }

    public XmppReloginEvent(String msg) {
        this.msg = msg;
    }

}
