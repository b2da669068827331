/*
 * Measures elapsed time with System.nanoTime and logs each step's milliseconds since the previous
 * step, plus a total since construction. Each step appends a line and restarts the step clock; end
 * wraps the lines in a banner under the Benchmark tag.
 */
package fr.velsara.commons.utils;

import android.util.Log;

public class SpeedTester {

	private long beginTime;
	private long firstTime;
	private String title;
	private String log;
	
	public SpeedTester(String title) {
		this.title = title;
		log = "";
		firstTime = System.nanoTime();
		begin();
	}

	public void begin() {
		beginTime = System.nanoTime();
	}
	
	public void step(String stepTitle) {
		// Multiplying by 0.000001 gives milliseconds, e.g. 2,600,000 ns becomes 2.6, rounded to 3.
		log += "> " + Math.round((System.nanoTime() - beginTime) * 0.000001) + " | " + stepTitle + "\n";
		begin();
	}
	
	public void end() {
		// Converted to milliseconds before rounding, as in step().
		long totalTime = Math.round((System.nanoTime() - firstTime) * 0.000001);
		
		log = "\n\n"
				+ "=========================================\n"
				+ "SpeedTester : " + title + "\n"
				+ "-----------------------------------------\n"
				+ log
				+ "\n-----------------------------------------\n"
				+ ">> Total time : " + totalTime + "\n"
				+ "=========================================\n\n";
		Log.i("Benchmark", log);
	}
	
}
