/*
 * Keeps one process-wide SugarApp holding a Database built by init; callers reach it through
 * getSugarContext and getDatabase, and terminate closes that database's connection.
 */
package pritatix.orm;

import android.content.Context;

public class SugarApp {
    private static SugarApp sugarContext;

    /**
     * The database helper
     */
    private Database database;

    /**
     * Calling init again replaces the instance without closing the old database.
     */
    public static void init(Context context) {
        sugarContext = new SugarApp();
        sugarContext.database = new Database(context);
    }

    public static void terminate() {
        if (sugarContext != null && sugarContext.database != null)
            sugarContext.database.getDB().close();
    }

    public static SugarApp getSugarContext() {
        return sugarContext;
    }

    protected Database getDatabase() {
        return database;
    }
}
