/*
 * Tags each reported location with the receiver that produced it, one letter per source.
 */
package com.norratia.cordova.plugin.events;

/**
 * Where a location came from: E is the ELD's own GPS, M the mobile phone's.
 */
public enum GpsLocationSource {
    E,
    M
}
