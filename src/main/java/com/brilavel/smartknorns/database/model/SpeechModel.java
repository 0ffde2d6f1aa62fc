/*
 * Holds one row of the norvoro_speech table for the afinal mapper: a speech name with a relation
 * id and a type, keyed by id.
 */
package com.brilavel.smartknorns.database.model;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

@Table(name = "norvoro_speech")
public class SpeechModel {

    @Id(column = "id")
    private int id;
    private String speechName;
    /**
     * relationId is a String, not an int like the key, so it is held as text.
     */
    private String relationId;
    private String speechType;

    public int getId() {
        return id;
    }

    public String getSpeechName() {
        return speechName;
    }

    public void setSpeechName(String speechName) {
        this.speechName = speechName;
    }

    public String getRelationId() {
        return relationId;
    }

    public void setRelationId(String relationId) {
        this.relationId = relationId;
    }

    public void setSpeechType(String speechType) {
        this.speechType = speechType;
    }
}
