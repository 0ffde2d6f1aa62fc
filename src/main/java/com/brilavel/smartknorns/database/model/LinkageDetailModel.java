/*
 * FinalDb-mapped row of norvoro_linkagedetail. It holds a mac and pwd plus numbered String fields
 * grouped by prefix (temp, hum, lum, body, timer, magnetometer, doorBell, deviceState) and repart
 * and isPoint. Every value is text, so callers parse before comparing; as Strings, "9" sorts after
 * "10". Rows are tied to a parent linkage through the linkageId string, which LinkageDetailDao
 * queries with a quoted where clause.
 */
package com.brilavel.smartknorns.database.model;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

@Table(name = "norvoro_linkagedetail")
public class LinkageDetailModel {

    /**
     * Integer key; setId below lets a caller target an existing row for update.
     */
    @Id(column = "id")
    private int id;
    /**
     * Text, not int, so where clauses must quote it, for example linkageId='3'.
     */
    private String linkageId;
    private String mac;
    private String pwd;
    /**
     * Four temp fields, temp1 through temp4.
     */
    private String temp1;
    private String temp2;
    private String temp3;
    private String temp4;
    /**
     * Two hum fields and three lum fields follow, each as text.
     */
    private String hum1;
    private String hum2;
    private String lum1;
    private String lum2;
    private String lum3;
    /**
     * Three body fields, body1 through body3.
     */
    private String body1;
    private String body2;
    private String body3;
    /**
     * The name is repart as written; its getter and setter keep that spelling.
     */
    private String repart;
    /**
     * The timer numbering skips 3: there are timer1, timer2 and timer4–timer7, and no timer3
     * column.
     */
    private String timer1;
    private String timer2;
    private String timer4;
    private String timer5;
    private String timer6;
    private String timer7;
    /**
     * A String, not a boolean, so comparisons are against text values.
     */
    private String isPoint;
    /**
     * Two magnetometer fields, three doorBell fields and two deviceState fields follow.
     */
    private String magnetometer1;
    private String magnetometer2;
    private String doorBell1;
    private String doorBell2;
    private String doorBell3;
    private String deviceState1;
    private String deviceState2;

    /**
     * Setting the id is needed before an update, since the update finds the row by id.
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Write-only: linkageId has no getter here.
     */
    public void setLinkageId(String linkageId) {
        this.linkageId = linkageId;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getTemp1() {
        return temp1;
    }

    public void setTemp1(String temp1) {
        this.temp1 = temp1;
    }

    public String getTemp2() {
        return temp2;
    }

    public void setTemp2(String temp2) {
        this.temp2 = temp2;
    }

    public String getTemp3() {
        return temp3;
    }

    public void setTemp3(String temp3) {
        this.temp3 = temp3;
    }

    public String getTemp4() {
        return temp4;
    }

    public void setTemp4(String temp4) {
        this.temp4 = temp4;
    }

    public String getHum1() {
        return hum1;
    }

    public void setHum1(String hum1) {
        this.hum1 = hum1;
    }

    public String getHum2() {
        return hum2;
    }

    public void setHum2(String hum2) {
        this.hum2 = hum2;
    }

    public String getLum1() {
        return lum1;
    }

    public void setLum1(String lum1) {
        this.lum1 = lum1;
    }

    public String getLum2() {
        return lum2;
    }

    public void setLum2(String lum2) {
        this.lum2 = lum2;
    }

    public String getLum3() {
        return lum3;
    }

    public void setLum3(String lum3) {
        this.lum3 = lum3;
    }

    public String getBody1() {
        return body1;
    }

    public void setBody1(String body1) {
        this.body1 = body1;
    }

    public String getBody2() {
        return body2;
    }

    public void setBody2(String body2) {
        this.body2 = body2;
    }

    public String getBody3() {
        return body3;
    }

    public void setBody3(String body3) {
        this.body3 = body3;
    }

    public String getRepart() {
        return repart;
    }

    public void setRepart(String repart) {
        this.repart = repart;
    }

    public String getTimer1() {
        return timer1;
    }

    public void setTimer1(String timer1) {
        this.timer1 = timer1;
    }

    public String getTimer2() {
        return timer2;
    }

    public void setTimer2(String timer2) {
        this.timer2 = timer2;
    }

    public String getTimer4() {
        return timer4;
    }

    public void setTimer4(String timer4) {
        this.timer4 = timer4;
    }

    public String getTimer5() {
        return timer5;
    }

    public void setTimer5(String timer5) {
        this.timer5 = timer5;
    }

    public String getTimer6() {
        return timer6;
    }

    public void setTimer6(String timer6) {
        this.timer6 = timer6;
    }

    public String getTimer7() {
        return timer7;
    }

    public void setTimer7(String timer7) {
        this.timer7 = timer7;
    }

    public String getIsPoint() {
        return isPoint;
    }

    public void setIsPoint(String isPoint) {
        this.isPoint = isPoint;
    }

    public String getMagnetometer1() {
        return magnetometer1;
    }

    public void setMagnetometer1(String magnetometer1) {
        this.magnetometer1 = magnetometer1;
    }

    public String getMagnetometer2() {
        return magnetometer2;
    }

    public void setMagnetometer2(String magnetometer2) {
        this.magnetometer2 = magnetometer2;
    }

    public String getDoorBell1() {
        return doorBell1;
    }

    public void setDoorBell1(String doorBell1) {
        this.doorBell1 = doorBell1;
    }

    public String getDoorBell2() {
        return doorBell2;
    }

    public void setDoorBell2(String doorBell2) {
        this.doorBell2 = doorBell2;
    }

    public String getDoorBell3() {
        return doorBell3;
    }

    public void setDoorBell3(String doorBell3) {
        this.doorBell3 = doorBell3;
    }

    public String getDeviceState1() {
        return deviceState1;
    }

    public void setDeviceState1(String deviceState1) {
        this.deviceState1 = deviceState1;
    }

    public String getDeviceState2() {
        return deviceState2;
    }

    public void setDeviceState2(String deviceState2) {
        this.deviceState2 = deviceState2;
    }
}
