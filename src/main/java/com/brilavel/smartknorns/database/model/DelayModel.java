/*
 * Holds one delay setting as plain fields: open and close states, a date, an overall state, a
 * repeat value, flags for whether open and close times exist, and each time both as text and as a
 * long. Every field is read and written only through its getter and setter, with no checks or
 * conversion, so callers decide the string formats.
 */
package com.brilavel.smartknorns.database.model;

public class DelayModel {
    private String delayOpenState;
    private String delayCloseState;
    private String delayDate;
    private String delayState;
    private String delayRepeat;
    /**
     * These flags are strings, not booleans, so any value is stored as given; the code that reads
     * them decides which strings mean yes.
     */
    private String delayHasOpenTimeState;
    private String delayHasCloseTimeState;
    private String delayCloseRealTime;
    private String delayOpenRealTime;
    /**
     * The long forms default to 0 until set, and no code here keeps them in step with the text
     * forms delayOpenRealTime and delayCloseRealTime.
     */
    private long delayOpenLongTime;
    private long delayCloseLongTime;

    public String getDelayHasOpenTimeState() {
        return delayHasOpenTimeState;
    }

    public void setDelayHasOpenTimeState(String delayHasOpenTimeState) {
        this.delayHasOpenTimeState = delayHasOpenTimeState;
    }

    public String getDelayHasCloseTimeState() {
        return delayHasCloseTimeState;
    }

    public void setDelayHasCloseTimeState(String delayHasCloseTimeState) {
        this.delayHasCloseTimeState = delayHasCloseTimeState;
    }

    public String getDelayCloseRealTime() {
        return delayCloseRealTime;
    }

    public void setDelayCloseRealTime(String delayCloseRealTime) {
        this.delayCloseRealTime = delayCloseRealTime;
    }

    public String getDelayOpenRealTime() {
        return delayOpenRealTime;
    }

    public void setDelayOpenRealTime(String delayOpenRealTime) {
        this.delayOpenRealTime = delayOpenRealTime;
    }

    public long getDelayOpenLongTime() {
        return delayOpenLongTime;
    }

    public void setDelayOpenLongTime(long delayOpenLongTime) {
        this.delayOpenLongTime = delayOpenLongTime;
    }

    public String getDelayOpenState() {
        return delayOpenState;
    }

    public long getDelayCloseLongTime() {
        return delayCloseLongTime;
    }

    public void setDelayCloseLongTime(long delayCloseLongTime) {
        this.delayCloseLongTime = delayCloseLongTime;
    }

    public void setDelayOpenState(String delayOpenState) {
        this.delayOpenState = delayOpenState;
    }

    public String getDelayCloseState() {
        return delayCloseState;
    }

    public void setDelayCloseState(String delayCloseState) {
        this.delayCloseState = delayCloseState;
    }

    public String getDelayRepeat() {
        return delayRepeat;
    }

    public void setDelayRepeat(String delayRepeat) {
        this.delayRepeat = delayRepeat;
    }

    public String getDelayDate() {
        return delayDate;
    }

    public void setDelayDate(String delayDate) {
        this.delayDate = delayDate;
    }

    public String getDelayState() {
        return delayState;
    }

    public void setDelayState(String delayState) {
        this.delayState = delayState;
    }

}
