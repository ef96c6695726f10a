/*
 * Holds a video's display name and link.
 */
package com.obrodor.lifelineEDU.model;

public class Video {

    public String name, link;

}
