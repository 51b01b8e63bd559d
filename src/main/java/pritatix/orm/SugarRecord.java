/*
 * save and delete find their row by the object's ID, and listAll rebuilds objects from rows. Each
 * of them goes through database, which runs CREATE TABLE IF NOT EXISTS before returning the shared
 * connection. The columns therefore follow the class's fields as they were when its table was
 * first made, and an existing table is never altered.
 */
package pritatix.orm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An entity stored in the SDK's database: one table per class (UnsentVisit gives UNSENT_VISIT) with an
 * ID and one text column per String field, made on first use.
 */
public class SugarRecord {

	/**
	 * Null until the first save inserts a row; after that it holds the row ID SQLite chose, which
	 * later saves and delete use.
	 */
	private Long id = null;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void save() {
		ContentValues values = new ContentValues();
		try {
			for (Field field : fields(getClass())) {
				// Only String fields are read, so the cast holds; a null field is stored as SQL
				// NULL.
				values.put(field.getName().toUpperCase(Locale.US), (String) field.get(this));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		// No ID yet means a new row: insertOrThrow returns its row ID, which is kept so the next
		// save becomes an update.
		if (id == null) {
			id = database(getClass()).insertOrThrow(table(getClass()), null, values);
		} else {
			database(getClass()).update(table(getClass()), values, "ID = ?", new String[] { String.valueOf(id) });
		}
	}

	public void delete() {
		if (id != null)
			database(getClass()).delete(table(getClass()), "ID = ?", new String[] { String.valueOf(id) });
	}

	public static <T extends SugarRecord> List<T> listAll(Class<T> type) {
		List<T> records = new ArrayList<T>();
		// Ordered by the AUTOINCREMENT ID, so records come back in insertion order.
		Cursor cursor = database(type).query(table(type), null, null, null, null, null, "ID");
		try {
			while (cursor.moveToNext()) {
				// newInstance needs a public no-argument constructor; its failure is wrapped below
				// like any other.
				T record = type.newInstance();
				record.setId(cursor.getLong(cursor.getColumnIndex("ID")));
				for (Field field : fields(type)) {
					field.set(record, cursor.getString(cursor.getColumnIndex(field.getName().toUpperCase(Locale.US))));
				}
				records.add(record);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			cursor.close();
		}
		return records;
	}

	private static String table(Class<?> type) {
		// An underscore goes only between a lower-case letter and the capital after it, then all
		// is upper-cased: HTTPCache gives HTTPCACHE, with no underscore, since no lower-to-upper
		// step occurs.
		return type.getSimpleName().replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase(Locale.US);
	}

	private static List<Field> fields(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		// getDeclaredFields sees only the class's own fields, so the id in SugarRecord is never a
		// column here.
		for (Field field : type.getDeclaredFields()) {
			if (field.getType() == String.class && !Modifier.isStatic(field.getModifiers())) {
				field.setAccessible(true);
				fields.add(field);
			}
		}
		return fields;
	}

	private static SQLiteDatabase database(Class<?> type) {
		SQLiteDatabase db = SugarApp.getSugarContext().getDatabase().getDB();
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table(type) + " (ID INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Field field : fields(type)) {
			sql.append(", ").append(field.getName().toUpperCase(Locale.US)).append(" TEXT");
		}
		db.execSQL(sql.append(")").toString());
		return db;
	}
}
