/*
 * Event holding one message string; the no-argument constructor leaves msg null.
 */
package com.brilavel.smartknorns.event;

public class BadgeEvent {
	
	public String msg;
	
	public BadgeEvent(){
		
	}
	
	public BadgeEvent(String msg){
		this.msg = msg;
	}
	
}
