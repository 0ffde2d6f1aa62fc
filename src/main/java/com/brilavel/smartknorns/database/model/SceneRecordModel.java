/*
 * Holds one row of the norvoro_scene_record table for the afinal mapper: a button's id, its two
 * names, when it was pressed and a control id, keyed by id.
 */
package com.brilavel.smartknorns.database.model;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

@Table(name = "norvoro_scene_record")
public class SceneRecordModel {

    @Id(column = "id")
    private int id;
    private int buttonId;
    private String buttonName;
    private String buttonEname;
    /**
     * Press time is a long, wide enough for a millisecond clock value, and its setter stores it
     * with no unit check.
     */
    private long pressTime;
    private int controlId;

    public int getId() {
        return id;
    }

    public int getButtonId() {
        return buttonId;
    }

    public void setButtonId(int buttonId) {
        this.buttonId = buttonId;
    }

    public String getButtonName() {
        return buttonName;
    }

    public void setButtonName(String buttonName) {
        this.buttonName = buttonName;
    }

    public String getButtonEname() {
        return buttonEname;
    }

    public void setButtonEname(String buttonEname) {
        this.buttonEname = buttonEname;
    }

    public long getPressTime() {
        return pressTime;
    }

    public void setPressTime(long pressTime) {
        this.pressTime = pressTime;
    }

    public void setControlId(int controlId) {
        this.controlId = controlId;
    }
}
