/*
 * Holds one row of the norvoro_updateapp table for the afinal mapper: a version code and name, a
 * click URL and a download URL, a show flag and a maximum count, all kept as Strings and exposed
 * through getters only.
 */
package com.brilavel.smartknorns.database.model;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

@Table(name = "norvoro_updateapp")
public class UpdateAppModel {

    @Id(column = "id")
    private int id;
    private String verCode;
    private String verName;
    private String clickurl;
    private String downurl;
    private String isShow;
    private String maxcount;

    public String getVerCode() {
        return verCode;
    }

    public String getVerName() {
        return verName;
    }

    public String getClickurl() {
        return clickurl;
    }

    public String getDownurl() {
        return downurl;
    }

    public String getIsShow() {
        return isShow;
    }

    public String getMaxcount() {
        return maxcount;
    }
}
