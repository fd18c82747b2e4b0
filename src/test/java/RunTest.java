/*
 * Drives the job window end to end: it writes source PDFs and a stamp whose text field holds
 * ##Parameter1##, saves the jobs, opens WindowManageJobs on them, clicks Run and polls
 * ServiceController.isFinish. It then reads the stamped copies back with PDFBox and checks them,
 * along with each saved Result. setUp must point ServiceConfig at fresh folders before
 * ServiceController.init. tearDown closes the windows on the event thread before
 * MacroMethods.killAcrobat.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Run and Stop through the window, stamping PDFs in the viewer's stand-in.
 */
public class RunTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Assigned on the event thread in run() and used afterwards by stopEndsTheRun to answer the
	 * Stop dialog.
	 */
	private WindowManageJobs manager;

	@Before
	public void setUp() throws Exception {
		TestFiles.folders(folder.getRoot());
		ServiceController.init();
	}

	@After
	public void tearDown() throws Exception {
		TestFiles.closeAll();
		MacroMethods.killAcrobat();
	}

	/** Saves a job of a new source PDF, stamped with "Checked by <parameter>" */
	private Job job(String source, int pages, Integer lastPage, String parameter) throws Exception {
		Job job = new Job();
		job.setPDFSource(TestFiles.source(new File(ServiceConfig.source, source), pages));
		job.setPDFStampType(new File(ServiceConfig.stamp, "T"));
		job.getPDFStampType().mkdir();
		job.setPDFStamp(new File(job.getPDFStampType(), "s.pdf"));
		// The run replaces ##Parameter1## with the job's parameter, so page values read "Checked
		// by Ann" and so on.
		TestFiles.stamp(job.getPDFStamp(), "Checked by ##Parameter1##");
		job.setLastPage(lastPage);
		job.setParameter1(parameter);
		job.save();
		return job;
	}

	private JButton run() throws Exception {
		DefaultListModel<Job> list = new DefaultListModel<Job>();
		for (File f : ServiceConfig.job.listFiles()) {
			list.addElement(Job.load(f));
		}
		// invokeAndWait builds the window on the event thread and ensures manager is set before
		// the click.
		SwingUtilities.invokeAndWait(() -> manager = new WindowManageJobs(list));
		TestFiles.click(manager, "Run");
		// Hands back the Run button so callers can check it is disabled during the run and enabled
		// again at its end.
		return TestFiles.all(manager, JButton.class).stream().filter(b -> b.getText().equals("Run")).findFirst().get();
	}

	private static void waitForTheEnd(JButton run) throws Exception {
		// Polls at most 3000 times every 200 ms (600 s); the extra 1.5 s leaves the window time to
		// re-enable Run before the assertion.
		for (int i = 0; i < 3000 && !ServiceController.isFinish(); i++) {
			Thread.sleep(200);
		}
		Thread.sleep(1500);
		assertTrue(run.isEnabled());
	}

	/** The field values of each page of a stamped copy, checking that no field lies on the page's text */
	private static String[] stamps(File pdf) throws Exception {
		// Each page's value is the concatenation of the values of the fields whose widgets lie on
		// it; a page without a widget gives "".
		PDDocument document = Loader.loadPDF(pdf);
		String[] values = new String[document.getNumberOfPages()];
		for (int i = 0; i < values.length; i++) {
			PDPage page = document.getPage(i);
			values[i] = "";
			for (PDAnnotation a : page.getAnnotations()) {
				PDRectangle r = a.getRectangle();
				// the text of TestFiles.source lies above y 395
				assertTrue(r.getUpperRightY() < 395);
				for (PDField f : document.getDocumentCatalog().getAcroForm().getFieldTree()) {
					if (f.getWidgets().contains(a)) {
						values[i] += f.getValueAsString();
					}
				}
			}
		}
		document.close();
		return values;
	}

	@Test
	public void runStampsEveryJob() throws Exception {
		// A stale result with a general error and a page error is saved first; after the run the
		// job must show "No Error" and no errors.
		Job a = job("a.pdf", 3, null, "Ann");
		// the result of an earlier run does not survive the run
		a.getResult().setResultFile(a.getResultFile());
		a.getResult().setGeneralError("277 : wrong move");
		a.getResult().setPageErrorCount(2);
		a.getResult().addError(1, "277 : wrong move", 1);
		a.getResult().save();
		// Job b has lastPage 9 on a 3-page source, yet exactly 3 pages are expected to be
		// processed and stamped.
		job("b.pdf", 3, 9, "Bob");
		// page 2 is larger than the others, so the stamp's drag misses its place: the page fails twice
		Job c = job("c.pdf", 3, null, "Cid");
		PDDocument source = Loader.loadPDF(c.getPDFSource());
		source.getPage(1).setMediaBox(PDRectangle.LETTER);
		source.save(c.getPDFSource());
		source.close();
		// An empty job list makes Run show "No job to execute", which is answered with OK.
		assertEquals("No job to execute", TestFiles.answer(new WindowManageJobs(new DefaultListModel<Job>()), "Run",
				JOptionPane.OK_OPTION));

		JButton run = run();
		// The click runs through invokeAndWait, so Run is already disabled when run() returns.
		assertFalse(run.isEnabled());
		waitForTheEnd(run);
		for (String name : new String[] { "a", "b" }) {
			String[] stamp = { "Checked by " + (name.equals("a") ? "Ann" : "Bob") };
			assertEquals(String.join(",", stamp[0], stamp[0], stamp[0]),
					String.join(",", stamps(new File(ServiceConfig.destination, name + ".pdf"))));
			Result result = Job.load(new File(ServiceConfig.job, name + ".pdf_1.xml")).getResult();
			assertEquals(3, result.getPageProcessCount());
			assertEquals(0, result.getPageErrorCount());
			assertTrue(result.getErrors().isEmpty());
			assertEquals("No Error", result.getGeneralError());
			assertTrue(new File(ServiceConfig.image, name + ".pdf3.jpg").exists());
		}
		// Job c's failed page 2 stays unstamped and gives one page error, with a saved screen for
		// it.
		assertEquals("Checked by Cid,,Checked by Cid",
				String.join(",", stamps(new File(ServiceConfig.destination, "c.pdf"))));
		Result result = Job.load(c.getjobFile()).getResult();
		assertEquals(3, result.getPageProcessCount());
		assertEquals(1, result.getPageErrorCount());
		assertEquals(2, result.getErrors().get(0).getErrorPageNumber());
		assertTrue(result.getErrors().get(0).getScreen().exists());
		assertTrue(new File(ServiceConfig.image, "c.pdf2.jpg").exists());
	}

	@Test
	public void stopEndsTheRun() throws Exception {
		job("a.pdf", 3, null, "Ann");
		job("b.pdf", 3, null, "Bob");
		JButton run = run();
		// Result is relative to the working directory and is emptied by TestFiles.folders. The
		// loop waits up to 1500 × 200 ms (300 s) for a result whose job has processed at least one
		// page, and only then stops.
		File[] results = new File("Result").listFiles();
		for (int i = 0; i < 1500 && (results.length == 0 || Job
				.load(new File(ServiceConfig.job, results[0].getName())).getResult().getPageProcessCount() == 0); i++) {
			Thread.sleep(200);
			results = new File("Result").listFiles();
		}
		TestFiles.answer(manager, "Stop", JOptionPane.YES_OPTION);
		waitForTheEnd(run);
		results = new File("Result").listFiles();
		// Exactly one result file means the second job never started. A count of 1 or 2 means the
		// stop came before page 3 was finished.
		assertEquals(1, results.length);
		int done = Job.load(new File(ServiceConfig.job, results[0].getName())).getResult().getPageProcessCount();
		assertTrue(done >= 1 && done < 3);
	}
}
