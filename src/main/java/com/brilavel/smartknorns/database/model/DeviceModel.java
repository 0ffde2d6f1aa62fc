/*
 * FinalDb-mapped row of norvoro_device holding a device's mac, name, password, address, state
 * strings and flags. Similar-looking fields differ in type: isOnline, isDirect and isFriend are
 * ints while isAuth and shareFlag are Strings, so each must be compared with its own type. id has
 * only a getter, and shortCutExists only a setter.
 */
package com.brilavel.smartknorns.database.model;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

@Table(name = "norvoro_device")
public class DeviceModel {

    @Id(column = "id")
    private int id;
    private String mac;
    private String name;
    /**
     * Held as an ordinary String column, stored as given.
     */
    private String password;
    private String ip;
    /**
     * port is text here, unlike the int port in RemoteControlModel.
     */
    private String port;
    private String status;
    private String lightStatus;
    private String flag;
    /**
     * An int, so it can be compared numerically without parsing.
     */
    private int version;
    /**
     * Compared as an int, unlike isAuth below, which is text.
     */
    private int isOnline;
    private int isDirect;
    private String isAuth;
    private int isFriend;
    private String shareFlag;
    private String shortCutExists;
    /**
     * A long, wide enough for millisecond epoch values, which an int would overflow.
     */
    private long time;

    public int getId() {
        return id;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLightStatus() {
        return lightStatus;
    }

    public void setLightStatus(String lightStatus) {
        this.lightStatus = lightStatus;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(int isOnline) {
        this.isOnline = isOnline;
    }

    public int getIsDirect() {
        return isDirect;
    }

    public void setIsDirect(int isDirect) {
        this.isDirect = isDirect;
    }

    public String getIsAuth() {
        return isAuth;
    }

    public void setIsAuth(String isAuth) {
        this.isAuth = isAuth;
    }

    public int getIsFriend() {
        return isFriend;
    }

    public void setIsFriend(int isFriend) {
        this.isFriend = isFriend;
    }

    public String getShareFlag() {
        return shareFlag;
    }

    public void setShareFlag(String shareFlag) {
        this.shareFlag = shareFlag;
    }

    /**
     * Write-only: no getter exists for shortCutExists.
     */
    public void setShortCutExists(String shortCutExists) {
        this.shortCutExists = shortCutExists;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
