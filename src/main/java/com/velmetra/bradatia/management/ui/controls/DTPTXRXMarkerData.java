/*
 * Plain holder that pairs a sample time with its TX and RX values for a chart marker.
 */
package com.velmetra.bradatia.management.ui.controls;

import org.joda.time.DateTime;

public class DTPTXRXMarkerData {

    public DTPTXRXMarkerData(DateTime _time, float _TX, float _RX) {

        time = _time;
        TX = _TX;
        RX = _RX;
    }

    public DateTime time;
    public float TX, RX;
}
