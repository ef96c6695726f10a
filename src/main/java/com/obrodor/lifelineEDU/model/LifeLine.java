/*
 * Serializable record of one person's id, name, email and phone, all strings.
 */
package com.obrodor.lifelineEDU.model;

import java.io.Serializable;

public class LifeLine implements Serializable {

    private static final long serialVersionUID = -8087463769282136592L;
    public String id, name, email, phone;

}
