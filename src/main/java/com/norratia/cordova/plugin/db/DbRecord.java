/*
 * Turns one record revision into a single JSON line and reads it back. Every field is kept as
 * written, and the record's data stays one JSON string value.
 */
package com.norratia.cordova.plugin.db;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One revision of a record. In the DB file it is one line of JSON, so its data may hold any text,
 * line breaks included.
 */
class DbRecord {
	final String id;
	final String rev;
	final boolean deleted;
	final String trimMarker;
	final String data;

	DbRecord(String id, String rev, boolean deleted, String trimMarker, String data) {
		this.id = id;
		this.rev = rev;
		this.deleted = deleted;
		this.trimMarker = trimMarker;
		this.data = data;
	}

	/**
	 * Nulls put into org.json drop the key, so null rev, trimMarker and data are left out of the
	 * line. An id must be present, or fromDbString throws on reading the line back.
	 */
	String toDbString() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("rev", rev);
		json.put("deleted", deleted);
		json.put("trimMarker", trimMarker);
		json.put("data", data);
		return json.toString();
	}

	/**
	 * The optString calls fall back to null, so fields missing from the line come back as null.
	 * The id and deleted keys are required: getString and getBoolean throw JSONException when
	 * either is missing.
	 */
	static DbRecord fromDbString(String line) throws JSONException {
		JSONObject json = new JSONObject(line);
		return new DbRecord(
				json.getString("id"),
				json.optString("rev", null),
				json.getBoolean("deleted"),
				json.optString("trimMarker", null),
				json.optString("data", null));
	}
}
