/*
 * Swing panel that holds a GLCanvas driven by a Renderer, and turns mouse input into camera
 * changes. Dragging rotates relative to the pose at the moment of the press, and the wheel scales
 * the camera distance. At construction it loads every .cgfx effect found under res/shaders as a
 * named style, and it reports the names to the App when there is one. setCreatures and setView
 * choose whether the renderer shows all creatures or a single one.
 */
package com.garsania.net.client3D;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

import javax.media.opengl.GLCanvas;
import javax.swing.JFrame;
import javax.swing.JPanel;

import com.garsania.net.client3D.Creature.ModelType;

public class Viewer extends JPanel implements MouseListener,
	MouseMotionListener {
	static final long serialVersionUID = 1L;
	/** отрисовывает свет, камеру, итд */
	private Renderer renderer;
	/** стили сруктур */
	private HashMap<String, cgfxEffect> styles;
	/** структуры */
	private Creature[] creatures;
	/** координата клика */
	private int clickX;
	/**
	 * Mouse position and camera angles saved on press, so that each drag event rotates from that
	 * starting pose.
	 */
	private int clickY;
	private float clickRotY;
	private float clickRotX;
	/** ссылка на App, если запущено как часть Standalone гфрамстикса */
	private App app = null;

	/**
	 * 
	 * @param from
	 *            - App
	 * @throws IOException
	 */
	public Viewer(App from) throws IOException {
		// app has to be set before init, because loading the styles reports each name to it.
		app = from;
		init();
	}

	public Viewer() throws IOException {
		init();
	}

	public JFrame showInFrame() {
		// create frame
		final JFrame frame = new JFrame("Garsania 3D View");
		frame.setDefaultLookAndFeelDecorated(true);
		frame.setSize(500, 500);
		if (app != null) {
			frame.setLocationRelativeTo(app);
			// Places the frame directly to the left of the App window, with their top edges
			// aligned.
			frame.setLocation(app.getX() - frame.getSize().width, app.getY());
		}
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);

		// set frame layout
		Container container = frame.getContentPane();
		container.setLayout(new BorderLayout());
		container.add(this, BorderLayout.CENTER);
		// The frame is already showing, so it must lay out the panel it has just been given.
		frame.validate();
		return frame;
	}

	private void init() throws IOException {
		styles = new HashMap<String, cgfxEffect>();
		createCanvas();

		addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e) {
				// Each wheel notch scales the distance by 10 percent: rotation 1 gives ×1.1 and
				// rotation -1 gives ×0.9. Results below 0.1 are clamped by the renderer.
				renderer.setTranslation(renderer.getTranslation()
					* (float) (e.getWheelRotation() * 0.1 + 1));
			}
		});
	}

	private void createCanvas() throws IOException {
		// create canvas for opengl
		final GLCanvas glcanvas = new GLCanvas();

		renderer = new Renderer();
		glcanvas.addGLEventListener(renderer);
		glcanvas.addMouseListener(this);
		glcanvas.addMouseMotionListener(this);
		glcanvas.setVisible(true);

		// panel
		this.setOpaque(true);
		this.setLayout(new BorderLayout());
		this.add(glcanvas, BorderLayout.CENTER);
		this.setVisible(true);

		// load styles
		File dir = new File("res/shaders");
		if (!dir.canRead())
			throw new IOException("Cannot access res/shaders");
		if (!dir.isDirectory())
			throw new IOException("res/shaders is not a directory.");

		String files[] = dir.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// Accepts names ending in cgfx in any letter case.
				return name.matches(".*[cC][gG][fF][xX]$");
			}
		});
		for (int i = 0; i < files.length; ++i) {
			// Removes the five-character extension, so "basic.cgfx" becomes the style name
			// "basic".
			String name = files[i].substring(0, files[i].length() - 5);
			cgfxEffect effect = new cgfxEffect(name);
			styles.put(name, effect);
			if (app != null) {
				app.AddStyle(name);
			}
			Log.getInstance().log("dbg", name);
		}
		// If no basic effect was loaded, a warning is logged and the renderer keeps no style, so
		// creatures are not drawn.
		setStyle("basic");
	}

	public void setCreatures(Creature[] creatures) {
		this.creatures = creatures;
		renderer.setCreatures(creatures);
	}

	public void setWorld(World world) {
		renderer.setWorld(world);
	}

	public Set<String> getStyleNames() {
		return styles.keySet();
	}

	public void setStyle(String name) {
		if (styles.containsKey(name)) {
			renderer.setStyle(styles.get(name));
		} else {
			Log.getInstance().log("wrn", "Style: " + name + " not found");
			Log.getInstance().log("dbg", "Available styles:");
			for (String strName : styles.keySet()) {
				Log.getInstance().log("dbg", strName);
			}
		}
	}

	/**
	 * A -1 in group or index, or a pair that matches no creature, shows all creatures in MechParts
	 * mode. A match shows that creature alone in Parts mode. The distance is reset so the camera
	 * refits.
	 */
	public void setView(int group, int index) {
		if (creatures == null) return;

		renderer.resetTranslation();

		Creature creature = null;
		if ((group != -1) && (index != -1)) {
			for (Creature cc : creatures) {
				if ((cc.getGroup() == group) && (cc.getIndex() == index)) {
					creature = cc;
					break;
				}
			}
		}

		if (creature != null) {
			renderer.setCreatures(new Creature[] { creature });
			renderer.setModelType(ModelType.Parts);
		} else {
			renderer.setCreatures(creatures);
			renderer.setModelType(ModelType.MechParts);
		}
	}

	// mouse listener
	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
		clickX = e.getX();
		clickY = e.getY();
		clickRotY = renderer.getRotationY();
		clickRotX = renderer.getRotationX();
	}

	public void mouseReleased(MouseEvent e) {
	}

	// mouse motion listener
	public void mouseDragged(MouseEvent e) {
		// A drag across the full panel width or height turns the camera 180 degrees. For example,
		// half the width gives 90 degrees around Y.
		float fx = (float) (e.getX() - clickX) / getWidth();
		float fy = (float) (e.getY() - clickY) / getHeight();
		renderer.setRotationY(clickRotY + 180 * fx);
		renderer.setRotationX(clickRotX + 180 * fy);
	}

	public void mouseMoved(MouseEvent e) {
	}
}
