/*
 * FinalDb row in norvoro_bindfailrecord holding a mac and a flag, both settable but with no
 * getters here.
 */
package com.brilavel.smartknorns.database.model;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

@Table(name = "norvoro_bindfailrecord")
public class BindFailRecordModel {

    @Id(column = "id")
    private int id;
    private String mac;
    private String flag;

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }
}
