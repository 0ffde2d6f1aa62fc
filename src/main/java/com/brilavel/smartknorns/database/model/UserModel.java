/*
 * Holds one row of the norvoro_user table for the afinal mapper: the key id, the cloud user id,
 * and the account's mobile number, password, nickname, sex, birthday and points, each stored as
 * given.
 */
package com.brilavel.smartknorns.database.model;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

@Table(name = "norvoro_user")
public class UserModel {

    @Id(column = "id")
    private int id;
    /**
     * userId is the cloud's id String, separate from the int key id; AccountTest sets it from the
     * id the cloud returned before saving the row, and later reads the row back by that id.
     */
    private String userId;
    private String mobilenum;
    private String pwd;
    private String nickname;
    private String sex;
    private String birthday;
    private String points;

    public void setId(int id) {
        this.id = id;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMobilenum() {
        return mobilenum;
    }

    public void setMobilenum(String mobilenum) {
        this.mobilenum = mobilenum;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setPoints(String points) {
        this.points = points;
    }
}
