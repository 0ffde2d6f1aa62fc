/*
 * Holds one row of the norvoro_scene table for the afinal mapper: the key id, a name, an
 * added-time string, an image number, a count string, a status and an order number, each read or
 * written as is.
 */
package com.brilavel.smartknorns.database.model;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

@Table(name = "norvoro_scene")
public class SceneModel {

    @Id(column = "id")
    private int id;
    private String sceneName;
    /**
     * The added time is held as a String, so no date format is checked here.
     */
    private String addtime;
    private int sceneImage;
    private String count;
    private int status;
    private int orderNo;

    public int getId() {
        return id;
    }

    public String getSceneName() {
        return sceneName;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    public String getAddtime() {
        return addtime;
    }

    public void setAddtime(String addtime) {
        this.addtime = addtime;
    }

    public int getSceneImage() {
        return sceneImage;
    }

    public void setSceneImage(int sceneImage) {
        this.sceneImage = sceneImage;
    }

    public String getCount() {
        return count;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setOrderNo(int orderNo) {
        this.orderNo = orderNo;
    }
}
