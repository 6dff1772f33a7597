// A plain stand-in for the Suntech ELD USB library, written from its callers in this project.
package com.suntechint.library.infrastructure.models;

public class UpdateProgressMessage {
    private final String mDescription;
    private final int mPercentage;

    public UpdateProgressMessage(String description, int percentage) {
        mDescription = description;
        mPercentage = percentage;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getProgressPercentage() {
        return mPercentage;
    }
}
