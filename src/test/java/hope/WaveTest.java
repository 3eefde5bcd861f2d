/*
 * Checks Wave's timing and geometry at known radii, that the factor and angle conversions undo
 * each other, and how factors are scaled beyond the crimps. Stick is given the same crimps and
 * offsets through reflection, so both map bins alike.
 */
package hope;

import static hope.Robots.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class WaveTest
{
	static final Point SOURCE = new Point(100, 100);

	@Test
	void breaksContainsAndTimeToImpactAtAKnownRadius()
	{
		// power 2 travels 14 px a tick, so the point 140 px north is reached at tick 10
		Wave wave = new Wave(true, SOURCE, null, 0, 140, 2, 0, 1);
		Point target = new Point(100, 240);
		// At tick 5 the wave still has 5 ticks to go.
		assertEquals(5, wave.ttI(target, 5), 1e-9);
		assertFalse(wave.breaks(target, 9));
		assertTrue(wave.breaks(target, 10));
		// contains holds only after breaks: not at tick 10, but yes at tick 12.
		assertFalse(wave.contains(target, 10));
		assertTrue(wave.contains(target, 12));
		// a wave's hash names its bullet shadows; the key may be null
		assertTrue(new HashSet<>(List.of(wave)).contains(wave));
	}

	@Test
	void factorAndAngleAreInverses()
	{
		// A heading of 2.5 and a direction of -1 test the inverse away from the simple case.
		Wave wave = new Wave(true, SOURCE, null, 2.5, 300, 1.5, 0, -1);
		for (double factor : new double[] { -0.7, 0.3 })
			assertEquals(factor, wave.getFactor(wave.angleFromFactor(factor)), 1e-9);
	}

	@Test
	void scaledFactorAndBinMirrorOnBothSidesOfTheCrimps() throws Exception
	{
		// This longer constructor sets crimps at -0.5 and 0.5 and offsets at -0.8 and 0.8; the set
		// calls below copy them into the Stick.
		Wave wave = new Wave(true, SOURCE, null, 0, 300, 2, 0, 1, -0.5, 0.5, -0.8, 0.8, 1);
		Stick stick = new Stick(null);
		set(stick, "minCrimp", -0.5);
		set(stick, "maxCrimp", 0.5);
		set(stick, "minOffset", -0.8);
		set(stick, "maxOffset", 0.8);
		for (double raw : new double[] { -0.7, -0.3, 0.3, 0.7 })
		{
			double scaled = wave.getScaledFactor(raw * wave.mEA());
			// Inside the crimps a factor is unchanged; outside them it moves 0.05 further out, so
			// -0.7 becomes -0.75 and 0.7 becomes 0.75.
			assertEquals(Math.abs(raw) > 0.5 ? raw + Math.signum(raw) * 0.05 : raw, scaled, 1e-9);
			// A point 250 px away at the same angle must give the same factor within 0.01.
			assertEquals(scaled, wave.getScaledFactor(Helpers.project(SOURCE, 250, raw * wave.mEA())), 0.01);
			// Going from factor to bin and back loses at most 0.02.
			assertEquals(raw, stick.factorFromBin(stick.binFromFactor(scaled)), 0.02);
		}
		// Bin 0 maps to -0.9.
		assertEquals(-0.9, stick.factorFromBin(0), 1e-9);
		// A wave built without crimps leaves -0.5 unscaled.
		assertEquals(-0.5, new Wave(true, SOURCE, null, 0, 300, 2, 0, 1).getScaledFactor(-0.5 * wave.mEA()), 1e-9);
	}
}
