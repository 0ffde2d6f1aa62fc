/*
 * Event holding one gender string; the no-argument constructor leaves gender null.
 */
package com.brilavel.smartknorns.event;

public class ChangeGenderEvent {
    
    public String gender;
    
    public ChangeGenderEvent(){
        
    }
    
    public ChangeGenderEvent(String gender){
        this.gender = gender;
    }

}
