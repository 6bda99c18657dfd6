/*
 * Holds one report session as public fields; prepare gives every field that is still unset a
 * default value. Because each step checks for null or 0 first, calling prepare again leaves values
 * already set alone. utc is filled before startTime so that the formatted start time describes the
 * same instant.
 */
package com.bravotra.sdk.reporting;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * One report session, a row of ReportDatabase's queue. The app fields are the caller's; prepare
 * fills only what the session can give itself.
 */
public class ReportSession {

    public String guid;
    public String startTime;
    public long utc;

    public String appId;
    public String appName;
    public String appVer;
    public String sdkVer;
    public String ua;
    public String platform;
    public String logsArray;
    public String crashesArray;

    public void prepare() {
        if (guid == null) {
            guid = UUID.randomUUID().toString();
        }
        if (utc == 0) {
            utc = System.currentTimeMillis();
        }
        if (startTime == null) {
            // Formats the device's local time to the millisecond with a numeric zone offset, such
            // as +0100.
            startTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date(utc));
        }
        // Empty JSON arrays stand for no logs or crashes, so the field is never null after
        // prepare.
        if (logsArray == null) {
            logsArray = "[]";
        }
        if (crashesArray == null) {
            crashesArray = "[]";
        }
    }
}
