/*
 * Plain holder of five String values with a getter and setter each. Unlike the other models here
 * it has no @Table or @Id annotation.
 */
package com.brilavel.smartknorns.database.model;

public class LinkageTempModel {

    /**
     * The name is trignum as written; the accessors keep that spelling.
     */
    private String trignum;
    private String result;
    /**
     * Same repart spelling as in LinkageDetailModel.
     */
    private String repart;
    private String linkageInfo;
    private String type;

    public String getTrignum() {
        return trignum;
    }

    public void setTrignum(String trignum) {
        this.trignum = trignum;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getRepart() {
        return repart;
    }

    public void setRepart(String repart) {
        this.repart = repart;
    }

    public String getLinkageInfo() {
        return linkageInfo;
    }

    public void setLinkageInfo(String linkageInfo) {
        this.linkageInfo = linkageInfo;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
