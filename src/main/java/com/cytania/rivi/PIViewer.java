/*
 * A Swing panel that paints a rendered image tile by tile from a CachingRenderedImage instead of
 * computing it all at once. setImage wraps the image and derives the pixel shift between the tile
 * grid and the panel. paintComponent draws the cached tiles that meet the clip, and if any are
 * missing, orderTiles queues the visible missing ones with JAI. When a queued tile finishes, the
 * cache fires an event, and TileListener repaints just that tile's area if it is still visible.
 * Panel code uses zero-based tile indices; JAI calls add the image's minimum tile index.
 */
package com.cytania.rivi;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;

import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;
import javax.media.jai.TileRequest;
import javax.swing.JPanel;

/**
 * Special viewer that uses tiling mechanism.
 * (Note that currently it uses tiling provided by JAI and a lot of possible improvements are not used. )
 */
public class PIViewer extends JPanel {
    private CachingRenderedImage source;
    /**
     * Kept as one instance so the same listener can be removed from the old cache when the image
     * changes.
     */
    private TileListener tileListener;

    /**
     * The outstanding JAI request and its points, kept so the next orderTiles call can cancel them
     * before queuing the tiles visible now.
     */
    private TileRequest tileRequest;
    private Point[] requestedPoints;
    /**
     * Scratch list reused by orderTiles and emptied at the end of each call.
     */
    private ArrayList orders = new ArrayList();
    private int translateX, translateY, tileWidth, tileHeight;

    WritableRaster filtered;

    public PIViewer() {
        this(null);
    }

    public PIViewer(RenderedImage ri) {
        init();
        if (ri != null) {
            setImage(ri);
        }
    }

    private void init() {
        tileListener = new TileListener();
    }


    public void setImage(RenderedImage ri) {
        PlanarImage pi = null;
        // A RenderedOp is not cast; it goes through PlanarImage.wrapRenderedImage like any
        // non-planar image.
        if (!(ri instanceof RenderedOp) && ri instanceof PlanarImage) {
            pi = (PlanarImage) ri;
        } else if (ri != null) {
            pi = PlanarImage.wrapRenderedImage(ri);
        }
        if (source != null) {
            // Detach from the previous image so its tile events no longer repaint this panel or
            // fill its cache.
            source.removeActionListener(tileListener);
            source.pi.removeTileComputationListener(source.tileHandler);
        }
        if (ri != null) {
            source = new CachingRenderedImage(pi);
            source.addActionListener(tileListener);
        } else {
            source = null;
        }
        // Tile size and translation are set once per image and shared by painting, tile ordering
        // and repaint areas.
        if (source != null) {
            tileWidth = source.getTileWidth();
            tileHeight = source.getTileHeight();
            // This is the negated offset of minX inside its tile, counted from the tile grid
            // offset, always in (-tileWidth, 0]. With tileWidth 256 and grid offset 0, minX 300
            // gives -44 and minX -100 gives -156.
            translateX = -(tileWidth + (source.getMinX() - source.getTileGridXOffset()) % tileWidth) % tileWidth;
            translateY = -(tileHeight + (source.getMinY() - source.getTileGridYOffset()) % tileHeight) % tileHeight;
        }
    }

    protected void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        g2d.setColor(getBackground());
        if (source == null) {
            g.setColor(getBackground());
            g2d.fillRect(0, 0, getWidth(), getHeight());
            return;
        }
        Rectangle clipBounds = g2d.getClipBounds();
        // Only the clip is cleared, and only tiles meeting it are visited, so a single-tile
        // repaint draws one tile.
        g2d.fillRect(clipBounds.x, clipBounds.y, clipBounds.width, clipBounds.height);

        Insets insets = getInsets();
        int tx = insets.left;
        int ty = insets.top;

        // The result holds tile indices, not pixels: x and y are the first column and row, and
        // width and height count tiles.
        Rectangle vr = computeRect(source.pi, clipBounds, translateX, translateY);

        Raster r;
        boolean tilesMissing = false;
        for (int y = 0; y < vr.height; y++) {
            for (int x = 0; x < vr.width; x++) {
                r = source.getTile(vr.x + x, vr.y + y);
                // Tile column 0 starts at the left inset; the later translateX shift moves the
                // image by its offset inside its first tile.
                int x0 = tx + (vr.x + x) * tileWidth;
                int y0 = ty + (vr.y + y) * tileHeight;
                if (r != null) {
                    Raster raster = r;
                    // A BufferedImage can only be built over a raster whose origin is (0,0).
                    if (r.getMinX() != 0 || r.getMinY() != 0) {
                        raster = r.createTranslatedChild(0, 0);
                    }
	                    // The converted model when the Converter changed the tiles, so the model
	                    // matches the stored raster layout.
	                    ColorModel srcCM = source.getColorModel();
	                    BufferedImage bi = new BufferedImage(srcCM, (WritableRaster) raster, false, null);
	                    g2d.drawImage(bi, x0 + translateX, y0 + translateY, null);
                } else {
                    tilesMissing = true;
                }
            }
        }
        // Tiles are ordered only after a paint finds a gap, so a fully cached view queues nothing.
        if (tilesMissing) {
            orderTiles();
        }
    }

    public Dimension getPreferredSize() {
        if (source != null) {
            return new Dimension(source.getWidth(), source.getHeight());
        } else {
            return super.getPreferredSize();
        }
    }

    /**
     * Turns a pixel rectangle in panel coordinates into zero-based tile ranges. Example: tileWidth
     * 256, grid offset 0, dx -44, vr.x 0 and width 500 give x 44, first column 0, and last column
     * min(XToTileX(544) + 1, numXTiles) = min(2 + 1, numXTiles). That is 3 columns for an image at
     * least 3 tiles wide.
     */
    private static Rectangle computeRect(PlanarImage pi, Rectangle vr, int dx, int dy) {
        int x = vr.x + pi.getTileGridXOffset() - dx;
        int firstTileX = pi.XToTileX(x);
        int y = vr.y + pi.getTileGridYOffset() - dy;
        int firstTileY = pi.YToTileY(y);

        int lastTileX = Math.min(pi.XToTileX(x + vr.width) + 1, pi.getNumXTiles());
        int lastTileY = Math.min(pi.YToTileY(y + vr.height) + 1, pi.getNumYTiles());

        return new Rectangle(firstTileX, firstTileY, lastTileX - firstTileX, lastTileY - firstTileY);
    }

    /**
     * Cancelling the previous request first leaves at most one outstanding request, limited to
     * tiles visible now.
     */
    private void orderTiles() {
        if (tileRequest != null) {
            source.pi.cancelTiles(tileRequest, requestedPoints);
            tileRequest = null;
        }
        Rectangle vr = computeRect(source.pi, getVisibleRect(), translateX, translateY);
        for (int y = 0; y < vr.height; y++) {
            for (int x = 0; x < vr.width; x++) {
                if (source.getTile(vr.x + x, vr.y + y) == null) {
                    // JAI addresses tiles by its own indices, so the zero-based cache index is
                    // shifted by the minimum tile index.
                    orders.add(new Point(vr.x + x + source.getMinTileX(), vr.y + y + source.getMinTileY()));
                }
            }
        }
        Point[] points = (Point[]) orders.toArray(new Point[orders.size()]);
        // With nothing missing, nothing is queued and tileRequest stays null.
        if (points != null && points.length > 0) {
            tileRequest = source.pi.queueTiles(points);
            requestedPoints = points;
        }
        orders.clear();
    }

    private class TileListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // Decodes the flat tile index sent by the cache. With 4 tiles per row, source 9 gives
            // column 1 and row 2. Only a tile inside the visible tile range gets its area
            // repainted.
            Integer i = (Integer) e.getSource();
            int x = i.intValue() % source.getNumXTiles();
            int y = i.intValue() / source.getNumXTiles();
            Rectangle r = computeRect(source.pi, getVisibleRect(), translateX, translateY);
            if (r.contains(x, y)) {
                repaint(getInsets().left + x * tileWidth + translateX, getInsets().top + y * tileHeight + translateY, 
                        tileWidth, tileHeight);
            }
        }
    }

}
