package com.torroren.avas.dtos;

/**
 * This enumeration defines where a geo location comes from
 */
public enum GeoLocationSource {
    FUSED,
    GEOIP,
    GPS,
    NETWORK,
    UNKNOWN
}
