package hope;

import static hope.Robots.robot;
import static hope.Robots.scan;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.when;

import org.junit.jupiter.api.Test;

class StickTest
{
	static double power(double energy, double distance, double enemyEnergy)
	{
		when(Robots.peer.getEnergy()).thenReturn(energy);
		Identity.weapon.update(scan(enemyEnergy, distance, 8));
		return Identity.weapon.calcBPower();
	}

	@Test
	void bulletPowerFollowsEnergyRangeAndTheEnemysLife()
	{
		robot();
		// energy tiers, out of close range
		assertEquals(1.5, power(50, 500, 100), 1e-9);
		assertEquals(0.7, power(15, 500, 100), 1e-9);
		assertEquals(0.3, power(10, 500, 100), 1e-9);
		assertEquals(0.1, power(5, 500, 100), 1e-9);
		// close-range boost toward 3
		assertEquals(3.0, power(50, 36, 100), 1e-9);
		assertEquals(1.5 + 1.5 * (1 - Math.pow(164 / 450.0, 2)), power(50, 200, 100), 1e-9);
		// just enough to finish a weak enemy
		assertEquals(10 / 6.0 + .01, power(50, 500, 8), 1e-9);
		assertEquals(0.76, power(50, 500, 3), 1e-9);
		// never as much as our own energy, so the gun can still fire
		for (double energy : new double[] { 2, 1 })
			assertTrue(power(energy, 300, 50) < energy, "power at energy " + energy);
	}
}
