/*
 * Adapts a JAI PlanarImage to the RenderedImage interface by forwarding each query to the wrapped
 * image, which stays reachable through the package-visible pi field. getTile differs: it returns
 * null here, and CachingRenderedImage overrides it to read its tile cache, so no tile is computed
 * on demand through the wrapper. getData and copyData still go to the wrapped image.
 */
package com.cytania.rivi;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Vector;

import javax.media.jai.PlanarImage;

class PlanarImageWrapper implements RenderedImage {
	/**
	 * Package-visible because the viewers use the image itself to queue and cancel tiles and to
	 * detach tile listeners.
	 */
	PlanarImage pi;

	PlanarImageWrapper(PlanarImage pi) {
		this.pi = pi;
	}

	public Vector getSources() {
		return pi.getSources();
	}

	public Object getProperty(String name) {
		return pi.getProperty(name);
	}

	public String[] getPropertyNames() {
		return pi.getPropertyNames();
	}

	public ColorModel getColorModel() {
		return pi.getColorModel();
	}

	public SampleModel getSampleModel() {
		return pi.getSampleModel();
	}

	public int getWidth() {
		return pi.getWidth();
	}

	public int getHeight() {
		return pi.getHeight();
	}

	public int getMinX() {
		return pi.getMinX();
	}

	public int getMinY() {
		return pi.getMinY();
	}

	public int getNumXTiles() {
		return pi.getNumXTiles();
	}

	public int getNumYTiles() {
		return pi.getNumYTiles();
	}

	public int getMinTileX() {
		return pi.getMinTileX();
	}

	public int getMinTileY() {
		return pi.getMinTileY();
	}

	public int getTileWidth() {
		return pi.getTileWidth();
	}

	public int getTileHeight() {
		return pi.getTileHeight();
	}

	public int getTileGridXOffset() {
		return pi.getTileGridXOffset();
	}

	public int getTileGridYOffset() {
		return pi.getTileGridYOffset();
	}

	public Raster getTile(int tileX, int tileY) {
		return null;
	}

	public Raster getData() {
		return pi.getData();
	}

	public Raster getData(Rectangle rect) {
		return pi.getData(rect);
	}

	public WritableRaster copyData(WritableRaster raster) {
		return pi.copyData(raster);
	}
}
