// A plain stand-in for the Suntech ELD USB library, written from its callers in this project.
package com.suntechint.library.infrastructure.models;

public class CommandMessage implements IStMessage {
    private final String mRaw;

    public CommandMessage(String raw) {
        mRaw = raw;
    }

    public String getRaw() {
        return mRaw;
    }
}
