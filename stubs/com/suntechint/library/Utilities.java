// A plain stand-in for the Suntech ELD USB library, written from its callers in this project.
package com.suntechint.library;

public class Utilities {
    public static String getUpdateStatusText(int status) {
        return "update status " + status;
    }
}
