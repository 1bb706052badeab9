package com.garsania.net.client3D;

import pl.belbetix.mowa.core.graphics.BoundingBox;
import pl.belbetix.mowa.core.graphics.Vec3;

/**
 * One creature of the simulation: its place on the server (group, index), its name, its joints
 * (pairs of part indices) and its parts in two models, in the viewer's axes (Y up).
 */
public class Creature {

	/** Parts: the body as built; MechParts: where those parts are in the world now. */
	public enum ModelType {
		Parts, MechParts
	}

	private int group;
	private int index;
	private String name;
	private float[][] parts;
	private float[][] mechParts;
	private int[][] joints;

	/**
	 * The arrays are stored as given, not copied, so later changes by the caller show here.
	 */
	public Creature(int group, int index, String name, float[][] parts, float[][] mechParts,
		int[][] joints) {
		this.group = group;
		this.index = index;
		this.name = name;
		this.parts = parts;
		this.mechParts = mechParts;
		this.joints = joints;
	}

	public int getGroup() {
		return group;
	}

	public int getIndex() {
		return index;
	}

	/** Each part as {x, y, z}. */
	public float[][] getParts(ModelType type) {
		// Any type but Parts, null included, gives mechParts.
		return type == ModelType.Parts ? parts : mechParts;
	}

	/** Each joint as {first part, second part}. */
	public int[][] getJoints() {
		return joints;
	}

	public BoundingBox getBoundingBox(ModelType type) {
		BoundingBox bb = new BoundingBox();
		// A creature with no parts gives an empty box.
		for (float[] p : getParts(type)) {
			bb.add(new Vec3(p));
		}
		return bb;
	}

	/** The point of the joint's first part. */
	public float[] jointTranslation(int k, ModelType type) {
		// k has to name a joint. Unlike jointRotation, there is no range check here.
		return getParts(type)[joints[k][0]];
	}

	/** The distance between the joint's two parts. */
	public float jointLength(int k, ModelType type) {
		return jointDirection(k, type).length();
	}

	/**
	 * {angle in degrees, axis x, y, z}, as glRotatef takes them, turning +z onto the direction
	 * from the joint's first part to its second. A k that names no joint (a creature of one part
	 * asks for -1) gives no rotation.
	 */
	public float[] jointRotation(int k, ModelType type) {
		if (k < 0 || k >= joints.length) {
			return new float[] { 0, 0, 0, 1 };
		}
		Vec3 z = new Vec3(0, 0, 1);
		Vec3 d = jointDirection(k, type);
		float angle = (float) Math.toDegrees(z.angle(d));
		Vec3 axis = Vec3.cross(z, d);
		// Along +z or -z the cross product vanishes; any axis across z then serves.
		if (axis.length() < 1e-6f) {
			axis = new Vec3(1, 0, 0);
			// d = (0,0,-2) gives 180 about x, turning +z onto -z. d = (0,0,3), or two parts at one
			// point, gives 0.
			angle = d.getZ() < 0 ? 180 : 0;
		}
		axis.normalize();
		return new float[] { angle, axis.getX(), axis.getY(), axis.getZ() };
	}

	private Vec3 jointDirection(int k, ModelType type) {
		float[][] p = getParts(type);
		// Second part minus first. Its length is the joint length.
		return Vec3.sub(new Vec3(p[joints[k][1]]), new Vec3(p[joints[k][0]]));
	}

	public String toString() {
		return name + " (" + group + ", " + index + ")";
	}
}
