/*
 * FinalDb row of norvoro_remotecontrolcode linking a button id, buttonName, buttonEName and a
 * codeNo to a remote control. Only codeNo can be read back; the other fields have setters only.
 */
package com.brilavel.smartknorns.database.model;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

@Table(name = "norvoro_remotecontrolcode")
public class RemoteControlCodeModel {

    @Id(column = "id")
    private int id;
    /**
     * An int, the same type as RemoteControlModel's id.
     */
    private int remoteControlId;
    private int buttonId;
    private String buttonName;
    private String buttonEName;
    /**
     * The only field with a getter here.
     */
    private int codeNo;

    public void setRemoteControlId(int remoteControlId) {
        this.remoteControlId = remoteControlId;
    }

    public void setButtonId(int buttonId) {
        this.buttonId = buttonId;
    }

    public void setButtonName(String buttonName) {
        this.buttonName = buttonName;
    }

    public void setButtonEName(String buttonEName) {
        this.buttonEName = buttonEName;
    }

    public int getCodeNo() {
        return codeNo;
    }

    public void setCodeNo(int codeNo) {
        this.codeNo = codeNo;
    }
}
