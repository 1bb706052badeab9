/*
 * Holds the world's geometry, water level and boundary mode for the renderer, which reads them on
 * each frame.
 */
package com.garsania.net.client3D;

import pl.belbetix.mowa.core.graphics.Geometry;

public class World {
	/** геометрия */
	private Geometry geometry = null;
	private float waterLevel = -1;
	/** границы свят */
	private int boundaries = 1;

	public World() {
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	public int getBoundaries() {
		return boundaries;
	}

	public void setBoundaries(int boundaries) {
		this.boundaries = boundaries;
	}

	public float getWaterLevel() {
		return waterLevel;
	}

	public void setWaterLevel(float waterLevel) {
		this.waterLevel = waterLevel;
	}
}
