/*
 * Prepares tile rasters so they can back a BufferedImage. checkRaster rebases each raster to
 * origin (0,0) as a WritableRaster. On the first call, makeTest tries a BufferedImage with the
 * source color model; if that throws or gives a custom type, every later tile is color-converted
 * to 8-bit sRGB or gray. destCM records the model that matches the converted rasters. The decision
 * is kept across calls, so one instance serves one image.
 */
package com.cytania.rivi;

import java.awt.Point;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

class Converter {
    private static final ColorSpace rgbCS = ColorSpace.getInstance(ColorSpace.CS_sRGB);
    private static final ColorSpace grayCS = ColorSpace.getInstance(ColorSpace.CS_GRAY);
    private static final ColorModel rgbCM = new ComponentColorModel(rgbCS, new int[]{8, 8, 8}, false, true, ColorModel.OPAQUE, DataBuffer.TYPE_BYTE);
    private static final ColorModel grayCM = new ComponentColorModel(grayCS, new int[]{8}, false, true, ColorModel.OPAQUE, DataBuffer.TYPE_BYTE);
    private ColorModel oneBandColorModel;
    /**
     * Null until a conversion runs or fails; the caching image reads it to report the color model
     * of its stored tiles.
     */
    ColorModel destCM;
    private boolean needTest = true;
    private boolean needTransform;

    private static ColorModel createOneBandColorModel(Raster raster) {
        return new ComponentColorModel(grayCS, new int[]{raster.getSampleModel().getSampleSize(0)}, false, false, ColorModel.OPAQUE, DataBuffer.TYPE_BYTE);
    }

    private ColorModel getOneBandColorModel(Raster raster) {
        if (oneBandColorModel == null) oneBandColorModel = createOneBandColorModel(raster);
        return oneBandColorModel;
    }

    /**
     * For a one-band indexed source, the color space comes from a gray model sized by the raster's
     * first band. A model with one component is converted to gray, anything else to sRGB, and
     * destCM is set to match before filtering.
     */
    private WritableRaster transform(Raster raster, ColorModel srcCM) {
        ColorSpace srcCS = srcCM.getColorSpace();
        if (srcCM instanceof IndexColorModel && raster.getNumBands() == 1) {
            srcCM = getOneBandColorModel(raster);
            srcCS = srcCM.getColorSpace();
        }
        ColorConvertOp cco;
        int numComponents = srcCM.getNumComponents();
        switch (numComponents) {
            case 1:
            cco = new ColorConvertOp(srcCS, grayCS, null);
            destCM = grayCM;
            break;
            default:
            cco = new ColorConvertOp(srcCS, rgbCS, null);
            destCM = rgbCM;
            break;
        }
        return cco.filter(raster, null);
    }

    private boolean cantTransform;

	private void makeTest(WritableRaster raster, ColorModel srcCM) {
		BufferedImage bi = null;
		try {
		    // If construction throws, bi stays null and the tiles are converted too.
		    bi = new BufferedImage(srcCM, raster, false, null);
		} catch (Throwable ex) {
		    ex.printStackTrace();
		}
		// TYPE_CUSTOM means no standard BufferedImage layout fits this model and raster, so
		// conversion is requested.
		if (bi == null || bi.getType() == BufferedImage.TYPE_CUSTOM) {
		    needTransform = true;
		}
		// The test runs only once, and its result is reused for every later tile.
		needTest = false;
	}
	
	public Raster checkRaster(Raster raster, ColorModel srcCM) {
    	// BufferedImage needs a raster at origin (0,0). The new raster shares the old data buffer
    	// and sample model and only moves the origin.
    	if(raster.getMinX() != 0 || raster.getMinY() != 0 || !(raster instanceof WritableRaster)){
    		raster = WritableRaster.createWritableRaster(raster.getSampleModel(), raster.getDataBuffer(), new Point(0, 0));
    	}
    	if(needTest){
    		makeTest((WritableRaster)raster, srcCM);
    	}    	
    	if(needTransform && !cantTransform){
			try{
				raster = transform(raster, srcCM);
			}catch (Throwable t){
				t.printStackTrace();
				// After one failed conversion, later tiles are returned unconverted, and destCM
				// falls back to the source model so it still matches them.
				cantTransform = true;
				destCM = srcCM;
			}
    	}    	
    	return raster;
	}
}
