import java.io.File;

/**
 * An error (or the ok row) of one page of a job's result.
 */
public class Error {
	/**The page of the error*/
	private int errorPageNumber;
	/**What happened*/
	private String errorDescription;
	/**0 page done, 1 error, 2 warning*/
	private int level;
	/**The screen capture taken when the error happened, or null*/
	private File screen;

	/**Constructor of an error without screen capture
	 * @param errorPageNumber page of the error
	 * @param errorDescription what happened
	 * @param level 0 page done, 1 error, 2 warning
	 */
	public Error(int errorPageNumber, String errorDescription, int level) {
		// Delegates with a null screen, so isScreen_Exist is false and getScreen returns null for
		// this error.
		this(errorPageNumber, errorDescription, level, null);
	}

	/**Constructor of an error with its screen capture
	 * @param errorPageNumber page of the error
	 * @param errorDescription what happened
	 * @param level 0 page done, 1 error, 2 warning
	 * @param screen the screen capture
	 */
	public Error(int errorPageNumber, String errorDescription, int level, File screen) {
		this.errorPageNumber = errorPageNumber;
		this.errorDescription = errorDescription;
		this.level = level;
		this.screen = screen;
	}

	/**Getter errorPageNumber */
	public int getErrorPageNumber() {
		return errorPageNumber;
	}

	/**Getter errorDescription */
	public String getErrorDescription() {
		return errorDescription;
	}

	/**Getter level */
	public int getLevel() {
		return level;
	}

	/**@return true when the error has a screen capture */
	public boolean isScreen_Exist() {
		// Only null counts as no capture; a File whose image was never written still counts as
		// present.
		return screen != null;
	}

	/**Getter screen */
	public File getScreen() {
		return screen;
	}
}
