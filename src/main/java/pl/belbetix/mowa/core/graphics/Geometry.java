package pl.belbetix.mowa.core.graphics;

import java.util.ArrayList;

import javax.media.opengl.GL;

/**
 * A triangle mesh: every three vertices added make one triangle. A vertex has a point, and may
 * have a normal and texture coordinates (null where the model has none).
 */
public class Geometry {

    private ArrayList<Vec3> points = new ArrayList<Vec3>();
    private ArrayList<Vec3> normals = new ArrayList<Vec3>();
    private ArrayList<Vec2> texCoords = new ArrayList<Vec2>();
    private BoundingBox boundingBox = new BoundingBox();

    /**
     * Nulls are kept too, so index i of all three lists is always the same vertex.
     */
    public void addVertex(Vec3 point, Vec3 normal, Vec2 texCoord) {
        points.add(point);
        normals.add(normal);
        texCoords.add(texCoord);
        boundingBox.add(point);
    }

    public int getVertexCount() {
        return points.size();
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public void display(GL gl) {
        // With GL_TRIANGLES, a vertex count that is not a multiple of 3 has its leftover vertices
        // dropped by GL.
        gl.glBegin(GL.GL_TRIANGLES);
        for (int i = 0; i < points.size(); i++) {
            Vec3 n = normals.get(i);
            // With no normal, GL keeps the current normal, which is the last one set.
            if (n != null) {
                gl.glNormal3f(n.getX(), n.getY(), n.getZ());
            }
            Vec2 t = texCoords.get(i);
            if (t != null) {
                gl.glTexCoord2f(t.getS(), t.getT());
            }
            Vec3 p = points.get(i);
            gl.glVertex3f(p.getX(), p.getY(), p.getZ());
        }
        gl.glEnd();
    }
}
