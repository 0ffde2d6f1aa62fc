/*
 * FinalDb row of norvoro_remotecontrol holding a device mac, port, type, names, brand details,
 * history, photo and status. Types vary: port, type, model and photo are ints while brand,
 * brandType, history and status are Strings, so each is compared in its own type. id has only a
 * getter.
 */
package com.brilavel.smartknorns.database.model;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

@Table(name = "norvoro_remotecontrol")
public class RemoteControlModel {

    @Id(column = "id")
    private int id;
    /**
     * An int here, unlike DeviceModel's String port, so values moved between them need conversion.
     */
    private int port;
    private int type;
    private String mac;
    /**
     * Kept as one String column.
     */
    private String history;
    private String name;
    /**
     * The name is dname as written, a separate field from name.
     */
    private String dname;
    private String brand;
    private String brandType;
    /**
     * An int, while brand and brandType beside it are Strings.
     */
    private int model;
    /**
     * Held as an int.
     */
    private int photo;
    private String status;

    public int getId() {
        return id;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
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

    public String getHistory() {
        return history;
    }

    public void setHistory(String history) {
        this.history = history;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDname() {
        return dname;
    }

    public void setDname(String dname) {
        this.dname = dname;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getBrandType() {
        return brandType;
    }

    public void setBrandType(String brandType) {
        this.brandType = brandType;
    }

    public int getModel() {
        return model;
    }

    public void setModel(int model) {
        this.model = model;
    }

    public int getPhoto() {
        return photo;
    }

    public void setPhoto(int photo) {
        this.photo = photo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
