/*
 * Tests OBJLoader.load on a temporary OBJ file that holds two groups, and checks that a missing
 * file throws.
 */
package com.garsania.net.client3D.graphics.loaders;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;

import pl.belbetix.mowa.core.graphics.Geometry;
import pl.belbetix.mowa.core.graphics.GeometryGroup;

public class OBJLoaderTest {

	@Test
	public void groupsAndAQuadFaceInEveryCornerForm() throws IOException {
		File file = File.createTempFile("model", ".obj");
		file.deleteOnExit();
		FileWriter w = new FileWriter(file);
		// "g first" holds one quad; "o second" holds three triangles written in the v/vt, v//vn
		// and v/vt/vn corner forms; the comment and mtllib lines must be skipped.
		w.write("# two groups\nmtllib skipped.mtl\ng first\n"
			+ "v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nvt 0 0\nvt 1 1\nvn 0 0 1\n"
			+ "f 1 2 3 4\n"
			+ "o second\nf 1/1 2/2 3/1\nf 1//1 3//1 4//1\nf 1/1/1 2/2/1 4/1/1\n");
		w.close();

		GeometryGroup group = OBJLoader.load(file.getPath());
		assertEquals(2, group.getGeometries().size());
		Geometry quad = group.getGeometries().get(0);
		// The quad is split into two triangles, which gives six vertices; the three triangles of
		// the second group give nine.
		assertEquals(6, quad.getVertexCount());
		assertEquals(9, group.getGeometries().get(1).getVertexCount());
		assertEquals(1, quad.getBoundingBox().getMax().getY(), 0);
	}

	@Test(expected = IOException.class)
	public void aMissingFileThrows() throws IOException {
		// No such file exists, so load must throw IOException.
		OBJLoader.load("res/obj/no-such-model.obj");
	}
}
