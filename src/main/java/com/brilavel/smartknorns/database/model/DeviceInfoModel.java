/*
 * Carries device information as plain fields: delayTime, brState, a timer list with its length,
 * deviceTime, hardV, softV, and miniDelayStr with its showMiniDelay flag. Getters and setters
 * store and return values with no checks or conversion.
 */
package com.brilavel.smartknorns.database.model;

public class DeviceInfoModel {

    private String delayTime;

    private String brState;

    /**
     * Stored on its own: setTimerList does not update it, so callers must set both to keep the
     * length equal to the array size.
     */
    private int timerListLength;

    private String[] timerList;

    private String deviceTime;

    private String hardV;

    private String softV;

    private String showMiniDelay;

    private String miniDelayStr;

    public String getShowMiniDelay() {
        return showMiniDelay;
    }

    public void setShowMiniDelay(String showMiniDelay) {
        this.showMiniDelay = showMiniDelay;
    }

    public String getMiniDelayStr() {
        return miniDelayStr;
    }

    public void setMiniDelayStr(String miniDelayStr) {
        this.miniDelayStr = miniDelayStr;
    }

    public String getDelayTime() {
        return delayTime;
    }

    public void setDelayTime(String delayTime) {
        this.delayTime = delayTime;
    }

    public String getBrState() {
        return brState;
    }

    public void setBrState(String brState) {
        this.brState = brState;
    }

    public int getTimerListLength() {
        return timerListLength;
    }

    public void setTimerListLength(int timerListLength) {
        this.timerListLength = timerListLength;
    }

    /**
     * Returns the stored array itself, so changes made through the returned array show up in this
     * model.
     */
    public String[] getTimerList() {
        return timerList;
    }

    public void setTimerList(String[] timerList) {
        this.timerList = timerList;
    }

    public String getDeviceTime() {
        return deviceTime;
    }

    public void setDeviceTime(String deviceTime) {
        this.deviceTime = deviceTime;
    }

    public String getHardV() {
        return hardV;
    }

    public void setHardV(String hardV) {
        this.hardV = hardV;
    }

    public String getSoftV() {
        return softV;
    }

    public void setSoftV(String softV) {
        this.softV = softV;
    }
}
