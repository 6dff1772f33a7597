// A plain stand-in for the PT ELD SDK, written from its callers in this project.
package com.pt.sdk;

/**
 * The kind of an event the device sends, by its id; ids without a constant are still values.
 */
public class EventParam {
    public static final EventParam EV_UNKNOWN = new EventParam(0);
    public static final EventParam EV_BLE_ON = new EventParam(1);
    public static final EventParam EV_BLE_OFF = new EventParam(2);
    public static final EventParam EV_BUS_ON = new EventParam(3);
    public static final EventParam EV_BUS_OFF = new EventParam(4);
    public static final EventParam EV_ENGINE_ON = new EventParam(5);
    public static final EventParam EV_ENGINE_OFF = new EventParam(6);
    public static final EventParam EV_IGNITION_ON = new EventParam(7);
    public static final EventParam EV_IGNITION_OFF = new EventParam(8);
    public static final EventParam EV_PERIODIC = new EventParam(9);
    public static final EventParam EV_POWER_ON = new EventParam(10);
    public static final EventParam EV_POWER_OFF = new EventParam(11);
    public static final EventParam EV_TRIP_START = new EventParam(12);
    public static final EventParam EV_TRIP_END = new EventParam(13);

    public final int id;

    public EventParam(int id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EventParam && ((EventParam) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "EventParam(" + id + ")";
    }
}
