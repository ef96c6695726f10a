/*
 * Holds an organization's id and name as strings.
 */
package com.obrodor.lifelineEDU.model;

public class Organization {

    public String id;

    public String name;
}
