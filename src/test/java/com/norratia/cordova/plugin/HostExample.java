/*
 * Runs a list of page actions against a fully started host and prints, for each action, its result
 * or "no answer", followed by any events it caused. Each action waits at most two seconds and
 * nothing is asserted, so a silent or failing action never stops the run.
 */
package com.norratia.cordova.plugin;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the plugin in the Cordova host, sends the page's actions and prints each result and each
 * event. The actions are a JSON array of [action, arg...] arrays, taken from the system property
 * hos.actions when it is set.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Each inner array is an action name followed by its arguments; the btConnect entry asks for
     * an IX device with an empty address.
     */
    private static final String ACTIONS = "[[\"notifyAppLoaded\"],"
            + "[\"log\",[[\"info\",\"hello from the page\"]]],"
            + "[\"dbAppendRecords\",\"example\",[{\"id\":\"1\",\"rev\":\"1\",\"deleted\":false,\"trimMarker\":\"1\",\"data\":\"on duty\"}]],"
            + "[\"dbGetAllRecords\",\"example\",null],"
            + "[\"btConnect\",\"IX\",\"BLE\",\"\",null,null]]";

    @Test
    public void run() throws Exception {
        Host host = Host.start();
        int printed = 0;
        JSONArray actions = new JSONArray(System.getProperty("hos.actions", ACTIONS));
        for (int i = 0; i < actions.length(); i++) {
            JSONArray action = actions.getJSONArray(i);
            Object[] args = new Object[action.length() - 1];
            for (int a = 0; a < args.length; a++) {
                args[a] = action.get(a + 1);
            }
            Host.Result result = host.send(action.getString(0), args);
            // pump is used instead of pumpUntil, so an action without an answer only prints "no
            // answer" rather than failing the test.
            Host.pump(() -> result.done, 2000);
            System.out.println("action " + action + " -> " + (result.done ? result : "no answer"));
            // printed carries over between actions, so each event is printed once, after the
            // action during which it appeared.
            for (; printed < host.events().size(); printed++) {
                System.out.println("event " + host.events().get(printed));
            }
        }
        host.close();
    }
}
