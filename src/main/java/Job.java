import java.io.File;

/**
 * A stamping job: the pages of a source PDF to stamp with a stamp PDF, and the parameters put
 * into the stamp. A job is saved as one XML file in the job folder.
 */
public class Job {
	private File jobFile;
	private File PDFSource;
	private File PDFStampType;
	private File PDFStamp;
	private int startPage = 1;
	/**null: to the end of the document*/
	private Integer lastPage;
	private String parameter1 = "";
	private String parameter2 = "";
	private String parameter3 = "";
	private String parameter4 = "";
	private String parameter5 = "";
	private Result result = new Result();

	/**
	 * Loads a job and, when it exists, its result
	 * @param jobFile the job's XML file
	 * @return the job
	 */
	public static Job load(File jobFile) {
		// ServiceJob.load leaves the default empty Result; the saved one replaces it only when its
		// file exists.
		Job job = new ServiceJob().load(jobFile);
		if (job.getResultFile().exists()) {
			job.result = new ServiceResult().load(job.getResultFile());
		}
		// Set even on a fresh empty result, so a later Result.save writes to this job's own result
		// file.
		job.result.setResultFile(job.getResultFile());
		return job;
	}

	/**
	 * Saves the job into its file; a new job's file is named after its source PDF and the first
	 * number that no job file or result file uses yet
	 */
	public void save() {
		// Only a job never saved gets a new name; an updated job keeps its file.
		if (jobFile == null) {
			int i = 1;
			do {
				// i++ is read before it grows, so for a.pdf the names tried are a.pdf_1.xml,
				// a.pdf_2.xml and so on. The result file is checked too, so a new job never picks
				// up a result left under that name.
				jobFile = new File(ServiceConfig.job, PDFSource.getName() + "_" + i++ + ".xml");
			} while (jobFile.exists() || getResultFile().exists());
		}
		new ServiceJob().save(this);
	}

	/**Getter jobFile */
	public File getjobFile() {
		return jobFile;
	}

	/**Setter jobFile */
	public void setjobFile(File jobFile) {
		this.jobFile = jobFile;
	}

	/**@return the XML of the same name in the folder Result */
	public File getResultFile() {
		// Relative to the working folder, not to ServiceConfig.job; jobFile must be set, or
		// getName throws NullPointerException.
		return new File("Result", jobFile.getName());
	}

	/**Getter result */
	public Result getResult() {
		return result;
	}

	/**Getter PDFSource */
	public File getPDFSource() {
		return PDFSource;
	}

	/**Setter PDFSource */
	public void setPDFSource(File PDFSource) {
		this.PDFSource = PDFSource;
	}

	/**Getter PDFStampType */
	public File getPDFStampType() {
		return PDFStampType;
	}

	/**Setter PDFStampType */
	public void setPDFStampType(File PDFStampType) {
		this.PDFStampType = PDFStampType;
	}

	/**Getter PDFStamp */
	public File getPDFStamp() {
		return PDFStamp;
	}

	/**Setter PDFStamp */
	public void setPDFStamp(File PDFStamp) {
		this.PDFStamp = PDFStamp;
	}

	/**Getter startPage */
	public int getStartPage() {
		return startPage;
	}

	/**Setter startPage */
	public void setStartPage(int startPage) {
		this.startPage = startPage;
	}

	/**Getter lastPage, null: to the end of the document */
	public Integer getLastPage() {
		return lastPage;
	}

	/**Setter lastPage, null: to the end of the document */
	public void setLastPage(Integer lastPage) {
		this.lastPage = lastPage;
	}

	/**Getter parameter1 */
	public String getParameter1() {
		return parameter1;
	}

	/**Setter parameter1 */
	public void setParameter1(String parameter1) {
		this.parameter1 = parameter1;
	}

	/**Getter parameter2 */
	public String getParameter2() {
		return parameter2;
	}

	/**Setter parameter2 */
	public void setParameter2(String parameter2) {
		this.parameter2 = parameter2;
	}

	/**Getter parameter3 */
	public String getParameter3() {
		return parameter3;
	}

	/**Setter parameter3 */
	public void setParameter3(String parameter3) {
		this.parameter3 = parameter3;
	}

	/**Getter parameter4 */
	public String getParameter4() {
		return parameter4;
	}

	/**Setter parameter4 */
	public void setParameter4(String parameter4) {
		this.parameter4 = parameter4;
	}

	/**Getter parameter5 */
	public String getParameter5() {
		return parameter5;
	}

	/**Setter parameter5 */
	public void setParameter5(String parameter5) {
		this.parameter5 = parameter5;
	}
}
