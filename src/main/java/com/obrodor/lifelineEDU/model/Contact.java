/*
 * Holds one selectable contact; only email starts empty, while name and phone start null.
 */
package com.obrodor.lifelineEDU.model;

public class Contact {

    public String name, phone, email = "";

    public boolean isChecked = false;

}
