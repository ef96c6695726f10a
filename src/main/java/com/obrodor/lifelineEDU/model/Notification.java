/*
 * Serializable record of one notification: its id, name, message text and creation time.
 */
package com.obrodor.lifelineEDU.model;

import java.io.Serializable;

public class Notification implements Serializable {

    private static final long serialVersionUID = -8087463769282136592L;
    public String id, name, msg, created_at;

}
