/*
 * Runs file-backed record databases for Cordova calls, queuing every request onto one background
 * thread so file reads and writes never overlap. start must run first to create that thread's
 * Handler; each public db method then posts a task that parses the JSON args, resolves a file
 * under the db directory through getDbFile, and reports through the CallbackContext. Get-all and
 * append go through LocalDB, while read and drop work on the files directly. The names
 * "*read_all*" and "*drop_all*" act on every file in the directory instead of one.
 */
package com.norratia.cordova.plugin.db;

import android.os.Handler;
import android.os.HandlerThread;

import com.norratia.cordova.plugin.AppLogger;
import com.norratia.cordova.plugin.shared.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;

public class LocalDBHelper {
	private static final String DB_DIR_NAME = "db";

	private static final String TAG = LocalDBHelper.class.getSimpleName();
	private static final Logger log = AppLogger.getLogger(TAG);

	/**
	 * Single shared instance, created eagerly, so every caller posts to the same queue.
	 */
	private static LocalDBHelper mInstance = new LocalDBHelper();

	/**
	 * Null until start runs; each db method dereferences it, so calling one earlier throws on the
	 * caller's thread rather than reaching the callback.
	 */
	private Handler mHandler = null;

	public static LocalDBHelper getLocalDBHelper() {
		return mInstance;
	}

	private LocalDBHelper() {
		// Nothing here
	}

	public void start() {
		if(mHandler != null) {
			log.error("The 'start' method may only be called once in LocalDBHelper", new RuntimeException());
			return;
		}

		// One looper thread means queued tasks run one at a time in posting order, e.g. an append
		// posted before a get-all is visible to it.
		final HandlerThread handlerThread = new HandlerThread(TAG);
		handlerThread.start();
		mHandler = new Handler(handlerThread.getLooper());
	}

	public void stop() {
		if(mHandler == null) {
			log.error("The 'start' method must be called before calling 'stop' in LocalDBHelper", new RuntimeException());
			return;
		}

		// Drops only tasks still waiting; a task already running finishes. mHandler stays set, so
		// start refuses to run again afterwards.
		mHandler.removeCallbacksAndMessages(null);
	}

	public void dbGetAllRecords(final JSONArray args, final CallbackContext callbackContext) {
		log.trace("dbGetAllRecords");
		mHandler.post(() -> {
			try {
				log.trace("dbGetAllRecords | run");

				String  dbFileName   = Util.jsonArrayGetString(args, 0);
				String  minTrimMarker = Util.jsonArrayGetString(args, 1);

				// Constructing LocalDB creates an empty file when none exists, so an unknown name
				// yields an empty result and leaves that file behind.
				LocalDB localDB = new LocalDB(getDbFile(dbFileName));
				// getAll keeps the latest non-deleted line per id, drops trimmed ones, and
				// rewrites the file in compacted form before returning.
				Collection<DbRecord> records = localDB.getAll(minTrimMarker);

				JSONArray returnArr = new JSONArray();

				int jsonArrIdx = 0;
				for(DbRecord dbRecord : records) {
					JSONObject     jsonObject = new JSONObject();
					jsonObject.put("id",         dbRecord.id);
					jsonObject.put("rev",        dbRecord.rev);
					jsonObject.put("deleted",    dbRecord.deleted);
					// org.json removes the key when given null, so records without a trim marker
					// have no "trimMarker" field at all.
					jsonObject.put("trimMarker", dbRecord.trimMarker);
					jsonObject.put("data",       dbRecord.data);

					// Each element is the record's JSON text, not a nested object, so the caller
					// must parse every entry.
					returnArr.put(jsonArrIdx, jsonObject.toString());
					jsonArrIdx++;
				}

				callbackContext.success(returnArr);

			} catch(Throwable t) {
				log.error("dbGetAllRecords | catch", t);
				Util.onError("dbGetAllRecords | catch", t, callbackContext);
			}
		});
	}

	public void dbAppendRecords(final JSONArray args, final CallbackContext callbackContext) {
		log.trace("dbAppendRecords");
		mHandler.post(() -> {
			try {
				String  dbFileName   = Util.jsonArrayGetString(args, 0);
				log.trace("dbAppendRecords | run | dbName: " + dbFileName);

				LocalDB localDB = new LocalDB(getDbFile(dbFileName));

				JSONArray jsonArray = args.getJSONArray(1);
				Collection<DbRecord> dbRecords = new ArrayList<>();
				// A missing or mistyped field throws inside this loop, before anything is written,
				// so a bad batch leaves the file unchanged. The trim marker alone may be absent or null.
				for(int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);

					String  id          = jsonObject.getString("id");
					String  rev         = jsonObject.getString("rev");
					boolean deleted     = jsonObject.getBoolean("deleted");
					String  trimMarker  = jsonObject.isNull("trimMarker") ? null : jsonObject.getString("trimMarker");
					String  data        = jsonObject.getString("data");

					dbRecords.add(new DbRecord(id, rev, deleted, trimMarker, data));
				}

				// Appending only adds lines; superseded and deleted records are folded away on the
				// next get-all.
				localDB.append(dbRecords);
				Util.onSuccess(callbackContext);

			}catch(Throwable t) {
				log.error("dbAppendRecords | catch", t);
				Util.onError("dbAppendRecords | catch", t, callbackContext);
			}
		});
	}

	public void dbReadFile(final JSONArray args, final CallbackContext callbackContext) {
		log.trace("dbReadFile");
		mHandler.post(() -> {
			try {
				String dbFileName = Util.jsonArrayGetString(args, 0);
				log.trace("dbReadFile | run | dbName: " + dbFileName);

				// Checked here because getDbFile and the special-name comparison both need a
				// non-null name.
				if(dbFileName == null) {
					throw new RuntimeException("dbFileName is null");
				}

				StringBuilder sb = new StringBuilder();

				// Read and combine all db files
				if(dbFileName.equalsIgnoreCase("*read_all*")) {

					File dbDir = getDbDir();
					if(dbDir.exists()) {
						// Entries come in no guaranteed order, so the combined text may list
						// databases in any sequence.
						File[] filesList = dbDir.listFiles();
						for(File f : filesList) {
							sb
									.append("\n")
									.append("DB '")
									.append(f.getName())
									.append("'\n")
									.append("--------------------\n")
									.append(readFileContents(f))
									.append("\n");
						}
					}

				// Read the contents of the specified file
				} else {
					File dbFile = getDbFile(dbFileName);
					sb
							.append("\n")
							.append("DB '")
							.append(dbFile.getName())
							.append("'\n")
							.append("--------------------\n")
							.append(readFileContents(dbFile))
							.append("\n");
				}

				Util.onSuccess(callbackContext, sb.toString());

			}catch(Throwable t) {
				log.error("dbReadFile | catch", t);
				Util.onError("dbReadFile | catch", t, callbackContext);
			}
		});
	}

	public void dbDrop(final JSONArray args, final CallbackContext callbackContext) {
		log.trace("dbDrop");
		mHandler.post(() -> {
			try {
				String  dbFileName   = Util.jsonArrayGetString(args, 0);
				log.trace("dbDrop | run | dbName: " + dbFileName);

				if(dbFileName == null) {
					throw new RuntimeException("dbFileName is null");
				}

				// Delete all db files
				if(dbFileName.equalsIgnoreCase("*drop_all*")) {
					StringBuilder deletedDbsSb    = new StringBuilder();
					StringBuilder notDeletedDbsSb = new StringBuilder();

					File dbDir = getDbDir();
					if(dbDir.exists()) {
						File[] filesList = dbDir.listFiles();
						for(File f : filesList) {
							// Failures do not stop the loop; every file is attempted and sorted
							// into one of two lists.
							if(f.delete()) {
								deletedDbsSb   .append(f.getName()).append("\n");
							} else {
								notDeletedDbsSb.append(f.getName()).append("\n");
							}
						}
					}

					// Success only when no deletion failed; an absent or empty directory also
					// counts as success.
					if(notDeletedDbsSb.length() == 0) {
						Util.onSuccess(callbackContext, "dbDrop | Deleted: " + deletedDbsSb.toString());
					} else {
						String msg = "dbDrop | catch | Deleted: " + deletedDbsSb.toString()
								+ "\nNot Deleted: " + notDeletedDbsSb.toString();

						log.error(msg);
						Util.onError(msg, callbackContext);
					}

				// Delete the specified db file
				} else {
					File dbFile = getDbFile(dbFileName);
					// delete returns false for a missing file too, so dropping an unknown name is
					// reported as an error.
					if(dbFile.delete()) {
						Util.onSuccess(callbackContext, "dbDrop | DB '" + dbFileName + "' was deleted");
					} else {
						String msg = "dbDrop | Could not delete DB '" + dbFileName + "'";
						log.error(msg);
						Util.onError(msg, callbackContext);
					}
				}

			}catch(Throwable t) {
				log.error("dbDrop | catch", t);
				Util.onError("dbDrop | catch", t, callbackContext);
			}
		});
	}


	// ----------------------------------------------------------------------------------------
	// UTIL ---->
	// ----------------------------------------------------------------------------------------


	private File getDbDir() {
		return Util.getDir(DB_DIR_NAME);
	}

	/**
	 * Canonical paths resolve "..", so with dir /data/db the name "a" gives /data/db/a and passes,
	 * while "../a" gives /data/a and is rejected. Requiring the trailing separator also rejects a
	 * name that resolves to the directory itself, such as ".".
	 */
	private File getDbFile(String dbFileName) {
		File dbDir  = getDbDir();
		File dbFile = new File(dbDir, dbFileName);
		try {
			String dirPath  = dbDir.getCanonicalPath();
			String filePath = dbFile.getCanonicalPath();
			if(!filePath.startsWith(dirPath + File.separator)) {
				throw new IllegalArgumentException("Invalid DB file name: " + dbFileName);
			}
		} catch(IOException e) {
			throw new RuntimeException(e);
		}
		return dbFile;
	}

	/**
	 * Rebuilds the text line by line, so any line ending becomes "\n" and a non-empty result
	 * always ends with one; an empty file gives "".
	 */
	private static String readFileContents(File file) throws Throwable {
		log.trace("readFileContents");

		StringBuilder contentBuilder = new StringBuilder();

		try(BufferedReader bf = new BufferedReader(new FileReader(file))) {
			String line;
			while((line = bf.readLine()) != null) {
				contentBuilder
						.append(line)
						.append("\n");
			}

			log.trace("readFileContents | done");
		} catch(Throwable t) {
			t.printStackTrace();
			throw t;
		}

		return contentBuilder.toString();
	}
}
