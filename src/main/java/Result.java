import java.io.File;
import java.util.Date;

import javax.swing.DefaultListModel;

/**
 * The result of a job: its counts, its times and the errors of its pages.
 */
public class Result {
	/**
	 * The text a job shows while it has no general error.
	 */
	private String generalError = "No Error";
	private int pageProcessCount = 0;
	private int pageErrorCount = 0;
	/**
	 * A Swing list model, so a JList can show the errors directly; they keep the order they were
	 * added in.
	 */
	private DefaultListModel<Error> errors = new DefaultListModel<Error>();
	private Date startJobDateTime;
	private Date endJobDateTime;
	private File resultFile;

	/**
	 * Adds an error without screen capture
	 * @param page page of the error
	 * @param description what happened
	 * @param level 0 page done, 1 error, 2 warning
	 */
	public void addError(int page, String description, int level) {
		// The counts are not touched here; pageErrorCount changes only through its setter.
		errors.addElement(new Error(page, description, level));
	}

	/**
	 * Adds an error with its screen capture
	 * @param page page of the error
	 * @param description what happened
	 * @param level 0 page done, 1 error, 2 warning
	 * @param screen the screen capture
	 */
	public void addError(int page, String description, int level, File screen) {
		// As above, the counts are not touched.
		errors.addElement(new Error(page, description, level, screen));
	}

	/**
	 * Saves the result into its result file
	 */
	public void save() {
		// Job.load sets resultFile; a result built by hand needs setResultFile before this.
		new ServiceResult().save(this);
	}

	/**Getter errors */
	public DefaultListModel<Error> getErrors() {
		return errors;
	}

	/**Getter generalError */
	public String getGeneralError() {
		return generalError;
	}

	/**Setter generalError */
	public void setGeneralError(String generalError) {
		this.generalError = generalError;
	}

	/**Getter pageProcessCount */
	public int getPageProcessCount() {
		return pageProcessCount;
	}

	/**Setter pageProcessCount */
	public void setPageProcessCount(int pageProcessCount) {
		this.pageProcessCount = pageProcessCount;
	}

	/**Getter pageErrorCount */
	public int getPageErrorCount() {
		return pageErrorCount;
	}

	/**Setter pageErrorCount */
	public void setPageErrorCount(int pageErrorCount) {
		this.pageErrorCount = pageErrorCount;
	}

	/**Getter startJobDateTime */
	public Date getStartJobDateTime() {
		return startJobDateTime;
	}

	/**Setter startJobDateTime */
	public void setStartJobDateTime(Date startJobDateTime) {
		this.startJobDateTime = startJobDateTime;
	}

	/**Getter endJobDateTime */
	public Date getEndJobDateTime() {
		return endJobDateTime;
	}

	/**Setter endJobDateTime */
	public void setEndJobDateTime(Date endJobDateTime) {
		this.endJobDateTime = endJobDateTime;
	}

	/**Getter resultFile */
	public File getResultFile() {
		return resultFile;
	}

	/**Setter resultFile */
	public void setResultFile(File resultFile) {
		this.resultFile = resultFile;
	}
}
