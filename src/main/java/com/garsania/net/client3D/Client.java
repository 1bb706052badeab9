package com.garsania.net.client3D;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.belbetix.mowa.core.graphics.Geometry;
import pl.belbetix.mowa.core.graphics.Vec2;
import pl.belbetix.mowa.core.graphics.Vec3;

/**
 * Talks to the simulation server: one request line, then
 * file blocks of objects and a status line. In Test mode the same replies are read from files
 * under res/testmode instead.
 */
public class Client {

	/**
	 * readWorld reads only these four fields. A field the reply leaves out reads as 0 in getFloat.
	 */
	static final String WORLD_REQUEST = "get /simulator/world wrldsiz,wrldwat,wrldbnd,wrldmap";
	static final String CREATURES_REQUEST =
		"get /simulator/populations/groups/+/creatures/+ group,index,name,parts,joints,mechparts";
	static final String MOCK_WORLD = "res/testmode/world.txt";
	static final String MOCK_CREATURES = "res/testmode/creatures.txt";

	private Socket socket;
	private BufferedReader in;
	private PrintWriter out;
	private boolean mock = false;

	/** One object of a reply: its class name and its fields. */
	private static class Obj extends HashMap<String, String> {
		static final long serialVersionUID = 1L;
		final String className;

		Obj(String className) {
			this.className = className;
		}

		float getFloat(String field) {
			String value = get(field);
			// A missing or empty field reads as 0, so a reply that lacks a field still builds its
			// world or creature.
			return value == null || value.isEmpty() ? 0 : Float.parseFloat(value);
		}

		int getInt(String field) {
			// Parsed as a float and cut toward zero, so "2.7" gives 2 and "-2.7" gives -2.
			return (int) getFloat(field);
		}
	}

	/** Test mode: the world and the creatures come from files, and no server is connected. */
	public void initConnectionMock() {
		// closeConnection clears mock, so mock has to be set after it.
		closeConnection();
		mock = true;
		Log.getInstance().log("dbg", "Test mode");
	}

	/** A failure is logged in err and leaves the client unconnected. */
	public void initConnection(String address, int port) {
		// Drops any earlier socket and test mode before a new connection is tried.
		closeConnection();
		try {
			socket = new Socket(address, port);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			// Autoflush sends each println at once. Without it, request would wait for a reply to
			// a line still sitting in the buffer.
			out = new PrintWriter(socket.getOutputStream(), true);
			Log.getInstance().log("dbg", "Connected to " + address + ":" + port);
		} catch (IOException e) {
			Log.getInstance().log("err", "Couldn't connect to " + address + ":" + port + ": " + e);
			// A socket opened before the stream setup failed is closed and cleared here, so
			// isConnected stays false.
			closeConnection();
		}
	}

	public boolean isConnected() {
		return socket != null;
	}

	public void closeConnection() {
		mock = false;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				Log.getInstance().log("err", e.toString());
			}
			socket = null;
			Log.getInstance().log("dbg", "Disconnected");
		}
	}

	/** Sends one request and reads its reply; an error reply is logged in err and thrown. */
	public void send(String request) throws IOException {
		// With no socket, test mode included, the request is only logged and nothing is read.
		if (socket == null) {
			Log.getInstance().log(">>>", request);
			Log.getInstance().log("wrn", "No server is connected");
			return;
		}
		request(request);
	}

	public World readWorld() throws IOException {
		World world = new World();
		// Only the first World object is used; any later ones are ignored.
		for (Obj o : query(WORLD_REQUEST, MOCK_WORLD)) {
			if (o.className.equals("World")) {
				world.setWaterLevel(o.getFloat("wrldwat"));
				world.setBoundaries(o.getInt("wrldbnd"));
				world.setGeometry(terrain(o.getFloat("wrldsiz"), o.get("wrldmap")));
				break;
			}
		}
		return world;
	}

	/**
	 * Each Creature object is followed by its Part, Joint and MechPart objects. Points are turned
	 * from the server's axes (z up) to the viewer's (y up).
	 */
	public Creature[] readCreatures() throws IOException {
		List<Creature> creatures = new ArrayList<Creature>();
		List<Obj> objects = query(CREATURES_REQUEST, MOCK_CREATURES);
		for (int i = 0; i < objects.size(); i++) {
			Obj c = objects.get(i);
			if (!c.className.equals("Creature")) continue;
			List<float[]> parts = new ArrayList<float[]>();
			List<float[]> mechParts = new ArrayList<float[]>();
			List<int[]> joints = new ArrayList<int[]>();
			// This loop moves i past the creature's own objects, so the outer i++ lands on the
			// next Creature. Objects before the first Creature are skipped.
			for (; i + 1 < objects.size() && !objects.get(i + 1).className.equals("Creature"); i++) {
				Obj o = objects.get(i + 1);
				// Server (x, y, z) becomes viewer (x, z, y). Joints keep their values; only points
				// are swapped.
				float[] p = { o.getFloat("x"), o.getFloat("z"), o.getFloat("y") };
				if (o.className.equals("Part")) parts.add(p);
				else if (o.className.equals("MechPart")) mechParts.add(p);
				else if (o.className.equals("Joint")) joints.add(new int[] { o.getInt("p1"), o.getInt("p2") });
			}
			creatures.add(new Creature(c.getInt("group"), c.getInt("index"), c.get("name"),
				parts.toArray(new float[0][]), mechParts.toArray(new float[0][]),
				joints.toArray(new int[0][])));
		}
		return creatures.toArray(new Creature[0]);
	}

	private List<Obj> query(String request, String mockFile) throws IOException {
		// A live connection comes before test mode. Without either, the read fails.
		if (socket != null) {
			return request(request);
		}
		if (!mock) {
			throw new IOException("Not connected to a server");
		}
		BufferedReader reader = new BufferedReader(new FileReader(mockFile));
		try {
			return readReply(reader);
		} finally {
			reader.close();
		}
	}

	private List<Obj> request(String request) throws IOException {
		Log.getInstance().log(">>>", request);
		out.println(request);
		return readReply(in);
	}

	/** Reads file blocks of objects up to the status line: ok, or error and a message. */
	private List<Obj> readReply(BufferedReader reader) throws IOException {
		List<Obj> objects = new ArrayList<Obj>();
		Obj current = null;
		boolean inFile = false;
		String line;
		while ((line = reader.readLine()) != null) {
			// Every reply line is logged, including lines inside file blocks.
			Log.getInstance().log("<<<", line);
			if (!inFile) {
				if (line.equals("ok")) {
					return objects;
				} else if (line.startsWith("error")) {
					Log.getInstance().log("err", "Server: " + line);
					throw new IOException(line);
				}
				// Outside a block, a line that is neither ok nor error is skipped. A line starting
				// with file opens a block.
				inFile = line.startsWith("file");
			} else if (line.equals("eof")) {
				inFile = false;
				current = null;
			} else if (line.isEmpty()) {
				// A blank line ends the object, so the next non-empty line names a new class.
				current = null;
			} else if (current == null) {
				// "ClassName:" starts an object; after it, "field:" is a field with no value.
				current = new Obj(line.endsWith(":") ? line.substring(0, line.length() - 1) : line);
				objects.add(current);
			} else if (line.indexOf(':') > 0) {
				current.put(line.substring(0, line.indexOf(':')), line.substring(line.indexOf(':') + 1));
			}
		}
		// A stream that ends before ok or error leaves the reply unfinished.
		throw new IOException("The connection closed before the reply ended");
	}

	/**
	 * The terrain: a grid of w x h points over 0..size on both ground axes, from "M w h heights",
	 * row by row; an empty map is flat. Two triangles a cell, each with its own normal.
	 */
	static Geometry terrain(float size, String map) {
		// t[0] is not checked. The default map is a 2 x 2 grid at height 0: one flat cell.
		String[] t = (map == null || map.trim().isEmpty() ? "M 2 2 0 0 0 0" : map.trim()).split("\\s+");
		int w = Integer.parseInt(t[1]);
		int h = Integer.parseInt(t[2]);
		Vec3[][] grid = new Vec3[h][w];
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				// Row-major heights at 3 + j*w + i. With w = 3 and size 10, x runs 0, 5, 10; row j
				// sets z the same way.
				grid[j][i] = new Vec3(size * i / (w - 1), Float.parseFloat(t[3 + j * w + i]), size * j / (h - 1));
			}
		}
		Geometry geometry = new Geometry();
		for (int j = 0; j + 1 < h; j++) {
			for (int i = 0; i + 1 < w; i++) {
				// This corner order makes flat ground face +y: b-a = (0,0,d), c-a = (d,0,0), cross
				// = (0,d*d,0).
				triangle(geometry, grid, w, h, j, i, j + 1, i, j, i + 1);
				triangle(geometry, grid, w, h, j, i + 1, j + 1, i, j + 1, i + 1);
			}
		}
		return geometry;
	}

	/**
	 * rowsCols holds three (row, column) pairs, a, b and c. The normal is (b-a) x (c-a).
	 */
	private static void triangle(Geometry geometry, Vec3[][] grid, int w, int h, int... rowsCols) {
		Vec3 a = grid[rowsCols[0]][rowsCols[1]];
		Vec3 normal = Vec3.normalized(Vec3.cross(Vec3.sub(grid[rowsCols[2]][rowsCols[3]], a),
			Vec3.sub(grid[rowsCols[4]][rowsCols[5]], a)));
		for (int k = 0; k < 6; k += 2) {
			// Texture coordinates run 0..1 across the whole terrain: column over w-1, row over
			// h-1.
			geometry.addVertex(grid[rowsCols[k]][rowsCols[k + 1]], normal,
				new Vec2((float) rowsCols[k + 1] / (w - 1), (float) rowsCols[k] / (h - 1)));
		}
	}
}
