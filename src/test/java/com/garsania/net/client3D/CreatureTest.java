/*
 * Tests Creature's joint geometry: the translation to a joint's first part, the joint's length,
 * and the glRotatef-style rotation (angle, then axis) that turns +z onto the joint's direction.
 * rotatedZ applies that rotation to the unit z vector, so the tests compare directions rather than
 * raw angles and axes.
 */
package com.garsania.net.client3D;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.garsania.net.client3D.Creature.ModelType;

public class CreatureTest {

	private static Creature creature(float[][] parts, int[][] joints) {
		// The same array serves as both Parts and MechParts, so either ModelType must give the
		// same answer.
		return new Creature(0, 0, "c", parts, parts, joints);
	}

	/** +z turned as glRotatef(angle, x, y, z) would turn it (Rodrigues' formula). */
	private static float[] rotatedZ(float[] r) {
		// With v = +z, k × v is (ky, -kx, 0) and k · v is kz, so v cos a + (k × v) sin a + k kz (1
		// - cos a) gives the three components below; the formula holds for an axis of unit length.
		double a = Math.toRadians(r[0]);
		double kx = r[1], ky = r[2], kz = r[3];
		double c = Math.cos(a), s = Math.sin(a), d = kz * (1 - c);
		return new float[] { (float) (s * ky + kx * d), (float) (-s * kx + ky * d), (float) (c + kz * d) };
	}

	@Test
	public void aSlantedJointTurnsZOntoItsDirection() {
		// (3, 4, 7) - (1, 1, 1) = (2, 3, 6), whose length is sqrt(4 + 9 + 36) = 7, so the
		// direction is (2/7, 3/7, 6/7).
		Creature c = creature(new float[][] { { 1, 1, 1 }, { 3, 4, 7 } }, new int[][] { { 0, 1 } });
		assertArrayEquals(new float[] { 1, 1, 1 }, c.jointTranslation(0, ModelType.Parts), 0);
		assertEquals(7, c.jointLength(0, ModelType.Parts), 1e-5);
		assertArrayEquals(new float[] { 2 / 7f, 3 / 7f, 6 / 7f },
			rotatedZ(c.jointRotation(0, ModelType.Parts)), 1e-5f);
	}

	@Test
	public void aJointAlongMinusZGetsAUsableAxis() {
		// The direction here is -z, exactly opposite +z, where z × direction is the zero vector;
		// the rotation must still come with an axis that turns z onto (0, 0, -1).
		Creature c = creature(new float[][] { { 0, 0, 2 }, { 0, 0, 0 } }, new int[][] { { 0, 1 } });
		assertArrayEquals(new float[] { 0, 0, -1 },
			rotatedZ(c.jointRotation(0, ModelType.MechParts)), 1e-5f);
	}

	@Test
	public void aCreatureWithNoJointsIsNotRotated() {
		Creature c = creature(new float[][] { { 5, 0, 5 } }, new int[0][]);
		assertEquals(0, c.jointRotation(-1, ModelType.Parts)[0], 0);
	}
}
