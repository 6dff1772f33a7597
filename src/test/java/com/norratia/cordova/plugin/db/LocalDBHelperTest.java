/*
 * Exercises the plugin's db actions through a host whose disclosure and permissions are never
 * answered: appending batches of records, reading the live records back, dumping files and
 * dropping them. Each record is a JSON object with id, rev, deleted, trimMarker and data.
 * dbGetAllRecords returns a JSON array whose items are JSON strings of such records, which is why
 * each item is parsed a second time.
 */
package com.norratia.cordova.plugin.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norratia.cordova.plugin.Host;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalDBHelperTest {
    private Host host;

    @Before
    public void start() {
        host = new Host();
    }

    private static JSONObject record(String id, String rev, boolean deleted, String trimMarker, String data) throws Exception {
        return new JSONObject().put("id", id).put("rev", rev).put("deleted", deleted).put("trimMarker", trimMarker).put("data", data);
    }

    @Test
    public void getAllGivesTheLastRevisionOfEachLiveRecordAboveTheTrimMarker() throws Exception {
        // The first batch holds "old" with marker 0001, below the 0005 asked for further down.
        assertTrue(host.exec("dbAppendRecords", "logs", new JSONArray()
                .put(record("a", "1", false, "0005", "first"))
                .put(record("b", "1", false, "0005", "gone soon"))
                .put(record("old", "1", false, "0001", "trimmed"))).ok);
        // Second revisions: a gets data with a newline, a quote, a pipe and a semicolon, to check
        // that it survives storage; b is marked deleted.
        assertTrue(host.exec("dbAppendRecords", "logs", new JSONArray()
                .put(record("a", "2", false, "0006", "line one\nline \"two\"|;"))
                .put(record("b", "2", true, "0006", ""))).ok);
        Host.Result all = host.exec("dbGetAllRecords", "logs", "0005");
        assertTrue(all.ok);
        Map<String, JSONObject> byId = new HashMap<>();
        JSONArray records = new JSONArray(all.message);
        for (int i = 0; i < records.length(); i++) {
            JSONObject r = new JSONObject(records.getString(i));
            byId.put(r.getString("id"), r);
        }
        // Only a remains, because b's last revision is deleted and old lies below the marker; a
        // comes back at revision 2 with its data unchanged.
        assertEquals(1, byId.size());
        assertEquals("2", byId.get("a").getString("rev"));
        assertEquals("line one\nline \"two\"|;", byId.get("a").getString("data"));
        // A null marker also gives one record.
        assertEquals(1, new JSONArray(host.exec("dbGetAllRecords", "logs", null).message).length());
    }

    @Test
    public void aBatchWithAMissingFieldChangesNothing() throws Exception {
        assertTrue(host.exec("dbAppendRecords", "batch", new JSONArray().put(record("a", "1", false, "1", "x"))).ok);
        // dbReadFile's text serves as a snapshot of the stored file.
        String before = host.exec("dbReadFile", "batch").message;
        JSONObject noRev = record("b", "1", false, "1", "y");
        noRev.remove("rev");
        // c is valid, but the batch also holds a record without rev, so the whole batch fails and
        // the file must still equal the snapshot.
        assertFalse(host.exec("dbAppendRecords", "batch", new JSONArray().put(record("c", "1", false, "1", "z")).put(noRev)).ok);
        assertEquals(before, host.exec("dbReadFile", "batch").message);
    }

    @Test
    public void aRecordWithoutATrimMarkerIsAppendedAndNeverTrimmed() throws Exception {
        // One record lacks the trimMarker key and one has it as JSON null; both are accepted.
        assertTrue(host.exec("dbAppendRecords", "marks", new JSONArray()
                .put(record("absent", "1", false, null, "x"))
                .put(record("null", "1", false, null, "y").put("trimMarker", JSONObject.NULL))).ok);
        // Both records pass the 0005 filter and come back with no trimMarker key at all.
        JSONArray records = new JSONArray(host.exec("dbGetAllRecords", "marks", "0005").message);
        assertEquals(2, records.length());
        for (int i = 0; i < records.length(); i++) {
            assertFalse(new JSONObject(records.getString(i)).has("trimMarker"));
        }
    }

    @Test
    public void readFileShowsOneOrAllFiles() throws Exception {
        host.exec("dbAppendRecords", "one", new JSONArray().put(record("a", "1", false, "1", "in one")));
        host.exec("dbAppendRecords", "two", new JSONArray().put(record("b", "1", false, "1", "in two")));
        String one = host.exec("dbReadFile", "one").message;
        // A named read shows only that file's header and content; *read_all* shows every file.
        assertTrue(one.contains("DB 'one'") && one.contains("in one") && !one.contains("in two"));
        String all = host.exec("dbReadFile", "*read_all*").message;
        assertTrue(all.contains("DB 'one'") && all.contains("in one") && all.contains("DB 'two'") && all.contains("in two"));
    }

    @Test
    public void dropDeletesOneOrAllFilesInsideTheDbFolder() throws Exception {
        host.exec("dbAppendRecords", "one", new JSONArray().put(record("a", "1", false, "1", "x")));
        host.exec("dbAppendRecords", "two", new JSONArray().put(record("b", "1", false, "1", "y")));
        File dbDir = new File(host.activity.getFilesDir(), "db");
        // A name with a path step out of the folder is refused before anything is dropped.
        assertFalse(host.exec("dbDrop", "../one").ok);
        assertTrue(host.exec("dbDrop", "one").ok);
        assertFalse(new File(dbDir, "one").exists());
        assertTrue(new File(dbDir, "two").exists());
        assertTrue(host.exec("dbDrop", "*drop_all*").ok);
        // *drop_all* removes every file but keeps the db folder itself, which is why listFiles
        // finds it empty.
        assertEquals(0, dbDir.listFiles().length);
    }
}
