/*
 * FinalDb-mapped row of table norvoro_autoblackout with an integer key and six text columns. All
 * values, including delayTime, linkageNum and lowPower, are kept as Strings, so callers parse them
 * before any numeric use. Most fields have a getter and setter, but deviceMac and id cannot be
 * read back through this class.
 */
package com.brilavel.smartknorns.database.model;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

@Table(name = "norvoro_autoblackout")
public class AutoBlackoutModel {

    @Id(column = "id")
    private int id;
    private String deviceMac;
    private String delayId;
    private String delayTime;
    private String isAuto;
    private String linkageNum;
    private String lowPower;

    /**
     * Write-only here: there is no matching getter for deviceMac.
     */
    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public String getDelayId() {
        return delayId;
    }

    public void setDelayId(String delayId) {
        this.delayId = delayId;
    }

    public String getDelayTime() {
        return delayTime;
    }

    public void setDelayTime(String delayTime) {
        this.delayTime = delayTime;
    }

    public String getIsAuto() {
        return isAuto;
    }

    public void setIsAuto(String isAuto) {
        this.isAuto = isAuto;
    }

    public String getLinkageNum() {
        return linkageNum;
    }

    public void setLinkageNum(String linkageNum) {
        this.linkageNum = linkageNum;
    }

    public String getLowPower() {
        return lowPower;
    }

    public void setLowPower(String lowPower) {
        this.lowPower = lowPower;
    }
}
