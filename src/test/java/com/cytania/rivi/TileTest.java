/*
 * Tests the tile layer beneath the viewers. Converter.checkRaster must turn a 16-bit RGB raster,
 * or one its colour model rejects, into an 8-bit raster described by destCM. It must keep a 16-bit
 * RGBA raster or a plain int RGB raster as it is. CachingRenderedImage must report each computed
 * tile to its action listeners with a row-major index as the event source. SoftTileCache must key
 * tiles by x plus y times its width.
 */
package com.cytania.rivi;

import static com.cytania.rivi.ViewerTest.deep;
import static com.cytania.rivi.ViewerTest.difference;
import static com.cytania.rivi.ViewerTest.picture;
import static com.cytania.rivi.ViewerTest.placed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import javax.media.jai.PlanarImage;

import org.junit.Test;

public class TileTest {
	@Test
	public void converterMakesCustomTilesEightBitSrgbAndLeavesOthers() {
		BufferedImage picture = picture(0);
		Converter converter = new Converter();
		BufferedImage rgb = deep(picture, false);
		Raster converted = converter.checkRaster(rgb.getRaster(), rgb.getColorModel());
		assertEquals(DataBuffer.TYPE_BYTE, converted.getTransferType());
		// The 16-bit samples are the 8-bit values times 257, so narrowing them recovers each
		// original exactly, for example 0xAB → 0xABAB → 0xAB, and the top-left W×H must match the
		// picture.
		assertNull(difference(picture, 0, new BufferedImage(converter.destCM, (WritableRaster) converted, false, null)));

		// A colour model that rejects the raster also leads to conversion.
		converter = new Converter();
		converted = converter.checkRaster(rgb.getRaster(), picture.getColorModel());
		assertNull(difference(picture, 0, new BufferedImage(converter.destCM, (WritableRaster) converted, false, null)));

		converter = new Converter();
		BufferedImage rgba = deep(picture, true);
		Raster kept = converter.checkRaster(rgba.getRaster(), rgba.getColorModel());
		assertSame(rgba.getRaster(), kept);
		// For a kept raster, destCM is the source's own colour model, so the tile can be drawn
		// with it directly.
		assertSame(rgba.getColorModel(), converter.destCM);

		converter = new Converter();
		assertSame(picture.getRaster(), converter.checkRaster(picture.getRaster(), picture.getColorModel()));
		// When nothing is converted, destCM stays null.
		assertNull(converter.destCM);
	}

	@Test
	public void tileEventsCarryTheZeroBasedRowMajorIndex() throws Exception {
		// The picture sits at (300, 100) on 64×64 tiles with the grid at 0. That gives first tile
		// (4, 1) and 11 tiles across, because floorDiv(899, 64) = 14 and 14 − 4 + 1 = 11.
		CachingRenderedImage image = new CachingRenderedImage(PlanarImage.wrapRenderedImage(placed(picture(0), 300, 100, 0, 0, new HashSet())));
		final List indices = new Vector();
		image.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				indices.add(e.getSource());
			}
		});
		// queueTiles takes absolute indices, so the first tile is added to ask for the tile 2
		// across and 1 down from it.
		image.pi.queueTiles(new Point[] {new Point(image.getMinTileX() + 2, image.getMinTileY() + 1)});
		// Tiles are computed on another thread and reported later, so the test polls for up to 10
		// seconds.
		for (long end = System.currentTimeMillis() + 10000; indices.isEmpty() && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		// Row-major index from the first tile: 1 × 11 + 2 = 13.
		assertEquals(Collections.singletonList(new Integer(image.getNumXTiles() + 2)), indices);
		assertNotNull(image.getTile(2, 1));
	}

	@Test
	public void softTileCacheKeysAreRowMajorByItsWidthAndClearEmptiesIt() {
		// The width is 4, so (3, 0) keys to 3 and (0, 1) keys to 1 × 4 + 0 = 4.
		SoftTileCache cache = new SoftTileCache(4, 3);
		cache.put(3, 0, "a");
		cache.put(0, 1, "b");
		assertEquals("a", cache.get(3, 0));
		// (4, 0) also keys to 4, so x is not bounded by the width.
		assertEquals("b", cache.get(4, 0));
		cache.clear();
		assertFalse(cache.contains(3, 0) || cache.contains(0, 1));
		// The cleared entries' finalization leaves a newer entry under their key alone.
		Object tile = new Object();
		cache.put(0, 1, tile);
		// These calls give the cleared entries a chance to be finalized before the check that the
		// new tile under key 4 is still there.
		System.gc();
		System.runFinalization();
		assertSame(tile, cache.get(0, 1));
	}
}
