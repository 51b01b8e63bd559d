package pritatix.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's SQLite database, named and versioned by SugarConfig, opened on first use.
 */
public class Database {

	private final SQLiteOpenHelper helper;
	private SQLiteDatabase db = null;

	public Database(Context context) {
		helper = new SQLiteOpenHelper(context, SugarConfig.getDatabaseName(), null, SugarConfig.getDatabaseVersion()) {

			@Override
			public void onCreate(SQLiteDatabase db) {
				// The entity tables are made by SugarRecord when first used.
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public synchronized SQLiteDatabase getDB() {
		if (db == null)
			db = helper.getWritableDatabase();
		return db;
	}
}
