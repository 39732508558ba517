/*
 * Caches the tiles that a JAI image computes, so a viewer can read finished tiles without asking
 * for them again. The constructor registers a TileHandler with the wrapped image. Each computed
 * tile is rebased to a zero-based tile index, passed through a Converter and stored in a
 * SoftTileCache. Listeners then get an ActionEvent whose source is the tile's flat index. getTile
 * only reads the cache, so it returns null for tiles not yet computed or already reclaimed.
 */
package com.cytania.rivi;

import java.awt.AWTEventMulticaster;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.ColorModel;
import java.awt.image.Raster;

import javax.media.jai.PlanarImage;
import javax.media.jai.TileComputationListener;
import javax.media.jai.TileRequest;

class CachingRenderedImage extends PlanarImageWrapper {

	/**
	 * Package-visible so a viewer can unregister it from the wrapped image when it switches to
	 * another image.
	 */
	TileComputationListener tileHandler;
	private SoftTileCache tileCache;
	private ActionListener actionListener;
	private Converter converter = new Converter();
	
	public CachingRenderedImage(PlanarImage pi) {
		super(pi);
		tileCache = new SoftTileCache(pi.getNumXTiles(), pi.getNumYTiles());
		tileHandler = new TileHandler();
		pi.addTileComputationListener(tileHandler);
	}
	
	/**
	 * Synchronized because tile events can arrive on JAI worker threads. A tile already cached is
	 * neither converted nor announced again. The event source is row * numXTiles + column, so with
	 * 4 tiles per row, tile (1, 2) is sent as 9.
	 */
	private synchronized void putTile(int tileX, int tileY, Raster raster) {
		if (!tileCache.contains(tileX, tileY)) {
			raster = converter.checkRaster(raster, getColorModel(true));
			tileCache.put(tileX, tileY, raster);
			// Notify about available tile
			if(actionListener != null){
				actionListener.actionPerformed(
				new ActionEvent(new Integer(tileY * getNumXTiles() + tileX),
				ActionEvent.ACTION_PERFORMED, "TileComputed"));
			}
		}
	}

	public ColorModel getColorModel() {
		return getColorModel(false);
	}

	/**
	 * true gives the wrapped image's own model, which the Converter takes as input; false gives
	 * the model of the stored, possibly converted, tiles.
	 */
	private ColorModel getColorModel(boolean source) {
		return source ? pi.getColorModel() : (converter.destCM != null ? converter.destCM : pi.getColorModel());
	}
	
	public void addActionListener(ActionListener l) {
		actionListener = AWTEventMulticaster.add(actionListener, l);
	}

	public void removeActionListener(ActionListener l) {
		actionListener = AWTEventMulticaster.remove(actionListener, l);
	}

	public Raster getTile(int tileX, int tileY) {
		return (Raster)tileCache.get(tileX, tileY);
	}

	private class TileHandler implements TileComputationListener {
		public void tileComputed(Object eventSource, TileRequest[] requests, PlanarImage image, int tileX, int tileY, Raster tile) {
			if (tile == null)
				return;
			// Subtracting the minimum tile indices makes cache keys start at 0.
			putTile(tileX - getMinTileX(), tileY - getMinTileY(), tile);
		}

		public void tileCancelled(Object eventSource, TileRequest[] requests, PlanarImage image, int tileX, int tileY) {
		}

		public void tileComputationFailure(Object eventSource, TileRequest[] requests, PlanarImage image, int tileX, int tileY, Throwable situation) {
		}
	}

}
