/*
 * Stands in for JAI's RenderedOp, because no registry here serves JAI (Java Advanced Imaging):
 * rivi only tests for this type.
 */
package javax.media.jai;

public abstract class RenderedOp extends PlanarImage {
}
