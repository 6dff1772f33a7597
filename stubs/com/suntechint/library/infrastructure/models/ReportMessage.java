// A plain stand-in for the Suntech ELD USB library, written from its callers in this project.
package com.suntechint.library.infrastructure.models;

/** A report: date "yyyyMMdd", time "HH:mm:ss" (UTC), type 1 = live; odometer km, speed km/h. */
public class ReportMessage implements IStMessage {
    private final int mType;
    private final String mDate;
    private final String mTime;
    private final int mEventState;
    private final String mOdometer;
    private final String mSpeed;
    private final String mEngineHours;
    private final String mRpm;
    private final String mVin;
    private final String mDeviceId;

    public ReportMessage(int type, String date, String time, int eventState, String odometer, String speed,
                         String engineHours, String rpm, String vin, String deviceId) {
        mType = type;
        mDate = date;
        mTime = time;
        mEventState = eventState;
        mOdometer = odometer;
        mSpeed = speed;
        mEngineHours = engineHours;
        mRpm = rpm;
        mVin = vin;
        mDeviceId = deviceId;
    }

    public int getMessageType() { return mType; }
    public String getDate() { return mDate; }
    public String getTime() { return mTime; }
    public int getEventState() { return mEventState; }
    public String getOdometer() { return mOdometer; }
    public String getSpeed() { return mSpeed; }
    public String getEngineHours() { return mEngineHours; }
    public String getRpm() { return mRpm; }
    public String getVin() { return mVin; }
    public String getDeviceId() { return mDeviceId; }
}
