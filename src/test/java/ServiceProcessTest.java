/*
 * Checks three image routines of ServiceProcess on an in-memory screen drawn by screen().
 * dimension finds the white page, compareImages bounds the changed pixels and writes a log image,
 * and isFree gives the share of white in a region.
 */
import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The image work of the stamping, on drawn images.
 */
public class ServiceProcessTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A white page at 30,20 of 50x80 on a dark screen of 120x100, with a black mark at 40,40 of 10x5 */
	private static BufferedImage screen() {
		BufferedImage screen = new BufferedImage(120, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = screen.createGraphics();
		g.setColor(Color.DARK_GRAY);
		g.fillRect(0, 0, 120, 100);
		g.setColor(Color.WHITE);
		g.fillRect(30, 20, 50, 80);
		g.setColor(Color.BLACK);
		g.fillRect(40, 40, 10, 5);
		g.dispose();
		return screen;
	}

	@Test
	public void dimensionIsThePage() {
		// The black mark inside the page does not shrink the detected bounds.
		assertEquals(new Rectangle(30, 20, 50, 80), ServiceProcess.dimension(screen()));
	}

	@Test
	public void compareImagesBoundsTheDifference() throws Exception {
		BufferedImage after = screen();
		after.setRGB(35, 60, 0x000000);
		after.setRGB(70, 90, 0xFFFF00);
		File log = folder.newFile("compare.jpg");
		// The changed pixels are at (35,60) and (70,90). Inclusive bounds give x 35..70 and y
		// 60..90, so 36 × 31. The log image is the full 120-pixel screen, and identical images
		// give an empty Rectangle.
		assertEquals(new Rectangle(35, 60, 36, 31), ServiceProcess.compareImages(after, screen(), log));
		assertEquals(120, javax.imageio.ImageIO.read(log).getWidth());
		assertEquals(new Rectangle(), ServiceProcess.compareImages(screen(), screen(), log));
	}

	@Test
	public void isFreeIsTheShareOfWhite() {
		BufferedImage screen = screen();
		// 30,50 at 50×50 lies below the mark, all white, so 1.0. 40,40 at 10×10 holds the 10×5
		// mark (50 of 100 pixels), so 0.5. 0,0 at 30×100 is all dark grey, so 0.0.
		assertEquals(1.0, ServiceProcess.isFree(screen, new Rectangle(30, 50, 50, 50)), 0);
		assertEquals(0.5, ServiceProcess.isFree(screen, new Rectangle(40, 40, 10, 10)), 0);
		assertEquals(0.0, ServiceProcess.isFree(screen, new Rectangle(0, 0, 30, 100)), 0);
	}
}
