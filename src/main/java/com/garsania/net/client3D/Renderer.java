/*
 * Renders one OpenGL scene per frame for either the whole world or one creature, using camera
 * state that the viewer sets through the setters. On each frame, display clears the buffers and
 * sends control to drawWorld or drawCreature. Each of these fits the camera to a bounding box,
 * tilts and spins it, draws the sky box, and then hands the creatures to the current style.
 * drawWorld also draws the terrain twice, then the water and one of three edge markings chosen by
 * the world's boundary mode. init must run before any frame, because it creates the sky box and
 * the animator that repeatedly triggers display.
 */
package com.garsania.net.client3D;

import com.garsania.net.client3D.Creature.ModelType;
import com.sun.opengl.util.FPSAnimator;

import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.glu.GLU;

import pl.belbetix.mowa.core.graphics.BoundingBox;
import pl.belbetix.mowa.core.graphics.SkyBox;
import pl.belbetix.mowa.core.graphics.Vec3;

public class Renderer implements GLEventListener {
	/** автоматическое вращение быстро ? */
	public static final float AUTO_ROTATION_STEP = .5f;
	/** вращение вокруг y , ось камеры вверх */
	private float rotationY = 0;
	/** вращение вокруг х, по вертикали */
	private float rotationX = 0;
	/** смещение камеры по оси */
	private float translation = -1;
	/** аниматор. анимирует сцену */
	private FPSAnimator animator;
	/** мир */
	private World world;
	/** создания */
	private Creature[] creatures;
	/** тип отображения */
	private Creature.ModelType modelType = Creature.ModelType.MechParts;
	/** текущий стиль */
	private cgfxEffect style;
	/** скайбокс */
	private SkyBox skyBox;

	public SkyBox getSkyBox() {
		return skyBox;
	}

	public void setSkyBox(SkyBox skyBox) {
		this.skyBox = skyBox;
	}

	public cgfxEffect getStyle() {
		return style;
	}

	public void setStyle(cgfxEffect style) {
		this.style = style;
	}

	public Creature[] getCreatures() {
		return creatures;
	}

	public void setCreatures(Creature[] creatures) {
		this.creatures = creatures;
	}

	public World getWorld() {
		return world;
	}

	public void setWorld(World world) {
		this.world = world;
	}

	public ModelType getModelType() {
		return modelType;
	}

	public void setModelType(ModelType modelType) {
		this.modelType = modelType;
	}

	public float getTranslation() {
		return translation;
	}

	/**
	 * Clamped to at least 0.1, so this setter can never bring back the negative "refit" value;
	 * only resetTranslation can.
	 */
	public void setTranslation(float translation) {
		this.translation = translation;
		if (this.translation < 0.1) this.translation = 0.1f;
	}

	public void resetTranslation() {
		translation = -1;
	}

	public float getRotationX() {
		return rotationX;
	}

	public float getRotationY() {
		return rotationY;
	}

	/**
	 * Kept within 0 to 85 degrees, so the camera can only look down on the scene, and never from
	 * straight above.
	 */
	public void setRotationX(float rotationX) {
		this.rotationX = rotationX;

		if (this.rotationX > 85) this.rotationX = 85;
		else if (this.rotationX < 0) this.rotationX = 0;
	}

	public void setRotationY(float rotationY) {
		this.rotationY = rotationY;
	}

	/**
	 * The sky box is handed to the style before any drawing, so the effect has it when render is
	 * called later in this frame.
	 */
	public void display(GLAutoDrawable drawable) {
		if (style != null) {
			style.setSkyBox(skyBox);
		}

		GL gl = drawable.getGL();
		gl.glLoadIdentity();
		gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
		// The close-up creature view is used only when exactly one creature is set and the mode is
		// Parts; every other combination, including no creatures at all, draws the world.
		if ((creatures == null) || (creatures.length != 1)
			|| (modelType != ModelType.Parts)) {
			drawWorld(gl);
		} else {
			drawCreature(gl);
		}
		gl.glFlush();
	}

	/**
	 * The box that frames the camera comes from the world geometry when there is one. Otherwise it
	 * is the union of every creature's MechParts box, and it stays an empty new box when there are
	 * no creatures.
	 */
	public void drawWorld(GL gl) {
		BoundingBox bb;
		if ((world == null) || (world.getGeometry() == null)) {
			bb = new BoundingBox();
			if (creatures != null) {
				for (Creature creature : creatures) {
					bb.add(creature.getBoundingBox(ModelType.MechParts));
				}
			}
		} else {
			bb = world.getGeometry().getBoundingBox();
		}

		Vec3 size = bb.getSize();
		Vec3 pos = Vec3.mul(0.5f, Vec3.add(bb.getMax(), bb.getMin()));
		// Refit example: a box of size 8 by 6 in X and Z gives 1.5 * sqrt(16 + 9) = 7.5, which is
		// one and a half times the half diagonal of the ground footprint. Values above 1e8 are
		// also refitted.
		if ((translation < 0) || (translation > 1e8)) {
			translation = 1.5f * (float) Math.sqrt(
				size.getX() * size.getX() / 4
					+ size.getZ() * size.getZ() / 4);
		}

		// Order matters: move back by the distance, tilt, spin, then bring the box centre to the
		// origin. This makes the camera orbit the centre, and the extra -2 aims it two units above
		// that centre.
		gl.glTranslatef(0, 0, -1 * translation);
		gl.glRotatef(rotationX, 1, 0, 0);
		gl.glRotatef(rotationY, 0, 1, 0);
		gl.glTranslatef(-pos.getX(), -pos.getY() - 2, -pos.getZ());

		if (skyBox != null) {
			skyBox.Draw(gl, 1000f, new Vec3(rotationX, rotationY, 0));
		}

		Vec3 min;
		Vec3 max;
		// Terrain, water and edges are drawn only for a non-empty world box; creatures alone get
		// none of these.
		if ((world != null) && (world.getGeometry() != null)
			&& (!world.getGeometry().getBoundingBox().isEmpty())) {
			bb = world.getGeometry().getBoundingBox();
			min = bb.getMin();
			max = bb.getMax();
			drawWorldGeometry(gl);
			drawWater(gl, min, max);

			// Mode 0 draws a fading apron, 1 a fence and 2 a row of teleport triangles; any other
			// value draws no edge marking.
			if (world.getBoundaries() == 0) {
				drawWorldNoBoundaries(gl, min, max);
			} else if (world.getBoundaries() == 1) {
				drawWorldFence(gl, min, max);
			} else if (world.getBoundaries() == 2) {
				drawWorldTeleports(gl, min, max);
			}
		}

		if ((creatures != null) && (style != null)) {
			// The style is initialised lazily on the first frame that needs it. If Init fails, the
			// style is dropped so no retry happens, and this frame ends without drawing creatures.
			if (!style.isInitialized()) {
				style.Init();
				if (!style.isInitialized()) {
					setStyle(null);
					return;
				}
			}
			style.render(gl, creatures, ModelType.MechParts);
		}
	}

	/**
	 * Two passes over the same geometry: first a lit solid fill tinted by the colour material,
	 * then a blended, smoothed wireframe laid over it.
	 */
	private void drawWorldGeometry(GL gl) {
		// draw world
		gl.glEnable(GL.GL_LIGHTING);
		gl.glEnable(GL.GL_LIGHT0);
		gl.glColor4f(0.9f, 0.8f, 0.2f, 0);
		gl.glEnable(GL.GL_COLOR_MATERIAL);
		gl.glDisable(GL.GL_BLEND);
		world.getGeometry().display(gl);
		gl.glDisable(GL.GL_COLOR_MATERIAL);
		gl.glDisable(GL.GL_LIGHTING);

		gl.glColor4f(0.7f, 0.7f, 0.7f, 0.1f);
		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_LINE);
		gl.glEnable(GL.GL_LINE_SMOOTH);
		gl.glEnable(GL.GL_BLEND);
		gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_DST_COLOR);
		gl.glHint(GL.GL_LINE_SMOOTH_HINT, GL.GL_DONT_CARE);
		gl.glLineWidth(2.5f);
		world.getGeometry().display(gl);
		gl.glDisable(GL.GL_BLEND);
		gl.glDisable(GL.GL_LINE_SMOOTH);
		// Fill mode must be restored here, or everything drawn afterwards, including water and
		// creatures, would come out as lines.
		gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
	}

	/**
	 * Draws one triangle, one unit high, for each unit step along all four edges. For example, Z
	 * from 0 to 3 gives three triangles on each X edge. With a fractional extent, the last step
	 * can pass max by up to one unit.
	 */
	private void drawWorldTeleports(GL gl, Vec3 min, Vec3 max) {
		gl.glEnable(GL.GL_BLEND);
		gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
		gl.glColor4f(0, 0.4f, 0.9f, 0.5f);
		gl.glBegin(GL.GL_TRIANGLES);
		for (float z = min.getZ(); z < max.getZ(); ++z) {
			gl.glVertex3f(min.getX(), 0, z);
			gl.glVertex3f(min.getX(), 0, z + 1f);
			gl.glVertex3f(min.getX(), 1, z + .5f);
		}
		for (float z = min.getZ(); z < max.getZ(); ++z) {
			gl.glVertex3f(max.getX(), 0, z);
			gl.glVertex3f(max.getX(), 0, z + 1f);
			gl.glVertex3f(max.getX(), 1, z + .5f);
		}
		for (float x = min.getX(); x < max.getX(); ++x) {
			gl.glVertex3f(x, 0, min.getZ());
			gl.glVertex3f(x + 1f, 0, min.getZ());
			gl.glVertex3f(x + .5f, 1, min.getZ());
		}
		for (float x = min.getX(); x < max.getX(); ++x) {
			gl.glVertex3f(x, 0, max.getZ());
			gl.glVertex3f(x + 1f, 0, max.getZ());
			gl.glVertex3f(x + .5f, 1, max.getZ());
		}
		gl.glEnd();
		gl.glDisable(GL.GL_BLEND);
	}

	/**
	 * Same stepping as the teleport edge, but each unit step is a full one-unit-high quad, which
	 * forms a continuous wall.
	 */
	private void drawWorldFence(GL gl, Vec3 min, Vec3 max) {
		gl.glEnable(GL.GL_BLEND);
		gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
		gl.glColor4f(1f, 0.2f, 0f, 0.5f);
		gl.glBegin(GL.GL_QUADS);
		for (float z = min.getZ(); z < max.getZ(); ++z) {
			gl.glVertex3f(min.getX(), 0, z);
			gl.glVertex3f(min.getX(), 0, z + 1f);
			gl.glVertex3f(min.getX(), 1, z + 1f);
			gl.glVertex3f(min.getX(), 1, z);
		}
		for (float z = min.getZ(); z < max.getZ(); ++z) {
			gl.glVertex3f(max.getX(), 0, z);
			gl.glVertex3f(max.getX(), 0, z + 1f);
			gl.glVertex3f(max.getX(), 1, z + 1f);
			gl.glVertex3f(max.getX(), 1, z);
		}
		for (float x = min.getX(); x < max.getX(); ++x) {
			gl.glVertex3f(x, 0, min.getZ());
			gl.glVertex3f(x + 1f, 0, min.getZ());
			gl.glVertex3f(x + 1f, 1, min.getZ());
			gl.glVertex3f(x, 1, min.getZ());
		}
		for (float x = min.getX(); x < max.getX(); ++x) {
			gl.glVertex3f(x, 0, max.getZ());
			gl.glVertex3f(x + 1f, 0, max.getZ());
			gl.glVertex3f(x + 1f, 1, max.getZ());
			gl.glVertex3f(x, 1, max.getZ());
		}
		gl.glEnd();
		gl.glDisable(GL.GL_BLEND);
	}

	/**
	 * Each edge gets a flat strip two units wide that goes outward from the box, with alpha 0.5 at
	 * the edge and 0 at the outer side. The triangles after the quads fill the four corner gaps
	 * between the strips.
	 */
	private void drawWorldNoBoundaries(GL gl, Vec3 min, Vec3 max) {
		gl.glEnable(GL.GL_BLEND);
		gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
		gl.glBegin(GL.GL_QUADS);
		for (float z = min.getZ(); z < max.getZ(); ++z) {
			gl.glColor4f(1f, 0.8f, 0.0f, 0.5f);
			gl.glVertex3f(min.getX(), 0, z);
			gl.glVertex3f(min.getX(), 0, z + 1f);
			gl.glColor4f(1f, 0.8f, 0.0f, 0.0f);
			gl.glVertex3f(min.getX() - 2, 0, z + 1f);
			gl.glVertex3f(min.getX() - 2, 0, z);
		}
		for (float z = min.getZ(); z < max.getZ(); ++z) {
			gl.glColor4f(1f, 0.8f, 0.0f, 0.5f);
			gl.glVertex3f(max.getX(), 0, z);
			gl.glVertex3f(max.getX(), 0, z + 1f);
			gl.glColor4f(1f, 0.8f, 0.0f, 0f);
			gl.glVertex3f(max.getX() + 2, 0, z + 1f);
			gl.glVertex3f(max.getX() + 2, 0, z);
		}
		for (float x = min.getX(); x < max.getX(); ++x) {
			gl.glColor4f(1f, 0.8f, 0.0f, 0.5f);
			gl.glVertex3f(x, 0, min.getZ());
			gl.glVertex3f(x + 1f, 0, min.getZ());
			gl.glColor4f(1f, 0.8f, 0.0f, 0.0f);
			gl.glVertex3f(x + 1f, 0, min.getZ() - 2);
			gl.glVertex3f(x, 0, min.getZ() - 2);
		}
		for (float x = min.getX(); x < max.getX(); ++x) {
			gl.glColor4f(1f, 0.8f, 0.0f, 0.5f);
			gl.glVertex3f(x, 0, max.getZ());
			gl.glVertex3f(x + 1f, 0, max.getZ());
			gl.glColor4f(1f, 0.8f, 0.0f, 0.0f);
			gl.glVertex3f(x + 1f, 0, max.getZ() + 2);
			gl.glVertex3f(x, 0, max.getZ() + 2);
		}
		gl.glEnd();
		gl.glBegin(GL.GL_TRIANGLES);
		gl.glColor4f(1f, 0.8f, 0.0f, 0.5f);
		gl.glVertex3f(min.getX(), 0, min.getZ());
		gl.glColor4f(1f, 0.8f, 0.0f, 0.0f);
		gl.glVertex3f(min.getX(), 0, min.getZ() - 2);
		gl.glVertex3f(min.getX() - 2, 0, min.getZ());

		gl.glColor4f(1f, 0.8f, 0.0f, 0.5f);
		gl.glVertex3f(max.getX(), 0, min.getZ());
		gl.glColor4f(1f, 0.8f, 0.0f, 0.0f);
		gl.glVertex3f(max.getX(), 0, min.getZ() - 2);
		gl.glVertex3f(max.getX() + 2, 0, min.getZ());

		gl.glColor4f(1f, 0.8f, 0.0f, 0.5f);
		gl.glVertex3f(max.getX(), 0, max.getZ());
		gl.glColor4f(1f, 0.8f, 0.0f, 0.0f);
		gl.glVertex3f(max.getX(), 0, max.getZ() + 2);
		gl.glVertex3f(max.getX() + 2, 0, max.getZ());

		gl.glColor4f(1f, 0.8f, 0.0f, 0.5f);
		gl.glVertex3f(min.getX(), 0, max.getZ());
		gl.glColor4f(1f, 0.8f, 0.0f, 0.0f);
		gl.glVertex3f(min.getX(), 0, max.getZ() + 2);
		gl.glVertex3f(min.getX() - 2, 0, max.getZ());

		gl.glEnd();
		gl.glDisable(GL.GL_BLEND);
	}

	/**
	 * Two flat quads: a wide tinted sheet reaching 5 units past the box, then a darker band
	 * reaching 0.5 past it. The band sits 0.01 higher so the two do not fight in the depth buffer;
	 * corner colours alternate to give a gradient.
	 */
	private void drawWater(GL gl, Vec3 min, Vec3 max) {
		float waterLevel = world.getWaterLevel();

		// water
		gl.glEnable(GL.GL_BLEND);
		gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
		gl.glBegin(GL.GL_QUADS);
		gl.glColor4f(0.1f, 0.5f, 0.9f, 0.3f);
		gl.glVertex3f(min.getX() - 5, waterLevel - 0.02f, min.getZ() - 5);
		gl.glColor4f(0.1f, 0.8f, 0.9f, 0.3f);
		gl.glVertex3f(min.getX() - 5, waterLevel - 0.02f, max.getZ() + 5);
		gl.glColor4f(0.1f, 0.5f, 0.9f, 0.3f);
		gl.glVertex3f(max.getX() + 5, waterLevel - 0.02f, max.getZ() + 5);
		gl.glColor4f(0.1f, 0.8f, 0.9f, 0.3f);
		gl.glVertex3f(max.getX() + 5, waterLevel - 0.02f, min.getZ() - 5);

		gl.glColor4f(0, 0, 0, 0.2f);
		gl.glVertex3f(min.getX() - .5f, waterLevel - 0.01f, min.getZ() - .5f);
		gl.glVertex3f(min.getX() - .5f, waterLevel - 0.01f, max.getZ() + .5f);
		gl.glVertex3f(max.getX() + .5f, waterLevel - 0.01f, max.getZ() + .5f);
		gl.glVertex3f(max.getX() + .5f, waterLevel - 0.01f, min.getZ() - .5f);
		gl.glEnd();
		gl.glDisable(GL.GL_BLEND);
	}

	/**
	 * Frames the single creature by its Parts box. Unlike drawWorld, it uses no 1.5 factor, adds
	 * one extra unit of distance, and applies no vertical offset.
	 */
	private void drawCreature(GL gl) {
		Creature creature = creatures[0];

		BoundingBox bb = creature.getBoundingBox(ModelType.Parts);
		Vec3 size = bb.getSize();
		Vec3 pos = Vec3.mul(0.5f, Vec3.add(bb.getMax(), bb.getMin()));
		if (translation < 0) {
			translation = (float) Math.sqrt(
				size.getX() * size.getX() / 4
					+ size.getZ() * size.getZ() / 4);
		}

		gl.glTranslatef(0, 0, -1 * translation - 1);
		gl.glRotatef(rotationX, 1, 0, 0);
		gl.glRotatef(rotationY, 0, 1, 0);
		gl.glTranslatef(-pos.getX(), -pos.getY(), -pos.getZ());

		if (skyBox != null) {
			skyBox.Draw(gl, 1000f, new Vec3(rotationX, rotationY, 0));
		}

		if (style != null) {
			if (!style.isInitialized()) {
				style.Init();
				if (!style.isInitialized()) {
					setStyle(null);
					return;
				}
			}
			style.render(gl, creatures, ModelType.Parts);
		}
	}

	public void displayChanged(GLAutoDrawable drawable,
		boolean modeChanged,
		boolean deviceChanged
	) {
	}

	public void init(GLAutoDrawable drawable) {
		Log.getInstance().log("dbg", "Renderer.init");
		Log.getInstance().log("dbg", "Renderer.init creating animator");
		// JOGL may call init again when the GL context is recreated, so the previous animator is
		// stopped before a new 30 fps one replaces it.
		if (animator != null) animator.stop();
		animator = new FPSAnimator(30);
		animator.add(drawable);
		animator.start();
		animator.setRunAsFastAsPossible(false);

		rotationX = 30;
		rotationY = 0;

		Log.getInstance().log("dbg", "Renderer.init initializing opengl");
		GL gl = drawable.getGL();
		gl.glLoadIdentity();
		gl.glClearColor(0, 0, 0, 1);
		gl.glColor3f(1, 1, 1);
		gl.glClearDepth(1.0);
		gl.glEnable(GL.GL_DEPTH_TEST);
		gl.glDepthFunc(GL.GL_LEQUAL);

		// The sky box is created here because its Init needs a live GL context.
		skyBox = new SkyBox();
		skyBox.Init(gl);

		Log.getInstance().log("dbg", "Renderer.init done");
	}

	public void reshape(GLAutoDrawable drawable, int x, int y, int width,
		int height) {
		GL gl = drawable.getGL();
		GLU glu = new GLU();

		gl.glMatrixMode(GL.GL_PROJECTION);
		gl.glLoadIdentity();
		// The 90 degree view has a far plane at 1000, the same size that is passed to skyBox.Draw.
		glu.gluPerspective(90, (float) width / height, 0.015, 1000.0);
		gl.glMatrixMode(GL.GL_MODELVIEW);
	}
}
