/*
 * Checks two Helpers routines with fixed numbers: findKNN must rank keys only by the slots between
 * the first two and the last, and report their distances; getMaxPosAndCrimps, with our robot
 * standing, must start its step list at the enemy point and take a one-pixel second step.
 */
package hope;

import static hope.Robots.robot;
import static hope.Robots.scan;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class HelpersTest
{
	@Test
	void findKNNIgnoresRoundTimeAndMarkerSlots()
	{
		float[] base = { 0, 0, 0.5f, 0.5f, 1 };
		float[] near = { 9, 99, 0.5f, 0.6f, 0 };
		float[] far = { 0, 0, 1.5f, 0.5f, 1 };
		// Only slots 2 and 3 count: nearer matches base exactly, near is 0.1 off, and middle and
		// far are 0.3 and 1.0 off, so those two are chosen.
		float[] nearer = { 5, 5, 0.5f, 0.5f, 7 };
		float[] middle = { 3, 1, 0.8f, 0.5f, 0 };
		float[] distances = new float[2];
		float[][] found = Helpers.findKNN(2, base, new float[][] { far, near, middle, nearer }, distances);
		assertEquals(Set.of(near, nearer), Set.of(found));
		float[] expected = new float[2];
		for (int i = 0; i < 2; i++)
			expected[i] = found[i] == near ? 0.1f : 0f;
		assertArrayEquals(expected, distances, 1e-6f);
	}

	@Test
	void maxPosStepsOnePixelFromAStandstill()
	{
		Identity robot = robot();
		Point enemy = new Point(400, 550);
		List<Point2D> steps = new ArrayList<>();
		Helpers.getMaxPosAndCrimps(robot, scan(100, 250, 0), enemy, 2, steps);
		assertEquals(enemy, steps.get(0));
		assertEquals(1, steps.get(1).distance(enemy), 1e-9);
	}
}
