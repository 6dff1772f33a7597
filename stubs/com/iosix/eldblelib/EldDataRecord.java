// A plain stand-in for the IOSiX ELD BLE library, written from its callers in this project.
package com.iosix.eldblelib;

import java.util.Arrays;

public class EldDataRecord implements EldBroadcast {
    private final String mVin, mFw;
    private final double mOdoKm, mKmh, mLat, mLon, mDop, mEngHours, mRpm;
    private final int mSats, mCourse, mSeq;

    public EldDataRecord(String vin, String fwVersion, double odometerKm, double speedKmh, double lat, double lon,
                         int numSats, double dop, int course, double engineHours, double rpm, int sequence) {
        mVin = vin; mFw = fwVersion; mOdoKm = odometerKm; mKmh = speedKmh; mLat = lat; mLon = lon;
        mSats = numSats; mDop = dop; mCourse = course; mEngHours = engineHours; mRpm = rpm; mSeq = sequence;
    }

    protected EldDataRecord(EldDataRecord d) {
        this(d.mVin, d.mFw, d.mOdoKm, d.mKmh, d.mLat, d.mLon, d.mSats, d.mDop, d.mCourse, d.mEngHours, d.mRpm, d.mSeq);
    }

    public String getVin() { return mVin; }
    public String getFirmwareVersion() { return mFw; }
    public double getOdometer() { return mOdoKm; }
    public double getSpeed() { return mKmh; }
    public double getLattitude() { return mLat; }
    public double getLongitude() { return mLon; }
    public int getNumSats() { return mSats; }
    public double getDop() { return mDop; }
    public int getCourse() { return mCourse; }
    public double getEngineHours() { return mEngHours; }
    public double getRpm() { return mRpm; }
    public int getSequence() { return mSeq; }
    public EldBroadcastTypes getRecType() { return EldBroadcastTypes.ELD_DATA_RECORD; }

    @Override
    public String getBroadcastString() {
        return Arrays.asList(mVin, mFw, mOdoKm, mKmh, mLat, mLon, mSats, mDop, mCourse, mEngHours, mRpm, mSeq).toString();
    }
}
