/*
 * Tests Client's reading of the world and the creatures three ways: from the example data given by
 * initConnectionMock, from a SimServer process that StandIn starts on a local port, and with no
 * connection at all. The first test checks that server coordinates, which have z up, reach the
 * viewer as (x, z, y). The second checks that an error reply is thrown as an IOException and that
 * the session still works after it.
 */
package com.garsania.net.client3D;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

import com.garsania.net.client3D.Creature.ModelType;

import pl.belbetix.mowa.core.graphics.BoundingBox;

public class ClientTest {

	@Test
	public void testModeReadsTheExampleWorldAndCreaturesInTheViewersAxes() throws Exception {
		Client client = new Client();
		// The test expects this to leave the client unconnected (see the last assertion) while the
		// reads below still return the example world and creatures.
		client.initConnectionMock();

		World world = client.readWorld();
		assertEquals(0.5f, world.getWaterLevel(), 0);
		assertEquals(1, world.getBoundaries());
		// The map's highest point (3) is its height, on the viewer's Y axis.
		BoundingBox bb = world.getGeometry().getBoundingBox();
		assertEquals(0, bb.getMin().getX(), 0);
		assertEquals(20, bb.getMax().getX(), 0);
		assertEquals(3, bb.getMax().getY(), 0);
		assertEquals(20, bb.getMax().getZ(), 0);

		Creature[] creatures = client.readCreatures();
		assertEquals(3, creatures.length);
		Creature tripod = creatures[2];
		assertEquals("Tripod (0, 2)", tripod.toString());
		// Four parts linked by three joints.
		assertEquals(4, tripod.getParts(ModelType.Parts).length);
		assertEquals(3, tripod.getJoints().length);
		// Server part 0 is at (0, 0, 1), z up: the viewer has it at (0, 1, 0).
		assertEquals(1, tripod.getParts(ModelType.Parts)[0][1], 0);
		// Server MechPart 2 is at (4.5, 15.87, 1).
		float[] mech = tripod.getParts(ModelType.MechParts)[2];
		assertEquals(4.5f, mech[0], 1e-5);
		assertEquals(1f, mech[1], 1e-5);
		assertEquals(15.87f, mech[2], 1e-5);
		assertFalse(client.isConnected());
	}

	@Test
	public void aFlatWorldAndAnErrorReplyFromTheServer() throws Exception {
		StandIn server = new StandIn();
		try {
			Client client = new Client();
			// server.port is the free port that StandIn found and passed to the process.
			client.initConnection("127.0.0.1", server.port);
			assertTrue(client.isConnected());
			// An empty wrldmap is a flat square over the world's size.
			BoundingBox bb = client.readWorld().getGeometry().getBoundingBox();
			assertEquals(20, bb.getSize().getX(), 0);
			assertEquals(0, bb.getSize().getY(), 0);
			assertEquals(20, bb.getSize().getZ(), 0);
			// SimServer's creature list stays empty until "call /simulator init" fills it.
			assertEquals(0, client.readCreatures().length);
			try {
				// No request form in SimServer.answer matches "nonsense", so the reply starts with
				// "error unknown request".
				client.send("nonsense");
				fail("an error reply must be thrown");
			} catch (IOException e) {
				assertTrue(e.getMessage().startsWith("error"));
			}
			// The connection still answers after an error.
			client.send("call /simulator init");
			// init always builds three chain creatures.
			assertEquals(3, client.readCreatures().length);
			client.closeConnection();
			assertFalse(client.isConnected());
		} finally {
			// This runs even when an assertion fails, so the server process never outlives the
			// test.
			server.stop();
		}
	}

	@Test
	public void readingWithNoServerFails() {
		Client client = new Client();
		try {
			// The Client was never connected, so the read must throw IOException.
			client.readCreatures();
			fail("reading with no server must fail");
		} catch (IOException e) {
			// expected
		}
	}
}
