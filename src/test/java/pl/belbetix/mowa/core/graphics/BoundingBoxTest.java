/*
 * Checks that a new BoundingBox is empty and that adding points and other boxes grows it, while
 * adding an empty box changes nothing.
 */
package pl.belbetix.mowa.core.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoundingBoxTest {

	@Test
	public void anEmptyBoxOverflowsAndAddingGrowsIt() {
		BoundingBox box = new BoundingBox();
		assertTrue(box.isEmpty());
		// Renderer recomputes its camera distance while the size overflows (above 1e8).
		assertTrue(box.getSize().getX() < -1e8);

		BoundingBox other = new BoundingBox();
		other.add(new Vec3(1, 2, 3));
		other.add(new Vec3(-1, 0, 5));
		// other spans (-1, 0, 3) to (1, 2, 5), so box takes min (-1, 0, 3) and size (2, 2, 2).
		box.add(other);
		// An empty box must leave those values unchanged.
		box.add(new BoundingBox());
		assertFalse(box.isEmpty());
		assertEquals(new Vec3(-1, 0, 3), box.getMin());
		assertEquals(new Vec3(2, 2, 2), box.getSize());
	}
}
