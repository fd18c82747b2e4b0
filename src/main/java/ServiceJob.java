import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * The XML save and load of a job.
 */
public class ServiceJob {
	private static Logger logger = Logger.getLogger(ServiceJob.class);

	/**
	 * Creates the folder Result, where the results of the jobs are saved
	 */
	public static void init() {
		// The same relative folder Job.getResultFile points into.
		new File("Result").mkdirs();
	}

	/**
	 * Function to save a job into its job file
	 * @param job job to save
	 */
	public void save(Job job) {
		Element jobRoot = new Element("Job");
		// Source, stamp type and stamp must be set: getPath on a null one throws before the file
		// is opened.
		jobRoot.addContent(new Element("PDFSource").setText(job.getPDFSource().getPath()));
		jobRoot.addContent(new Element("PDFStampType").setText(job.getPDFStampType().getPath()));
		jobRoot.addContent(new Element("PDFStamp").setText(job.getPDFStamp().getPath()));
		jobRoot.addContent(new Element("StartPage").setText("" + job.getStartPage()));
		// An empty last page means to the end of the document.
		jobRoot.addContent(new Element("LastPage").setText(job.getLastPage() == null ? "" : "" + job.getLastPage()));
		jobRoot.addContent(new Element("Parameter1").setText(job.getParameter1()));
		jobRoot.addContent(new Element("Parameter2").setText(job.getParameter2()));
		jobRoot.addContent(new Element("Parameter3").setText(job.getParameter3()));
		jobRoot.addContent(new Element("Parameter4").setText(job.getParameter4()));
		jobRoot.addContent(new Element("Parameter5").setText(job.getParameter5()));
		// The file is opened only once the whole tree is built, so a failure above leaves the old
		// file as it was.
		try (FileOutputStream out = new FileOutputStream(job.getjobFile())) {
			new XMLOutputter(Format.getPrettyFormat()).output(new Document(jobRoot), out);
		} catch (IOException e) {
			// A failed save is only logged; the caller is not told.
			logger.error("an error occurred while saving a job file : " + e.getMessage());
		}
	}

	/**
	 * Function loading a job from a file, without its result
	 * @param source the job file to read
	 * @return the job read
	 */
	public Job load(File source) {
		Job job = new Job();
		// Set before parsing, so even a job that fails to load keeps its file and its result file
		// name.
		job.setjobFile(source);
		SAXBuilder sxb = new SAXBuilder();
		//Do not resolve external entities
		sxb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sxb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		try {
			Element root = sxb.build(source).getRootElement();
			// getChildText is null for a missing element, and new File(null) then throws
			// NullPointerException, which the catch below does not take.
			job.setPDFSource(new File(root.getChildText("PDFSource")));
			job.setPDFStampType(new File(root.getChildText("PDFStampType")));
			job.setPDFStamp(new File(root.getChildText("PDFStamp")));
			// A StartPage that is not a number throws NumberFormatException, which the catch below
			// does not take either.
			job.setStartPage(Integer.parseInt(root.getChildText("StartPage")));
			// LastPage must be present; only an empty text means to the end.
			if (!root.getChildText("LastPage").isEmpty()) {
				job.setLastPage(Integer.parseInt(root.getChildText("LastPage")));
			}
			job.setParameter1(root.getChildText("Parameter1"));
			job.setParameter2(root.getChildText("Parameter2"));
			job.setParameter3(root.getChildText("Parameter3"));
			job.setParameter4(root.getChildText("Parameter4"));
			job.setParameter5(root.getChildText("Parameter5"));
		} catch (IOException | JDOMException e) {
			// On a file that cannot be read, the job comes back with the fields read so far and
			// defaults for the rest.
			logger.error("an error occurred while loading the file " + source.getPath() + " : " + e.getMessage());
		}
		return job;
	}
}
