/*
 * Pins the text formats at their bounds: a distance in kilometres below 1 shows whole metres and
 * from 1 one decimal; a duration in seconds shows seconds up to 60, minutes up to 3600, then hours
 * and minutes; 0 shows "?" for both.
 */
package fr.velsara.itineraires.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JourneyUtilsTest {

	@Test
	public void distanceFormatsAtTheirBounds() {
		assertEquals("?", JourneyUtils.formatTourDistance(0));
		assertEquals("409 m", JourneyUtils.formatTourDistance(0.409));
		assertEquals("999 m", JourneyUtils.formatTourDistance(0.999));
		assertEquals("1.0 km", JourneyUtils.formatTourDistance(1));
		assertEquals("3.2 km", JourneyUtils.formatTourDistance(3.24));
	}

	@Test
	public void durationFormatsAtTheirBounds() {
		assertEquals("?", JourneyUtils.formatTourDuration(0));
		assertEquals("60 sec", JourneyUtils.formatTourDuration(60));
		assertEquals("1 min", JourneyUtils.formatTourDuration(61));
		assertEquals("60 min", JourneyUtils.formatTourDuration(3600));
		assertEquals("1 h 0 min", JourneyUtils.formatTourDuration(3659));
		assertEquals("2 h 4 min", JourneyUtils.formatTourDuration(7440));
	}
}
