import java.awt.AWTException;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

/**
 * The exception of the stamping. Its level is the level of the error it becomes in a result, and
 * its file, when given, holds a capture of the whole screen at the moment of the error.
 */
public class ErrorException extends Exception {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(ErrorException.class);

	/**0 page done, 1 error, 2 warning*/
	private int level;
	/**The screen capture, or null*/
	private File file;

	/**Constructor without screen capture
	 * @param message what happened
	 * @param level the error level
	 */
	public ErrorException(String message, int level) {
		super(message);
		this.level = level;
	}

	/**Constructor that saves a capture of the whole screen into the file
	 * @param message what happened
	 * @param level the error level
	 * @param file where the capture is saved
	 */
	public ErrorException(String message, int level, File file) {
		// Message and level are set before the capture, so a failed capture still leaves a usable
		// exception.
		this(message, level);
		try {
			ImageIO.write(new Robot().createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize())),
					"jpg", file);
			// Kept only once the write has returned; after a failed capture the file stays null
			// and isFile_Exist is false.
			this.file = file;
		} catch (AWTException | IOException e) {
			// A capture failure is only logged, never thrown, so building this exception cannot
			// itself fail.
			logger.warn("no screen capture for the error : " + e.getMessage());
		}
	}

	/**Getter level */
	public int getLevel() {
		return level;
	}

	/**@return true when the screen capture was saved */
	public boolean isFile_Exist() {
		return file != null;
	}

	/**Getter file */
	public File getFile() {
		return file;
	}
}
