package fr.velsara.commons.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base des modèles de données : une base SQLite dont les tables sont décrites par les classes
 * filles (tables[i] est créée avec les champs fields[i]).
 */
public abstract class AbstractModel extends SQLiteOpenHelper {

	/** Version de la base ; les colonnes ajoutées plus tard passent par addColumnToTable. */
	private static final int DB_VERSION = 1;

	/** Noms des tables, remplis par la classe fille avant la création. */
	protected String[] tables;

	/** Définitions des champs de chaque table, au même indice que son nom dans tables. */
	protected String[] fields;

	/** Valeurs partagées par les écritures de la classe fille. */
	protected ContentValues values;

	/** La base ouverte par openDB. */
	protected SQLiteDatabase db;

	/**
	 * @param context
	 *            le contexte de l'application.
	 * @param name
	 *            le nom du fichier de la base.
	 */
	public AbstractModel(Context context, String name) {
		this(context, false, name);
	}

	/**
	 * @param context
	 *            le contexte de l'application.
	 * @param renew
	 *            si vrai, la base existante est effacée et sera recréée vide à l'ouverture.
	 * @param name
	 *            le nom du fichier de la base.
	 */
	public AbstractModel(Context context, boolean renew, String name) {
		super(context, name, null, DB_VERSION);
		if (renew) {
			context.deleteDatabase(name);
		}
		values = new ContentValues();
	}

	/** Ouvre la base en lecture/écriture (la crée au besoin). */
	public void openDB() {
		db = getWritableDatabase();
	}

	/** Ferme la base. */
	public void closeDB() {
		close();
		db = null;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (int i = 0; i < tables.length; i++) {
			db.execSQL("CREATE TABLE " + tables[i] + " (" + fields[i] + ")");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// une seule version : les migrations passent par addColumnToTable
	}

	/**
	 * Ajoute une colonne à une table si elle n'y est pas encore ; une colonne existante est laissée
	 * telle quelle. La base doit être ouverte.
	 */
	public void addColumnToTable(String table, String column, String type) {
		Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
		boolean exists = false;
		int nameIndex = c.getColumnIndex("name");
		while (c.moveToNext()) {
			if (column.equalsIgnoreCase(c.getString(nameIndex))) {
				exists = true;
				break;
			}
		}
		c.close();
		if (!exists) {
			db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
		}
	}
}
