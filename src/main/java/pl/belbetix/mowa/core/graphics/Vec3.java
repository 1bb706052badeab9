/*
 * Mutable three-component float vector; the instance add, sub, mul and normalize change this
 * vector in place, while the static forms build a new Vec3 and leave their arguments unchanged.
 */
package pl.belbetix.mowa.core.graphics;

public class Vec3 {

    private float v[] = {0, 0, 0};

    public Vec3() {
    }

    public Vec3(float x, float y, float z) {
        v[0] = x;
        v[1] = y;
        v[2] = z;
    }

    /**
     * Copies the three floats, so the new vector does not share the other's array.
     */
    public Vec3(Vec3 other) {
        float[] h = other.getVector();
        v[0] = h[0];
        v[1] = h[1];
        v[2] = h[2];
    }

    public Vec3(float[] h) {
        v[0] = h[0];
        v[1] = h[1];
        v[2] = h[2];
    }

    public boolean equals(Object o) {
        float[] h = ((Vec3) o).getVector();
        return v[0] == h[0] && v[1] == h[1] && v[2] == h[2];
    }

    public float getX() {
        return v[0];
    }

    public float getY() {
        return v[1];
    }

    public float getZ() {
        return v[2];
    }

    public void setX(float x) {
        v[0] = x;
    }

    public void setY(float y) {
        v[1] = y;
    }

    public void setZ(float z) {
        v[2] = z;
    }

    /**
     * Returns the live backing array, so writes to it change this vector.
     */
    public float[] getVector() {
        return v;
    }

    /**
     * A zero vector is left as it is instead of being divided by zero.
     */
    public void normalize() {
        float h = length();
        if (h > 0) {
            v[0] /= h;
            v[1] /= h;
            v[2] /= h;            
        }
    }

    public float length() {
        return (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    }

    public void add(Vec3 other) {
        v[0] += other.getX();
        v[1] += other.getY();
        v[2] += other.getZ();
    }

    public static Vec3 add(Vec3 v1, Vec3 v2) {
        return new Vec3(v1.getX() + v2.getX(), v1.getY() + v2.getY(), v1.getZ() + v2.getZ());
    }

    public void sub(Vec3 other) {
        v[0] -= other.getX();
        v[1] -= other.getY();
        v[2] -= other.getZ();
    }

    public static Vec3 sub(Vec3 v1, Vec3 v2) {
        return new Vec3(v1.getX() - v2.getX(), v1.getY() - v2.getY(), v1.getZ() - v2.getZ());
    }

    public void mul(float factor) {
        v[0] *= factor;
        v[1] *= factor;
        v[2] *= factor;
    }

    /**
     * The factor comes first here, before the vector.
     */
    public static Vec3 mul(float factor, Vec3 v) {
        return new Vec3(v.getX() * factor, v.getY() * factor, v.getZ() * factor);
    }

    /**
     * Right-handed cross product: for a = (1,0,0) and b = (0,1,0), x = 0*0 - 0*1 = 0, y = 0*0 -
     * 1*0 = 0, z = 1*1 - 0*0 = 1, giving (0,0,1).
     */
    public static Vec3 cross(Vec3 a, Vec3 b) {
        float[] ah = a.getVector();
        float[] bh = b.getVector();
        return new Vec3(ah[1] * bh[2] - ah[2] * bh[1],
                ah[2] * bh[0] - ah[0] * bh[2],
                ah[0] * bh[1] - ah[1] * bh[0]);
    }

    public float dot(Vec3 other) {
        float[] h = other.getVector();
        return v[0] * h[0] + v[1] * h[1] + v[2] * h[2];
    }

    public static float dot(Vec3 a, Vec3 b) {
        float[] ah = a.getVector();
        float[] bh = b.getVector();
        return ah[0] * bh[0] + ah[1] * bh[1] + ah[2] * bh[2];
    }

    /**
     * Unsigned angle in radians between 0 and pi, or 0 when either vector has zero length.
     */
    public float angle(Vec3 other) {
        float angle = 0;
        float l1 = length();
        float l2 = other.length();
        if (l1 != 0.0F && l2 != 0.0F) {
            angle = (float) Math.acos(dot(other) / (l1 * l2));
        }
        return angle;
    }

    /**
     * Normalizes a copy made by the copy constructor, so a itself is not changed.
     */
    public static Vec3 normalized(Vec3 a) {
        Vec3 v = new Vec3(a);
        v.normalize();
        return v;
    }

    public static Vec3 neg(Vec3 a) {
        return new Vec3(-a.getX(), -a.getY(), -a.getZ());
    }
}
