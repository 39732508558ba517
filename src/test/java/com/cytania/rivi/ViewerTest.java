/*
 * Provides helpers that build 600×400 test pictures: position-coded RGB, a 16-bit copy, a tiled
 * TIFF read back lazily, and a proxy RenderedImage with any origin and tile grid that records
 * which tiles are asked for. Further helpers paint a viewer offscreen on the event-dispatch thread
 * and poll until its top-left W×H matches the picture or the background. The tests check that
 * RIViewer and PIViewer report the picture's size as their preferred size. They also check that
 * each viewer shows the right pixels, follows setImage (including null) and honours origin and
 * grid offsets. Finally, they check that the viewers fetch only the tiles in view.
 */
package com.cytania.rivi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JComponent;

import org.junit.Test;

public class ViewerTest {
	/** The viewers' size, smaller than the 600×400 pictures. */
	static final int W = 250, H = 180;

	/** A 600×400 picture in which each pixel tells where it is. */
	static BufferedImage picture(int seed) {
		BufferedImage picture = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 400; y++) {
			for (int x = 0; x < 600; x++) {
				// For example, pixel (300, 260) with seed 0 has red 300 & 255 = 44, green 260 &
				// 255 = 4 and blue 1 × 64 + 1 × 16 = 80. Blue carries the high bits that red and
				// green drop, so every pixel is distinct, and seed 1 changes blue everywhere.
				picture.setRGB(x, y, (x & 255) << 16 | (y & 255) << 8 | (x >> 8) * 64 + (y >> 8) * 16 + seed);
			}
		}
		return picture;
	}

	/** The picture in 16-bit RGB, opaque RGBA with alpha. */
	static BufferedImage deep(BufferedImage picture, boolean alpha) {
		// 16-bit sRGB samples, non-premultiplied, with a translucent alpha band only when alpha is
		// true.
		ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), alpha, false, alpha ? ColorModel.TRANSLUCENT : ColorModel.OPAQUE, DataBuffer.TYPE_USHORT);
		WritableRaster raster = cm.createCompatibleWritableRaster(picture.getWidth(), picture.getHeight());
		int[] pixel = new int[raster.getNumBands()];
		for (int y = 0; y < raster.getHeight(); y++) {
			for (int x = 0; x < raster.getWidth(); x++) {
				// The int RGB raster yields three bands, so in the alpha case the fourth entry is
				// left for the loop to fill.
				picture.getRaster().getPixel(x, y, pixel);
				for (int b = 0; b < pixel.length; b++) {
					// Colour bands are widened by 257 so that 255 becomes 65535 exactly, and alpha
					// is set fully opaque.
					pixel[b] = b < 3 ? pixel[b] * 257 : 65535;
				}
				raster.setPixel(x, y, pixel);
			}
		}
		return new BufferedImage(cm, raster, false, null);
	}

	/** Writes the picture as a TIFF of 64×64 tiles and reads it back, as a caller would. */
	static RenderedImage tiff(RenderedImage picture) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// next() throws NoSuchElementException if no TIFF writer is registered.
		ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("tiff").next();
		ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
		writer.setOutput(out);
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setTilingMode(ImageWriteParam.MODE_EXPLICIT);
		// 600×400 in 64×64 tiles makes 10 × 7 tiles, and the last column and row extend past the
		// picture.
		param.setTiling(64, 64, 0, 0);
		writer.write(null, new IIOImage(picture, null, null), param);
		// Closing flushes the stream into bytes before they are read back.
		out.close();
		ImageReader reader = (ImageReader) ImageIO.getImageReadersByFormatName("tiff").next();
		reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		// readAsRenderedImage keeps the TIFF tiles, which are decoded only when asked for.
		return reader.readAsRenderedImage(0, null);
	}

	/**
	 * Serves the picture in 64×64 tiles with its origin at (minX, minY) on a tile grid that starts
	 * at (gridX, gridY), and adds each tile asked for to asked.
	 */
	static RenderedImage placed(final BufferedImage picture, final int minX, final int minY, final int gridX, final int gridY, final Set asked) {
		// A null loader means the bootstrap loader, which can see RenderedImage. Any method not
		// listed throws, so a viewer that calls one fails the test.
		return (RenderedImage) Proxy.newProxyInstance(null, new Class[] {RenderedImage.class}, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				switch (method.getName()) {
				case "getTile":
					// Tile indices count from the grid offset, so tile (tx, ty) starts at image
					// pixel (gridX + 64·tx, gridY + 64·ty).
					int tileX = gridX + (Integer) args[0] * 64, tileY = gridY + (Integer) args[1] * 64;
					asked.add(new Point((Integer) args[0], (Integer) args[1]));
					BufferedImage tile = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
					// Picture pixel (0, 0) lands at image coordinate (minX, minY). Any part of the
					// tile outside the picture stays black.
					tile.createGraphics().drawImage(picture, minX - tileX, minY - tileY, null);
					// The raster is moved so that its bounds are the tile's image coordinates, as
					// getTile must return.
					return tile.getRaster().createTranslatedChild(tileX, tileY);
				case "getMinX": return minX;
				case "getMinY": return minY;
				case "getWidth": return picture.getWidth();
				case "getHeight": return picture.getHeight();
				case "getTileWidth": case "getTileHeight": return 64;
				case "getTileGridXOffset": return gridX;
				case "getTileGridYOffset": return gridY;
				// floorDiv rounds toward negative infinity, so an origin of −100 lies in tile −2,
				// which covers −128 to −65.
				case "getMinTileX": return Math.floorDiv(minX - gridX, 64);
				case "getMinTileY": return Math.floorDiv(minY - gridY, 64);
				// Last tile minus first tile plus one. With minX 300 and gridX 20, floorDiv(879,
				// 64) − floorDiv(280, 64) + 1 = 13 − 4 + 1 = 10.
				case "getNumXTiles": return Math.floorDiv(minX - gridX + picture.getWidth() - 1, 64) - Math.floorDiv(minX - gridX, 64) + 1;
				case "getNumYTiles": return Math.floorDiv(minY - gridY + picture.getHeight() - 1, 64) - Math.floorDiv(minY - gridY, 64) + 1;
				case "getColorModel": return picture.getColorModel();
				case "getSampleModel": return picture.getSampleModel();
				}
				throw new UnsupportedOperationException(method.getName());
			}
		});
	}

	static BufferedImage paint(final JComponent viewer) throws Exception {
		final BufferedImage shown = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		// invokeAndWait paints on the event-dispatch thread and returns only once the picture is
		// complete.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				Graphics g = shown.createGraphics();
				g.setClip(0, 0, W, H);
				viewer.paint(g);
				g.dispose();
			}
		});
		return shown;
	}

	/** The first pixel of the top left W×H at which shown is other than the picture, or the background for null. */
	static String difference(BufferedImage picture, int background, BufferedImage shown) {
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				// A null picture means every pixel must be the background.
				int expected = picture == null ? background : picture.getRGB(x, y);
				if (shown.getRGB(x, y) != expected) {
					return "pixel (" + x + ", " + y + ") is " + Integer.toHexString(shown.getRGB(x, y)) + ", not " + Integer.toHexString(expected);
				}
			}
		}
		return null;
	}

	/**
	 * Sizes the viewer W×H and paints it, again and again for ten seconds at most while tiles
	 * come, until it shows the top left of the picture, or only its background for null.
	 */
	static void assertShows(BufferedImage picture, JComponent viewer) throws Exception {
		viewer.setSize(W, H);
		long end = System.currentTimeMillis() + 10000;
		String wrong;
		// Each round repaints from scratch, since a viewer may show background where tiles have
		// not arrived. The last mismatch, or null, is what gets asserted.
		while ((wrong = difference(picture, viewer.getBackground().getRGB(), paint(viewer))) != null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertNull(wrong);
	}

	@Test
	public void riViewerShowsTheVisibleTilesOfAnImage() throws Exception {
		// A 16-bit RGB TIFF, so the tiles have to be converted before they can be shown.
		RIViewer viewer = new RIViewer(tiff(deep(picture(0), false)));
		assertEquals(new Dimension(600, 400), viewer.getPreferredSize());
		assertShows(picture(0), viewer);
	}

	@Test
	public void piViewerShowsTheVisibleTilesOfAnImage() throws Exception {
		PIViewer viewer = new PIViewer(tiff(picture(0)));
		assertEquals(new Dimension(600, 400), viewer.getPreferredSize());
		assertShows(picture(0), viewer);
	}

	@Test
	public void setImageShowsTheNewImageAndNullOnlyTheBackground() throws Exception {
		RIViewer viewer = new RIViewer(tiff(picture(0)));
		assertShows(picture(0), viewer);
		viewer.setImage(picture(1));
		assertShows(picture(1), viewer);
		viewer.setImage(null);
		assertShows(null, viewer);
		PIViewer other = new PIViewer(picture(0));
		other.setImage(null);
		assertShows(null, other);
	}

	@Test
	public void placesImagesByTheirOriginAndTileGridAndAsksOnlyForVisibleTiles() throws Exception {
		BufferedImage picture = picture(0);
		// Each row gives minX, minY, gridX and gridY: an origin inside the grid, a negative
		// origin, and a grid offset from the origin.
		int[][] placements = {{300, 100, 0, 0}, {-100, -50, 0, 0}, {300, 100, 20, 10}};
		Set asked = null;
		for (int i = 0; i < placements.length; i++) {
			int[] p = placements[i];
			// Tiles may be asked for from a worker thread, hence the synchronized set. A new set
			// is made for each placement, so the final check covers only the last placement, which
			// both viewers share.
			asked = Collections.synchronizedSet(new HashSet());
			assertShows(picture, new RIViewer(placed(picture, p[0], p[1], p[2], p[3], asked)));
			assertShows(picture, new PIViewer(placed(picture, p[0], p[1], p[2], p[3], asked)));
		}
		// With the last placement, W×H shows tiles 4 to 8 across and 1 to 4 down.
		Set visible = new HashSet();
		// The view covers image x 300 to 549, which is tiles floorDiv(280, 64) = 4 to
		// floorDiv(529, 64) = 8. It covers y 100 to 279, which is tiles floorDiv(90, 64) = 1 to
		// floorDiv(269, 64) = 4.
		for (int x = 4; x <= 8; x++) {
			for (int y = 1; y <= 4; y++) {
				visible.add(new Point(x, y));
			}
		}
		// Together the two viewers must have asked for all 20 visible tiles and for no others.
		assertEquals(visible, asked);
	}
}
