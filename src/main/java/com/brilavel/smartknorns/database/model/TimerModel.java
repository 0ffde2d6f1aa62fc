/*
 * A plain holder of four Strings: a date-time, a time, a week and a state. It has no table
 * annotations, and its setters store the text without parsing it.
 */
package com.brilavel.smartknorns.database.model;

public class TimerModel {

    private String dataTime;
    private String time;
    private String week;
    private String state;

    public String getDataTime() {
        return dataTime;
    }

    public void setDataTime(String dataTime) {
        this.dataTime = dataTime;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getWeek() {
        return week;
    }

    public void setWeek(String week) {
        this.week = week;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
