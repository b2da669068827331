/*
 * Writes two files into the Robolectric application's private storage and reads them back through
 * the utilities, then checks the string formatting and colour helpers on fixed inputs. All
 * assertions sit in one test, so the first failure hides the ones after it.
 */
package fr.velsara.commons.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** Rules of StorageUtils, StringUtils and ColorUtils. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void storageStringAndColorRules() throws Exception {
		Context context = RuntimeEnvironment.getApplication();

		// StorageUtils: files of the app, lines joined, null when missing, "" when empty
		String path = StorageUtils.getFilePath(context, "a.json");
		assertEquals(new File(context.getFilesDir(), "a.json").getPath(), path);
		assertEquals(path, StorageUtils.getFileUri(context, "a.json").getPath());
		try (FileOutputStream out = context.openFileOutput("a.json", Context.MODE_PRIVATE)) {
			out.write("{\"a\":\n1}\n".getBytes("UTF-8"));
		}
		context.openFileOutput("empty", Context.MODE_PRIVATE).close();
		// getFileContent drops the line breaks, so the two lines come back joined; readFile below
		// keeps them.
		assertEquals("{\"a\":1}", StorageUtils.getFileContent(context, "a.json"));
		assertNull(StorageUtils.getFileContent(context, "missing.json"));
		assertEquals("", StorageUtils.getFileContent(context, "empty"));

		// StringUtils
		assertEquals("a, b, c", StringUtils.join(new String[] { "a", "b", "c" }, ", "));
		assertTrue(StringUtils.inArray(new String[] { "a", "b" }, "b"));
		assertFalse(StringUtils.inArray(new String[] { "a", "b" }, "c"));
		// 125 seconds are 2 minutes and 5 seconds, with the seconds padded to two digits. A whole
		// minute drops the seconds, 0 gives an empty string and 3600 gives the over-an-hour text.
		assertEquals("2'05", StringUtils.formatTime(context, 125));
		assertEquals("0'45", StringUtils.formatTime(context, 45));
		assertEquals("1'", StringUtils.formatTime(context, 60));
		assertEquals("", StringUtils.formatTime(context, 0));
		assertEquals("plus de 1h", StringUtils.formatTime(context, 3600));
		assertEquals("{\"a\":\n1}\n", StringUtils.readFile(path));
		assertEquals("", StringUtils.readFile(path + ".missing"));
		// Each space before ?, !, ; and : becomes a no-break space, so the sign never starts a
		// line on its own.
		assertEquals("Oui\u00a0? Non\u00a0! a\u00a0; b\u00a0:", StringUtils.ensureNiceLineBreaks("Oui ? Non ! a ; b :"));
		assertEquals("a  b", StringUtils.stripComments("a /* x */ b"));
		// At noon UTC the date is the same in every time zone within twelve hours, so the check
		// holds wherever it runs.
		assertEquals("15/01/2020", StringUtils.timestampToDate(1579089600000L)); // 12:00 UTC
		// Unlike String.split, an empty input gives no element rather than one empty string.
		assertArrayEquals(new String[0], StringUtils.betterSplit("", ","));
		assertArrayEquals(new String[] { "a", "b" }, StringUtils.betterSplit("a,b", ","));

		// ColorUtils: RGB kept with the alpha masked to a byte; one hue per 60 degrees
		assertEquals(0x80336699, ColorUtils.getColorWithAlpha(0xFF336699, 0x80));
		// 0x1FF is masked to 0xFF, and the RGB of the colour is kept while its own alpha is
		// replaced.
		assertEquals(0xFF345678, ColorUtils.getColorWithAlpha(0x12345678, 0x1FF));
		int[] degrees = { 0, 60, 90, 120, 180, 240, 300, 360 };
		int[] hues = { 0xFF0000, 0xFFFF00, 0x7EFF00, 0x00FF00, 0x00FFFF, 0x0000FF, 0xFF00FF, 0xFF0000 };
		for (int i = 0; i < degrees.length; i++) {
			assertEquals("degree " + degrees[i], hues[i], ColorUtils.degreeToHue(degrees[i]));
		}
	}
}
