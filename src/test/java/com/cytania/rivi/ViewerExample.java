package com.cytania.rivi;

import java.awt.image.RenderedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Shows an image file in an RIViewer and, on a second tab, in a PIViewer. The image is read as a
 * RenderedImage, so a tiled file keeps its tiles and the viewers fetch them as they come into view.
 */
public class ViewerExample {
	public static void main(final String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: java com.cytania.rivi.ViewerExample IMAGE_FILE");
			System.exit(1);
		}
		ImageInputStream in = ImageIO.createImageInputStream(new File(args[0]));
		ImageReader reader = (ImageReader) ImageIO.getImageReaders(in).next();
		reader.setInput(in);
		final RenderedImage image = reader.readAsRenderedImage(0, null);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JTabbedPane tabs = new JTabbedPane();
				tabs.addTab("RIViewer", new JScrollPane(new RIViewer(image)));
				tabs.addTab("PIViewer", new JScrollPane(new PIViewer(image)));
				JFrame frame = new JFrame(args[0]);
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.getContentPane().add(tabs);
				frame.setSize(800, 600);
				frame.setVisible(true);
			}
		});
	}
}
