/*
 * FinalDb row of norvoro_deviceplugin pairing a device mac with a plugin name, with an integer id
 * key.
 */
package com.brilavel.smartknorns.database.model;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

@Table(name = "norvoro_deviceplugin")
public class DevicePluginModel {

    @Id(column = "id")
    private int id;
    private String mac;
    private String pluginName;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getPluginName() {
        return pluginName;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }
}
