/*
 * Event holding one url string; the no-argument constructor leaves url null.
 */
package com.brilavel.smartknorns.event;

public class WebLoadEvent {

    public String url;

    public WebLoadEvent() {

    }

    public WebLoadEvent(String url) {
        this.url = url;
    }

}
