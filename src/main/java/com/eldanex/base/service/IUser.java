package com.eldanex.base.service;

/**
 * Column names that identify users, their devices and the two ends of a transfer.
 */
public interface IUser {
    String USERID = "USERID";
    String DEVICEID = "DEVICEID";
    String FROMUSERID = "FROMUSERID";
    String FROMDEVICEID = "FROMDEVICEID";
    String FROMIP = "FROMIP";
    String TOUSERID = "TOUSERID";
    String TODEVICEID = "TODEVICEID";
    String TOIP = "TOIP";
    String BW = "BW";
    String CREATED = "CREATED";
}
