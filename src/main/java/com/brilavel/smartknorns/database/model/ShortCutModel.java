/*
 * Holds one row of the norvoro_shortcut table for the afinal mapper: a shortcut with its key id, a
 * related id, icon and order numbers, an online flag, an on-state, a type, and the mac and title
 * of a device and of a plugin. Fields are read and written as is, and no setter checks its input.
 */
package com.brilavel.smartknorns.database.model;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

@Table(name = "norvoro_shortcut")
public class ShortCutModel {

    @Id(column = "id")
    private int id;
    private int relatedid;
    private int icon;
    private int orderNo;
    /**
     * isOnline is an int but isOn below is a String, so the two states are held in different types
     * and are compared in different ways.
     */
    private int isOnline;
    private String isOn;
    private String shortcutType;
    private String deviceMac;
    private String deviceTitle;
    private String title;
    /**
     * pluginType and pluginMac sit beside the device fields, so one shortcut row can carry both a
     * device's mac and a plugin's mac.
     */
    private String pluginType;
    private String pluginMac;

    public int getId() {
        return id;
    }

    public int getRelatedid() {
        return relatedid;
    }

    public void setRelatedid(int relatedid) {
        this.relatedid = relatedid;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setOrderNo(int orderNo) {
        this.orderNo = orderNo;
    }

    public int getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(int isOnline) {
        this.isOnline = isOnline;
    }

    public String getIsOn() {
        return isOn;
    }

    public void setIsOn(String isOn) {
        this.isOn = isOn;
    }

    public String getShortcutType() {
        return shortcutType;
    }

    public void setShortcutType(String shortcutType) {
        this.shortcutType = shortcutType;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public String getDeviceTitle() {
        return deviceTitle;
    }

    public void setDeviceTitle(String deviceTitle) {
        this.deviceTitle = deviceTitle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPluginType() {
        return pluginType;
    }

    public void setPluginType(String pluginType) {
        this.pluginType = pluginType;
    }

    public String getPluginMac() {
        return pluginMac;
    }

    public void setPluginMac(String pluginMac) {
        this.pluginMac = pluginMac;
    }
}
