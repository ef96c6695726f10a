/*
 * Plain holder for one alert's text, date and link, all strings.
 */
package com.obrodor.lifelineEDU.model;

public class Alert {

    public String id;
    public String title;
    public String message;
    public String date;
    public String uri;

}
