/*
 * Holds one latitude and longitude pair as nullable boxed doubles.
 */
package com.lin.voiplab.esystem;

public class LatLngRecord {
    Double latitude;
    Double longitude ;
}
