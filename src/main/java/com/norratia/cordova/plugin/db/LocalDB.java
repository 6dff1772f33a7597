package com.norratia.cordova.plugin.db;

import com.norratia.cordova.plugin.AppLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Append-only log with one record per line. For each id the last line wins, and a deleted line
 * drops the id until a later line for it brings it back.
 */
class LocalDB {
	private static final String TAG = LocalDB.class.getSimpleName();
	private static final Logger log = AppLogger.getLogger(TAG);

	private final File dbFile;

	LocalDB(File dbFile) throws Throwable {
		log.trace("LocalDB | dbFilename: " + dbFile.getName() + ", path: " + dbFile.toString());
		this.dbFile = dbFile;

		// An empty file is created up front so the first read finds a file instead of failing.
		if(!dbFile.exists()) {
			createBlankDB();
		}
	}

	Collection<DbRecord> getAll(String minTrimMarker) throws Throwable {
		log.trace("getAll");

		Collection<DbRecord> dbRecords = trimRecords(
				readAndCompactRecords(),
				minTrimMarker);

		// Rewrites the file with only the compacted, trimmed set, so superseded revisions and
		// deletion lines do not pile up across calls.
		writeRecords(dbRecords, false);

		return dbRecords;
	}

	void append(Collection<DbRecord> dbRecords) throws Throwable {
		log.trace("append");
		writeRecords(dbRecords, true);
	}

	private void createBlankDB() throws Throwable {
		log.trace("createBlankDB");
		writeRecords(new ArrayList<>(), false);
	}

	private Collection<DbRecord> trimRecords(Collection<DbRecord> dbRecords, String minTrimMarker) {
		log.trace("trimRecords");

		// If no minTrimMarker, then just return the unmodified record set
		if(minTrimMarker == null) {
			return dbRecords;
		}

		// Otherwise, look at each record, and return those which should not be trimmed
		List<DbRecord> trimmedDbRecords = new LinkedList<>();
		for(DbRecord dbRecord : dbRecords) {

			// If we do not have a trim marker OR if the trim marker is >= the min trim marker then keep the record
			if(dbRecord.trimMarker == null || dbRecord.trimMarker.compareTo(minTrimMarker) >= 0) {
				trimmedDbRecords.add(dbRecord);
			}
		}

		return trimmedDbRecords;
	}

	private void writeRecords(Collection<DbRecord> dbRecords, boolean append) throws Throwable {
		log.trace("writeRecords");

		try(BufferedWriter bf = new BufferedWriter(new FileWriter(dbFile, append))) {
			for(DbRecord dbRecord : dbRecords) {
				bf.write(dbRecord.toDbString() + "\n");
			}

			log.trace("writeRecords | done");
		} catch(Throwable t) {
			t.printStackTrace();
			throw t;
		}
	}

	private Collection<DbRecord> readAndCompactRecords() throws Throwable {
		log.trace("readAndCompactRecords");

		Map<String, DbRecord> map = new HashMap<>();

		try(BufferedReader bf = new BufferedReader(new FileReader(dbFile))) {
			String line;
			while((line = bf.readLine()) != null) {
				DbRecord dbRecord = DbRecord.fromDbString(line);
				String uid = dbRecord.id;

				// Drop any deleted records and set map[uid] = record for all other records
				if(dbRecord.deleted) {
					map.remove(uid);
				} else {
					map.put(uid, dbRecord);
				}
			}

			log.trace("readAndCompactRecords | done");
		} catch(Throwable t) {
			t.printStackTrace();
			throw t;
		}

		// Order follows the HashMap, not the file, so callers must not rely on record order.
		return map.values();
	}
}
