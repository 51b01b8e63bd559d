package pritatix.orm;

/**
 * The database settings, given by the SDK in code before SugarApp.init opens the database.
 */
public class SugarConfig {

	private static String databaseName = "Sugar.db";
	private static int databaseVersion = 1;

	/**
	 * @param domainPackageName the package of the entities; their tables are made on first use, so no
	 *                          package scan needs it
	 */
	public static void configure(String domainPackageName, String databaseName, int databaseVersion) {
		SugarConfig.databaseName = databaseName;
		SugarConfig.databaseVersion = databaseVersion;
	}

	static String getDatabaseName() {
		return databaseName;
	}

	static int getDatabaseVersion() {
		return databaseVersion;
	}
}
