package com.garsania.net.client3D.graphics.loaders;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import pl.belbetix.mowa.core.graphics.Geometry;
import pl.belbetix.mowa.core.graphics.GeometryGroup;
import pl.belbetix.mowa.core.graphics.Vec2;
import pl.belbetix.mowa.core.graphics.Vec3;

/**
 * Reads Wavefront OBJ files: v, vt, vn and f lines (v, v/vt, v//vn, v/vt/vn; faces of more than
 * three points are split into a fan). g and o start a new Geometry; other lines are skipped.
 */
public class OBJLoader {

    public static GeometryGroup load(String path) throws IOException {
        ArrayList<Vec3> points = new ArrayList<Vec3>();
        ArrayList<Vec3> normals = new ArrayList<Vec3>();
        ArrayList<Vec2> texCoords = new ArrayList<Vec2>();
        GeometryGroup group = new GeometryGroup();
        Geometry current = null;

        BufferedReader reader = new BufferedReader(new FileReader(path));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // A blank line splits into one empty token, matches no keyword and is skipped.
                String[] t = line.trim().split("\\s+");
                if (t[0].equals("v")) {
                    // Tokens past the third are ignored. Fewer than three throw, and the throw is
                    // reported at the catch below.
                    points.add(new Vec3(Float.parseFloat(t[1]), Float.parseFloat(t[2]), Float.parseFloat(t[3])));
                } else if (t[0].equals("vn")) {
                    normals.add(new Vec3(Float.parseFloat(t[1]), Float.parseFloat(t[2]), Float.parseFloat(t[3])));
                } else if (t[0].equals("vt")) {
                    texCoords.add(new Vec2(Float.parseFloat(t[1]), Float.parseFloat(t[2])));
                } else if (t[0].equals("g") || t[0].equals("o")) {
                    // The new Geometry is made by the group's first face, so no empty one is kept.
                    current = null;
                } else if (t[0].equals("f")) {
                    // Faces before any g or o line go into one Geometry made here.
                    if (current == null) {
                        current = new Geometry();
                        group.add(current);
                    }
                    // Fan from the first corner: "f 1 2 3 4" gives (1,2,3) and (1,3,4). Fewer than
                    // three corners add nothing.
                    for (int i = 2; i + 1 < t.length; i++) {
                        addVertex(current, t[1], points, normals, texCoords);
                        addVertex(current, t[i], points, normals, texCoords);
                        addVertex(current, t[i + 1], points, normals, texCoords);
                    }
                }
            }
        } catch (RuntimeException e) {
            // Parse and index errors are rethrown as IOException naming the file.
            throw new IOException(path + ": " + e, e);
        } finally {
            reader.close();
        }
        return group;
    }

    /** One face corner, v[/vt][/vn], with indices counted from 1. */
    private static void addVertex(Geometry geometry, String corner, ArrayList<Vec3> points,
            ArrayList<Vec3> normals, ArrayList<Vec2> texCoords) {
        String[] i = corner.split("/");
        // "v//vn" splits into {v, "", vn}. The empty middle means no texture coordinate, while the
        // normal is still read.
        Vec2 texCoord = i.length > 1 && !i[1].isEmpty() ? texCoords.get(Integer.parseInt(i[1]) - 1) : null;
        Vec3 normal = i.length > 2 ? normals.get(Integer.parseInt(i[2]) - 1) : null;
        // A bare "v" corner has neither normal nor texture coordinate.
        geometry.addVertex(points.get(Integer.parseInt(i[0]) - 1), normal, texCoord);
    }
}
