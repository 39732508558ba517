/*
 * Stands in for JAI's PlanarImage, because no registry here serves JAI (Java Advanced Imaging):
 * only the members that rivi calls. Queued tiles are computed one at a time on a daemon thread,
 * and the listeners are told on the AWT event-dispatch thread.
 */
package javax.media.jai;

import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public abstract class PlanarImage implements RenderedImage {
	private static final Object CANCELLED = new Object();
	private static final Executor scheduler = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "TileScheduler");
			t.setDaemon(true);
			return t;
		}
	});

	private final List listeners = new CopyOnWriteArrayList();

	public static PlanarImage wrapRenderedImage(RenderedImage ri) {
		if (ri == null) {
			throw new IllegalArgumentException("image is null");
		}
		if (ri instanceof PlanarImage) {
			return (PlanarImage) ri;
		}
		return new Wrapper(ri);
	}

	public int XToTileX(int x) {
		return Math.floorDiv(x - getTileGridXOffset(), getTileWidth());
	}

	public int YToTileY(int y) {
		return Math.floorDiv(y - getTileGridYOffset(), getTileHeight());
	}

	public void addTileComputationListener(TileComputationListener listener) {
		listeners.add(listener);
	}

	public void removeTileComputationListener(TileComputationListener listener) {
		listeners.remove(listener);
	}

	/** Tiles are absolute tile indices. */
	public TileRequest queueTiles(Point[] tiles) {
		final TileRequest request = new TileRequest(this, tiles);
		scheduler.execute(new Runnable() {
			public void run() {
				Point tile;
				while ((tile = request.next()) != null) {
					Object result;
					try {
						result = getTile(tile.x, tile.y);
					} catch (Throwable t) {
						result = t;
					}
					tell(request, tile, result);
				}
			}
		});
		return request;
	}

	public void cancelTiles(TileRequest request, Point[] tiles) {
		for (int i = 0; i < tiles.length; i++) {
			if (request.cancel(tiles[i])) {
				request.image.tell(request, tiles[i], CANCELLED);
			}
		}
	}

	private void tell(final TileRequest request, final Point tile, final Object result) {
		// In JAI, the tile scheduler calls listeners on its own worker threads. This stub instead
		// defers every callback to the AWT event-dispatch thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				PlanarImage image = PlanarImage.this;
				TileRequest[] requests = {request};
				for (Iterator it = listeners.iterator(); it.hasNext();) {
					TileComputationListener l = (TileComputationListener) it.next();
					if (result == CANCELLED) {
						l.tileCancelled(image, requests, image, tile.x, tile.y);
					} else if (result instanceof Throwable) {
						l.tileComputationFailure(image, requests, image, tile.x, tile.y, (Throwable) result);
					} else {
						l.tileComputed(image, requests, image, tile.x, tile.y, (Raster) result);
					}
				}
			}
		});
	}

	/** Serves a plain RenderedImage as a PlanarImage. */
	private static class Wrapper extends PlanarImage {
		private final RenderedImage ri;

		Wrapper(RenderedImage ri) {
			this.ri = ri;
		}

		public Vector getSources() {
			return ri.getSources();
		}

		public Object getProperty(String name) {
			return ri.getProperty(name);
		}

		public String[] getPropertyNames() {
			return ri.getPropertyNames();
		}

		public ColorModel getColorModel() {
			return ri.getColorModel();
		}

		public SampleModel getSampleModel() {
			return ri.getSampleModel();
		}

		public int getWidth() {
			return ri.getWidth();
		}

		public int getHeight() {
			return ri.getHeight();
		}

		public int getMinX() {
			return ri.getMinX();
		}

		public int getMinY() {
			return ri.getMinY();
		}

		public int getNumXTiles() {
			return ri.getNumXTiles();
		}

		public int getNumYTiles() {
			return ri.getNumYTiles();
		}

		public int getMinTileX() {
			return ri.getMinTileX();
		}

		public int getMinTileY() {
			return ri.getMinTileY();
		}

		public int getTileWidth() {
			return ri.getTileWidth();
		}

		public int getTileHeight() {
			return ri.getTileHeight();
		}

		public int getTileGridXOffset() {
			return ri.getTileGridXOffset();
		}

		public int getTileGridYOffset() {
			return ri.getTileGridYOffset();
		}

		public Raster getTile(int tileX, int tileY) {
			return ri.getTile(tileX, tileY);
		}

		public Raster getData() {
			return ri.getData();
		}

		public Raster getData(Rectangle rect) {
			return ri.getData(rect);
		}

		public WritableRaster copyData(WritableRaster raster) {
			return ri.copyData(raster);
		}
	}
}
