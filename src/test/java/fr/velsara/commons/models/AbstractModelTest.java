/*
 * Checks, on a Robolectric SQLite base, how AbstractModel.addColumnToTable changes a table that
 * OldModel creates with only id and name. A column that is already there is left alone whatever
 * type is asked for. A new column is added once, even when asked for twice. The change and the row
 * survive reopening, and opening with renew set gives back only the declared columns with no rows.
 */
package fr.velsara.commons.models;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AbstractModelTest {

	/** A model whose one table lacks the columns added later. */
	private static class OldModel extends AbstractModel {
		OldModel(Context context, boolean renew) {
			super(context, renew, "old.db");
			tables = new String[] { "place" };
			fields = new String[] { "id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT" };
		}
	}

	private static String columnsAndRows(AbstractModel model) {
		// Column index 1 is name, so each row adds its name after a bar, giving for example
		// "id,name,contact|Lyon".
		Cursor c = model.db.rawQuery("select * from place", null);
		StringBuilder s = new StringBuilder(String.join(",", c.getColumnNames()));
		while (c.moveToNext()) s.append("|").append(c.getString(1));
		c.close();
		return s.toString();
	}

	@Test
	public void addColumnToTableAddsMissingColumnsAndLeavesExistingOnes() {
		Context context = RuntimeEnvironment.getApplication();
		OldModel model = new OldModel(context, false);
		model.openDB();
		model.values.put("name", "Lyon");
		model.db.insert("place", null, model.values);

		model.addColumnToTable("place", "name", "INTEGER");
		model.addColumnToTable("place", "contact", "TEXT");
		model.addColumnToTable("place", "contact", "TEXT");
		assertEquals("id,name,contact|Lyon", columnsAndRows(model));
		model.closeDB();

		// kept on reopening; renew starts from an empty base
		model = new OldModel(context, false);
		model.openDB();
		assertEquals("id,name,contact|Lyon", columnsAndRows(model));
		model.closeDB();
		model = new OldModel(context, true);
		model.openDB();
		// With renew the table is built again from fields alone, so contact and the Lyon row are
		// gone.
		assertEquals("id,name", columnsAndRows(model));
		model.closeDB();
	}
}
