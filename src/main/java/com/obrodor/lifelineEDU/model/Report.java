/*
 * Serializable report record whose fields, the coordinates and the anonymous flag included, are
 * all strings.
 */
package com.obrodor.lifelineEDU.model;

import java.io.Serializable;

public class Report implements Serializable {

    private static final long serialVersionUID = -8087463769282136592L;
    public String id, type, lat, lon, created_at, reported_by, address, city, state, zip, message, path, member_id, anonymous;

}
