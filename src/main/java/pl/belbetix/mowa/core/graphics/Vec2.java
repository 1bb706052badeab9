/*
 * Mutable two-component float vector, with S and T as texture-coordinate names for the same slots
 * as X and Y; normalize changes it in place.
 */
package pl.belbetix.mowa.core.graphics;

public class Vec2 {

    private float v[] = {0, 0};

    public Vec2() {
    }

    public Vec2(float x, float y) {
        v[0] = x;
        v[1] = y;
    }

    public Vec2(Vec2 other) {
        float[] h = other.getVector();
        v[0] = h[0];
        v[1] = h[1];
    }

    public Vec2(float[] h) {
        v[0] = h[0];
        v[1] = h[1];
    }

    public boolean equals(Object o) {
        float[] h = ((Vec2) o).getVector();
        return v[0] == h[0] && v[1] == h[1];
    }

    public float getX() {
        return v[0];
    }

    public float getY() {
        return v[1];
    }

    public float getS() {
        return v[0];
    }

    public float getT() {
        return v[1];
    }

    public void setX(float x) {
        v[0] = x;
    }

    public void setY(float y) {
        v[1] = y;
    }

    public void setS(float s) {
        v[0] = s;
    }

    public void setT(float t) {
        v[1] = t;
    }

    /**
     * Returns the backing array itself, so writes to it change this vector.
     */
    public float[] getVector() {
        return v;
    }

    public void normalize() {
        float h = length();
        if (h > 0) {
            v[0] /= h;
            v[1] /= h;
        }
    }

    public float length() {
        return (float) Math.sqrt(v[0] * v[0] + v[1] * v[1]);
    }

    public float dot(Vec2 other) {
        float[] h = other.getVector();
        return v[0] * h[0] + v[1] * h[1];
    }

    /**
     * Unsigned angle in radians from 0 to pi, or 0 if either vector has zero length; for (1,0) and
     * (0,1) the dot is 0, so the result is acos(0) = pi/2.
     */
    public float angle(Vec2 other) {
        float angle = 0;
        float l1 = length();
        float l2 = other.length();
        if (l1 != 0.0F && l2 != 0.0f) {
            angle = (float) Math.acos(dot(other) / (l1 * l2));
        }
        return angle;
    }

    public static float angle(Vec2 v1, Vec2 v2) {
        return v1.angle(v2);
    }

    /**
     * Signed difference of polar angles, v1 minus v2, not wrapped; (0,1) against (1,0) gives pi/2,
     * and swapping them gives -pi/2.
     */
    public static float angleTan(Vec2 v1, Vec2 v2) {
        return (float) (Math.atan2(v1.getY(), v1.getX()) - Math.atan2(v2.getY(), v2.getX()));
    }
}
