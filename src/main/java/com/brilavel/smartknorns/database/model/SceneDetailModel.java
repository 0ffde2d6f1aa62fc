/*
 * Holds one row of the norvoro_scenedetail table for the afinal SQLite mapper: a key id, the id of
 * the scene the row belongs to, and what the row records, with a device mac, an action and control
 * id, a group string and record index, a time split into hour, minute and second, and a status.
 * Each accessor reads or writes one field as is, with no checks.
 */
package com.brilavel.smartknorns.database.model;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

@Table(name = "norvoro_scenedetail")
public class SceneDetailModel {

    @Id(column = "id")
    private int id;
    private int sceneId;
    private String title;
    private int type;
    private String mac;
    private int action;
    private int controlId;
    private String groupString;
    private String recordIdx;
    /**
     * Hour, minute and second are three separate ints, and their setters take any value, so
     * nothing here keeps them within a clock's ranges.
     */
    private int hour;
    private int minute;
    private int second;
    private int detailStatus;

    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getControlId() {
        return controlId;
    }

    public void setControlId(int controlId) {
        this.controlId = controlId;
    }

    public String getGroupString() {
        return groupString;
    }

    public void setGroupString(String groupString) {
        this.groupString = groupString;
    }

    public String getRecordIdx() {
        return recordIdx;
    }

    public void setRecordIdx(String recordIdx) {
        this.recordIdx = recordIdx;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getSecond() {
        return second;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    public int getDetailStatus() {
        return detailStatus;
    }

    public void setDetailStatus(int detailStatus) {
        this.detailStatus = detailStatus;
    }
}
