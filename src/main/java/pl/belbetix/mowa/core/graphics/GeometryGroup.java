/*
 * Keeps Geometry meshes in the order they were added and draws them one after another, each
 * through its own display call on the same GL, with no state set between them.
 */
package pl.belbetix.mowa.core.graphics;

import java.util.ArrayList;

import javax.media.opengl.GL;

/**
 * The Geometries of one model file, drawn together.
 */
public class GeometryGroup {

    private ArrayList<Geometry> geometries = new ArrayList<Geometry>();

    public void add(Geometry geometry) {
        geometries.add(geometry);
    }

    public ArrayList<Geometry> getGeometries() {
        return geometries;
    }

    public void display(GL gl) {
        for (Geometry geometry : geometries) {
            geometry.display(gl);
        }
    }
}
