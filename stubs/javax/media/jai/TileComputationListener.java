/*
 * Stands in for JAI's TileComputationListener, because no registry here serves JAI (Java Advanced
 * Imaging): only the callbacks that rivi implements.
 */
package javax.media.jai;

import java.awt.image.Raster;

public interface TileComputationListener {
	void tileComputed(Object eventSource, TileRequest[] requests, PlanarImage image, int tileX, int tileY, Raster tile);

	void tileCancelled(Object eventSource, TileRequest[] requests, PlanarImage image, int tileX, int tileY);

	void tileComputationFailure(Object eventSource, TileRequest[] requests, PlanarImage image, int tileX, int tileY, Throwable situation);
}
