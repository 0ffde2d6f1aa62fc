/*
 * FinalDb table norvoro_message with an id and a String msgDate, exposing no accessors.
 */
package com.brilavel.smartknorns.database.model;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

@Table(name = "norvoro_message")
public class MessageModel {

    @Id(column = "id")
    private int id;
    private String msgDate;
}
