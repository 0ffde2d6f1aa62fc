/*
 * FinalDb row of norvoro_masterremotecontrolpannel holding a cpid, tag, icon, title, x and y ints,
 * and an auto flag. id has only a getter, so rows are told apart by it only after they are stored.
 */
package com.brilavel.smartknorns.database.model;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

@Table(name = "norvoro_masterremotecontrolpannel")
public class MasterRemoteControlPannelModel {

    @Id(column = "id")
    private int id;
    /**
     * An int, unlike the String tag beside it.
     */
    private int cpid;
    private String tag;
    /**
     * Held as an int.
     */
    private int icon;
    private String title;
    /**
     * x and y are whole-number ints, so any fractional value is lost.
     */
    private int x;
    private int y;
    /**
     * Boolean, read through isAuto rather than getAuto.
     */
    private boolean auto;

    public int getId() {
        return id;
    }

    public int getCpid() {
        return cpid;
    }

    public void setCpid(int cpid) {
        this.cpid = cpid;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public boolean isAuto() {
        return auto;
    }

    public void setAuto(boolean auto) {
        this.auto = auto;
    }
}
