/*
 * Mutable value with public fields, passed to AvasClient.sendGeoLocation.
 */
package com.torroren.avas.dtos;

/**
 * This class holds information for a geo location
 */
public class GeoLocation {
    /**
     * Stores the arguments as given, without any range checks on latitude, longitude or radius.
     */
    public GeoLocation(GeoLocationSource source, double lat, double lon, double rad)
    {
        this.source = source;
        this.latitude = lat;
        this.longitude = lon;
        this.radius = rad;
    }

    public GeoLocationSource source;
    public double latitude;
    public double longitude;
    public double radius;
}
