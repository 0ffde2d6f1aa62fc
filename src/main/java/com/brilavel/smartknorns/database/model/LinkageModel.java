/*
 * Describes one linkage record: an int id, its linkageNum and sceneId, a set of has* flags,
 * addtime, needPush and isDo, all strings except the id. Accessors store and return values
 * unchanged, leaving every string format to the callers that read and write them.
 */
package com.brilavel.smartknorns.database.model;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

/**
 * Mapped by the afinal annotations to the table "norvoro_linkage". Fields without an annotation are
 * stored under their own names.
 */
@Table(name = "norvoro_linkage")
public class LinkageModel {

    /**
     * The Id annotation makes this the row key, stored in column "id"; being an int, it is 0 on a
     * model whose id was never set.
     */
    @Id(column = "id")
    private int id;

    private String linkageNum;
    private String sceneId;
    /**
     * The has* flags are strings, so any value is stored exactly as given; what each value means
     * is decided by the code that reads them.
     */
    private String hasTimer;
    private String hasBody;
    private String hasTemp;
    private String hasHum;
    private String hasDoorbell;
    private String hasMagnetometer;
    private String hasLum;
    private String hasDeviceState;
    /**
     * Kept as text with no format enforced by this model.
     */
    private String addtime;
    private String needPush;
    private String isDo;

    public String getHasDeviceState() {
        return hasDeviceState;
    }

    public void setHasDeviceState(String hasDeviceState) {
        this.hasDeviceState = hasDeviceState;
    }

    public String getNeedPush() {
        return needPush;
    }

    public void setNeedPush(String needPush) {
        this.needPush = needPush;
    }

    public String getIsDo() {
        return isDo;
    }

    public void setIsDo(String isDo) {
        this.isDo = isDo;
    }

    public String getHasTimer() {
        return hasTimer;
    }

    public void setHasTimer(String hasTimer) {
        this.hasTimer = hasTimer;
    }

    public String getHasBody() {
        return hasBody;
    }

    public void setHasBody(String hasBody) {
        this.hasBody = hasBody;
    }

    public String getHasTemp() {
        return hasTemp;
    }

    public void setHasTemp(String hasTemp) {
        this.hasTemp = hasTemp;
    }

    public String getHasHum() {
        return hasHum;
    }

    public void setHasHum(String hasHum) {
        this.hasHum = hasHum;
    }

    public String getHasLum() {
        return hasLum;
    }

    public void setHasLum(String hasLum) {
        this.hasLum = hasLum;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLinkageNum() {
        return linkageNum;
    }

    public void setLinkageNum(String linkageNum) {
        this.linkageNum = linkageNum;
    }

    public String getSceneId() {
        return sceneId;
    }

    public void setSceneId(String sceneId) {
        this.sceneId = sceneId;
    }

    public String getAddtime() {
        return addtime;
    }

    public void setAddtime(String addtime) {
        this.addtime = addtime;
    }

	public String getHasDoorbell() {
		return hasDoorbell;
	}

	public void setHasDoorbell(String hasDoorbell) {
		this.hasDoorbell = hasDoorbell;
	}

	public String getHasMagnetometer() {
		return hasMagnetometer;
	}

	public void setHasMagnetometer(String hasMagnetometer) {
		this.hasMagnetometer = hasMagnetometer;
	}
}
