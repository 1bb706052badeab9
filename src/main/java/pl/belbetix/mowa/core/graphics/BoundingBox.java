package pl.belbetix.mowa.core.graphics;

/**
 * Axis-aligned box. An empty box has its min at +Float.MAX_VALUE and its max at -Float.MAX_VALUE,
 * so adding any point or box makes it exactly that point or box.
 */
public class BoundingBox {

    private Vec3 min = new Vec3(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
    private Vec3 max = new Vec3(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);

    public boolean isEmpty() {
        // Only a box with nothing added is empty, as one point sets min = max on every axis.
        return min.getX() > max.getX() || min.getY() > max.getY() || min.getZ() > max.getZ();
    }

    public void add(Vec3 point) {
        // New Vec3s replace min and max, so a Vec3 returned earlier by getMin or getMax keeps its
        // values.
        min = new Vec3(Math.min(min.getX(), point.getX()), Math.min(min.getY(), point.getY()),
                Math.min(min.getZ(), point.getZ()));
        max = new Vec3(Math.max(max.getX(), point.getX()), Math.max(max.getY(), point.getY()),
                Math.max(max.getZ(), point.getZ()));
    }

    /**
     * An empty box leaves this one as it is.
     */
    public void add(BoundingBox other) {
        if (!other.isEmpty()) {
            // Taking in the other box's two corners covers all of it.
            add(other.getMin());
            add(other.getMax());
        }
    }

    public Vec3 getMin() {
        return min;
    }

    public Vec3 getMax() {
        return max;
    }

    /**
     * max less min; for an empty box this overflows to -Infinity on each axis.
     */
    public Vec3 getSize() {
        return Vec3.sub(max, min);
    }
}
