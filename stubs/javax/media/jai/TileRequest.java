/*
 * Stands in for JAI's TileRequest, because no registry here serves JAI (Java Advanced Imaging):
 * the handle of one PlanarImage.queueTiles call, holding the tiles that have not started yet.
 */
package javax.media.jai;

import java.awt.Point;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class TileRequest {
	final PlanarImage image;
	private final Set pending;

	TileRequest(PlanarImage image, Point[] tiles) {
		this.image = image;
		pending = new LinkedHashSet(Arrays.asList(tiles));
	}

	/** Takes the next tile to compute, or null when none is left. */
	synchronized Point next() {
		Iterator it = pending.iterator();
		if (!it.hasNext()) {
			return null;
		}
		Point tile = (Point) it.next();
		it.remove();
		return tile;
	}

	/** True when the tile had not started and now never will. */
	synchronized boolean cancel(Point tile) {
		return pending.remove(tile);
	}
}
