package fr.velsara.commons.utils;

import android.content.Context;

import com.example.indelebilcommons.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StringUtils {
	
	// --------------------------------------------------
	// JOIN AN ARRAY / ARRAY LIST TO A STRING
	// --------------------------------------------------
	public static String join(String[] aArr, String sSep)
	{
	    StringBuilder sbStr = new StringBuilder();
	    for (int i = 0, il = aArr.length; i < il; i++) {
	        if (i > 0)
	            sbStr.append(sSep);
	        sbStr.append(aArr[i]);
	    }
	    return sbStr.toString();
	}
	
		
	// --------------------------------------------------
	// IN ARRAY
	// --------------------------------------------------
	public static boolean inArray(String[] haystack, String needle) {
		for (int i = 0; i < haystack.length; i++) {
		    // Elements must be non-null; a null needle returns false.
		    if (haystack[i].equals(needle)) {
		    	return true;
		    }
		}
		return false;
	}
	
	/**
	 * e.g. 125 gives "2'05", 45 gives "0'45", 60 gives "1'", 0 gives "", an hour or more gives
	 * "plus de 1h" (more_than, in the context's language).
	 */
	public static String formatTime(Context context, int totalSeconds) {
		String timeString = "";
		
		// time to format
		if(totalSeconds >= 3600) {
			int hours = (totalSeconds / 3600);
			totalSeconds = totalSeconds % 3600;
			
			if(hours >= 1) {
				timeString = context.getString(R.string.more_than)+" 1h";
				return timeString;
			} else {
				timeString += hours+"'";
			}
		}
		if(totalSeconds >= 60) {
			int minutes = (totalSeconds / 60);
			totalSeconds = totalSeconds % 60;
			
			timeString += minutes+"'";
		}
		if(totalSeconds > 0) {
			// == works here because timeString is still the same "" literal when nothing was
			// appended.
			if(timeString == "")
				timeString = "0'";
				
			String seconds = totalSeconds < 10 ? "0"+totalSeconds : ""+totalSeconds;
			timeString += seconds;
		}
		return timeString;
	}
	
	
	
	// --------------------------------------------------
	// READ FILE
	// --------------------------------------------------
	/**
	 * Helper method to easily retrieve the content of a given file as a string
	 * @param path  the absolute path of the file to read
	 * @return the content of the file as a string
	 */
	public static String readFile(String path) {
		String text = "";
		FileInputStream f = null;
		FileChannel ch = null;
		try {
			f = new FileInputStream(path);
			ch = f.getChannel();
			// Maps the whole file at once, so its size must fit in an int.
			MappedByteBuffer mByteBuffer = ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size());
			int size = mByteBuffer.capacity();
			
			if(size > 0) {
				mByteBuffer.clear();
				byte[] bytes = new byte[size];
				mByteBuffer.get(bytes, 0, bytes.length);
				// Decoded with the platform default charset.
				text = new String(bytes);
			}
			ch.close();
		} catch (FileNotFoundException e) {
			System.err.println("File not found: " + e);
		} catch (IOException e) {
			System.err.println("I/O problems: " + e);
		} finally {
			if(ch != null) {
				try {
					ch.close();
				} catch(IOException e) {
				}
			}
			if(f != null) {
				try {
					f.close();
				} catch(IOException e) {
				}
			}
		}
		
		// "" on a missing file, an I/O error or an empty file.
		return text;
	}
	
	// --------------------------------------------------
	// STRING CLEANING
	// --------------------------------------------------
	public static String ensureNiceLineBreaks(String str) {
		// A no-break space before ? ! ; : keeps the sign on the same line as the preceding word,
		// matching French spacing.
		str = str.replace(" ?", "\u00a0?");
		str = str.replace(" !", "\u00a0!");
		str = str.replace(" ;", "\u00a0;");
		str = str.replace(" :", "\u00a0:");
		return str;
	}
	
	// --------------------------------------------------
	// STRIP COMMENTS only works for /* */ comments without inner asterisks
	// --------------------------------------------------
	public static String stripComments(String content) {
		return content.replaceAll("/\\*[^*]+\\*/", "");
	}
	
	// --------------------------------------------------
	// TIMESTAMP TO DATE
	// --------------------------------------------------
	public static String timestampToDate(long timestamp) {
		String result = "";
		// Timestamp is in milliseconds since the epoch and is shown in the default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", new Locale("fr"));
		Date resultdate = new Date(timestamp);
		result = sdf.format(resultdate);
		return result;
	}
	
	// --------------------------------------------------
	// BETTER SPLIT RETURNING EMPTY ARRAY
	// --------------------------------------------------
	public static String[] betterSplit(String subject, String delimiter) {
		// "".split would give [""]; this gives an empty array instead. The delimiter is a regex,
		// so "." or "|" must be escaped, and trailing empty parts are dropped.
		if("".equals(subject)) return new String[]{};
		
		return subject.split(delimiter);
	}
}
