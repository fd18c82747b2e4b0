import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The file and image work of the stamping.
 */
public class ServiceProcess {
	/**The counter put in front of the capture names*/
	public static int cpt = 0;

	/**
	 * Function to copy a File
	 * @param source File to copy
	 * @param destination file destination
	 * @throws ErrorException 
	 */
	public static void copy(File source, File destination) throws ErrorException {
		try {
			FileInputStream sourceFile = new FileInputStream(source);
			try {
				FileOutputStream destinationFile = new FileOutputStream(destination);
				try {
					// Copies in 512 KiB chunks; only the bytes actually read are written each
					// pass.
					byte[] buffer = new byte[512 * 1024];
					int nbLecture;

					while ((nbLecture = sourceFile.read(buffer)) != -1) {
						destinationFile.write(buffer, 0, nbLecture);
					}
				} catch (Exception e) {
					// Failures while copying are wrapped as code 106, failures opening the
					// destination as 107, and failures opening or closing the source as 07.
					throw new ErrorException("106 : " + e.getMessage(), 100);
				} finally {
					// The destination is closed even when the copy fails; the source is closed in
					// the outer finally.
					destinationFile.close();
				}
			} catch (Exception e) {
				throw new ErrorException("107 : " + e.getMessage(), 100);
			} finally {
				sourceFile.close();
			}
		} catch (IOException e) {
			throw new ErrorException("07 : " + e.getMessage(), 1);
		}
	}

	/**
	 * The page's area on a full-screen capture
	 * @param screen the capture
	 * @return the bounds of the white page on the viewer's darker background
	 */
	public static Rectangle dimension(BufferedImage screen) {
		// The page is the box around every near-white pixel, so any white outside the page widens
		// it.
		return bounds(screen, null);
	}

	/**
	 * Compares two captures of one size
	 * @param image1 the first capture
	 * @param image2 the second capture
	 * @param log where the image of the comparison is written: the first capture, the pixels that differ in red
	 * @return the bounds of the pixels that differ (empty when none)
	 * @throws ErrorException when the image of the comparison cannot be written
	 */
	public static Rectangle compareImages(BufferedImage image1, BufferedImage image2, File log) throws ErrorException {
		Rectangle r = bounds(image1, image2);
		// image2 must be at least as large as image1, or getRGB throws.
		BufferedImage comparison = new BufferedImage(image1.getWidth(), image1.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < image1.getWidth(); x++) {
			for (int y = 0; y < image1.getHeight(); y++) {
				// Pixels compare exactly, alpha included, so a change of one colour step counts;
				// differing pixels are painted pure red.
				comparison.setRGB(x, y, image1.getRGB(x, y) == image2.getRGB(x, y) ? image1.getRGB(x, y) : 0xFF0000);
			}
		}
		try {
			// JPEG is lossy, so the file only shows the differences; the returned rectangle comes
			// from the exact pixels.
			ImageIO.write(comparison, "jpg", log);
		} catch (IOException e) {
			throw new ErrorException("08 : " + e.getMessage(), 1);
		}
		return r;
	}

	/**
	 * The share of white pixels in a rectangle of a capture
	 * @param screen the capture
	 * @param r the rectangle
	 * @return 1.0 when the rectangle is wholly free
	 */
	public static double isFree(BufferedImage screen, Rectangle r) {
		int white = 0;
		for (int x = r.x; x < r.x + r.width; x++) {
			for (int y = r.y; y < r.y + r.height; y++) {
				if (isWhite(screen.getRGB(x, y))) {
					white++;
				}
			}
		}
		// For a 10 x 4 rectangle with 30 white pixels: 30 / 40 = 0.75. An empty rectangle gives
		// NaN; one reaching past the image throws.
		return (double) white / (r.width * r.height);
	}

	/**
	 * The bounds of the white pixels of an image, or, with a second image, of the pixels that differ
	 */
	private static Rectangle bounds(BufferedImage image, BufferedImage other) {
		// Starts inverted so the first match sets all four; maxX stays -1 when nothing matches.
		int minX = image.getWidth(), minY = image.getHeight(), maxX = -1, maxY = -1;
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				if (other == null ? isWhite(image.getRGB(x, y)) : image.getRGB(x, y) != other.getRGB(x, y)) {
					minX = Math.min(minX, x);
					minY = Math.min(minY, y);
					maxX = Math.max(maxX, x);
					maxY = Math.max(maxY, y);
				}
			}
		}
		// Both ends count: pixels 3 to 7 give width 5. No match gives an empty rectangle at 0, 0.
		return maxX < 0 ? new Rectangle() : new Rectangle(minX, minY, maxX - minX + 1, maxY - minY + 1);
	}

	private static boolean isWhite(int rgb) {
		// Red, green and blue must each be 245 or more; alpha is ignored. 0xF5F5F5 is white,
		// 0xF4FFFF is not.
		return (rgb >> 16 & 0xFF) >= 245 && (rgb >> 8 & 0xFF) >= 245 && (rgb & 0xFF) >= 245;
	}
}
