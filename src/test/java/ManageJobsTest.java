/*
 * Tests of the job-management window, driven through Swing as a user would. setUp points the
 * program folders at a fresh temporary root, the tests create job files there, open the window on
 * a list model of those jobs, click buttons, and read back dialog texts, rendered row texts and
 * the job XML written to disk. start() writes a config.properties that repeats the folders in use
 * and runs main, so the window is rebuilt from the files alone, as after a restart. tearDown
 * closes every window so that title lookups in the next test find only its own frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The job list: start, Add, Update and Delete Job, Results, and the XML of a job.
 */
public class ManageJobsTest {
	/**
	 * TemporaryFolder gives each test an empty root that is deleted after it, so job, result and
	 * image files of one test never reach the next.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() {
		TestFiles.folders(folder.getRoot());
	}

	@After
	public void tearDown() throws Exception {
		TestFiles.closeAll();
	}

	/**
	 * The job list is taken as the first JList that TestFiles.all finds in the window; a second
	 * list placed before it would break every test that uses this.
	 */
	@SuppressWarnings("unchecked")
	private static JList<Job> jobs(Frame window) {
		return TestFiles.all(window, JList.class).get(0);
	}

	/**
	 * Reads a row as the user sees it by asking the list's own renderer for that index, unselected
	 * and without focus; a renderer that returns something other than a JLabel makes the cast
	 * fail.
	 */
	private static String text(JList<Job> list, int index) {
		return ((JLabel) list.getCellRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(index),
				index, false, false)).getText();
	}

	/**
	 * invokeAndWait builds the window on the event thread and waits, so the constructor has run
	 * before the frame is looked up by its title.
	 */
	private WindowManageJobs manager(Job... jobs) throws Exception {
		DefaultListModel<Job> list = new DefaultListModel<Job>();
		for (Job job : jobs) {
			list.addElement(job);
		}
		SwingUtilities.invokeAndWait(() -> new WindowManageJobs(list));
		return (WindowManageJobs) TestFiles.frame("Manage jobs");
	}

	/** Starts the program on the test's folders; the texts of the jobs that it lists, sorted */
	private static List<String> start() throws Exception {
		FileWriter config = new FileWriter("config.properties");
		for (String key : new String[] { "source", "stamp", "destination", "image", "job" }) {
			// Each value is read by reflection from the public static ServiceConfig field of the
			// same name, so the written file names the folders that setUp chose;
			// ServiceConfig.load reads these keys, with defaults only for missing ones.
			config.write(key + "=" + ServiceConfig.class.getField(key).get(null).toString() + "\n");
		}
		config.close();
		ServiceConfig.source = null;
		TestFiles.closeAll();
		WindowManageJobs.main(new String[0]);
		JList<Job> list = jobs(TestFiles.frame("Manage jobs"));
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getModel().getSize(); i++) {
			texts.add(text(list, i));
		}
		// The order of the job folder's listing is not fixed by File.list, so the texts are sorted
		// before being compared with a sorted expected list.
		Collections.sort(texts);
		return texts;
	}

	@Test
	public void startListsTheSavedJobs() throws Exception {
		TestFiles.job("a.pdf", 2, 5);
		TestFiles.job("b.pdf", 1, null);
		// The expected texts show how a row is rendered: a bounded range reads "p 2 to 5", while a
		// null last page reads "to end".
		assertEquals(Arrays.asList("a.pdf <= s.pdf p 2 to 5", "b.pdf <= s.pdf || p 1 to end"), start());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void addJob() throws Exception {
		WindowManageJobs manager = manager(TestFiles.job("a.pdf", 1, null));
		// c.pdf is a source that no job uses yet, and U is a second stamp type holding a single
		// stamp PDF.
		new File(ServiceConfig.source, "c.pdf").createNewFile();
		new File(ServiceConfig.stamp, "U").mkdir();
		File other = new File(ServiceConfig.stamp, "U/u.pdf");
		other.createNewFile();
		TestFiles.click(manager, "Add Job");
		Frame window = TestFiles.frame("Add a new Job");
		List<JComboBox<File>> boxes = (List<JComboBox<File>>) (List<?>) TestFiles.all(window, JComboBox.class);
		List<JTextField> fields = TestFiles.all(window, JTextField.class);
		// the source of the other job is not offered
		assertEquals(1, boxes.get(0).getItemCount());
		assertEquals("c.pdf", boxes.get(0).getItemAt(0).getName());
		// Choosing the stamp folder U in the second box must refill the third box with the PDFs of
		// that folder, here only u.pdf.
		SwingUtilities.invokeAndWait(() -> boxes.get(1).setSelectedItem(other.getParentFile()));
		assertEquals(other, boxes.get(2).getItemAt(0));
		// the viewer opens on the source
		TestFiles.source(boxes.get(0).getItemAt(0), 1);
		assertTrue(TestFiles.shown(window, "Open Source").width > 500);
		MacroMethods.killAcrobat();

		// Validation is checked in order: an empty first field, then a non-integer page, then no
		// source selected; each refusal shows a message and leaves the window open.
		fields.get(0).setText("");
		assertEquals("You have to set the fist and last page", TestFiles.answer(window, "Validate", JOptionPane.OK_OPTION));
		fields.get(0).setText("x");
		assertEquals("Page numbers are integers.", TestFiles.answer(window, "Validate", JOptionPane.OK_OPTION));
		fields.get(0).setText("2");
		SwingUtilities.invokeAndWait(() -> boxes.get(0).setSelectedIndex(-1));
		assertEquals("You have to select all files to use", TestFiles.answer(window, "Validate", JOptionPane.OK_OPTION));
		// None of the refused validations wrote a job file, so the folder still holds only the job
		// of a.pdf.
		assertEquals(1, ServiceConfig.job.list().length);

		SwingUtilities.invokeAndWait(() -> boxes.get(0).setSelectedIndex(0));
		fields.get(1).setText("3");
		fields.get(2).setText("Bob");
		TestFiles.click(window, "Validate");
		assertFalse(window.isShowing());
		assertEquals(2, manager.getJobList().size());
		// Job.save names a new job after its source and the first number whose job and result
		// files are both free, so the first job of c.pdf is c.pdf_1.xml.
		Job saved = Job.load(new File(ServiceConfig.job, "c.pdf_1.xml"));
		assertEquals(other, saved.getPDFStamp());
		assertEquals(2, saved.getStartPage());
		assertEquals(Integer.valueOf(3), saved.getLastPage());
		assertEquals("Bob", saved.getParameter1());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void updateJob() throws Exception {
		Job job = TestFiles.job("a.pdf", 2, 5);
		new File(ServiceConfig.stamp, "T/t.pdf").createNewFile();
		WindowManageJobs manager = manager(job);
		// With nothing selected, Update Job only shows a message, answered with OK.
		assertEquals("No job selected", TestFiles.answer(manager, "Update Job", JOptionPane.OK_OPTION));
		jobs(manager).setSelectedIndex(0);
		TestFiles.click(manager, "Update Job");
		Frame window = TestFiles.frame("Update the Job");
		List<JComboBox<File>> boxes = (List<JComboBox<File>>) (List<?>) TestFiles.all(window, JComboBox.class);
		List<JTextField> fields = TestFiles.all(window, JTextField.class);
		assertEquals(job.getPDFSource(), boxes.get(0).getSelectedItem());
		assertEquals("5", fields.get(1).getText());
		assertEquals("Ann", fields.get(2).getText());
		// only the job's own stamp is tinted
		JList<File> list = new JList<File>();
		for (File stamp : new File[] { job.getPDFStamp(), new File(ServiceConfig.stamp, "T/t.pdf") }) {
			Component cell = boxes.get(2).getRenderer().getListCellRendererComponent(list, stamp, 0, false, false);
			// For each of the two stamps, the cell must carry the tint (150, 150, 255) exactly
			// when that stamp is the job's own.
			assertEquals(stamp.equals(job.getPDFStamp()), new Color(150, 150, 255).equals(cell.getBackground()));
		}

		// An empty last page is accepted on update; ServiceJob.save writes it as an empty LastPage
		// element and load turns that back into null.
		fields.get(1).setText("");
		fields.get(2).setText("Bob");
		TestFiles.click(window, "Validate");
		// Updating rewrites the job's existing file instead of adding one, so the folder still
		// holds a single job.
		assertEquals(1, ServiceConfig.job.list().length);
		Job saved = Job.load(job.getjobFile());
		assertNull(saved.getLastPage());
		assertEquals("Bob", saved.getParameter1());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void updateThenAddKeepsEachJob() throws Exception {
		Job job = TestFiles.job("a.pdf", 1, null);
		// the job has run, with an error
		job.getResult().setResultFile(job.getResultFile());
		job.getResult().setPageErrorCount(1);
		job.getResult().save();
		File other = new File(ServiceConfig.source, "b.pdf");
		other.createNewFile();
		WindowManageJobs manager = manager(job);
		jobs(manager).setSelectedIndex(0);
		TestFiles.click(manager, "Update Job");
		JComboBox<File> sources = TestFiles.all(TestFiles.frame("Update the Job"), JComboBox.class).get(0);
		// The update moves the job to b.pdf, which frees a.pdf; the Add window that follows is
		// expected to offer a.pdf first.
		SwingUtilities.invokeAndWait(() -> sources.setSelectedItem(other));
		TestFiles.click(TestFiles.frame("Update the Job"), "Validate");
		TestFiles.click(manager, "Add Job");
		Frame window = TestFiles.frame("Add a new Job");
		assertEquals("a.pdf", ((File) TestFiles.all(window, JComboBox.class).get(0).getSelectedItem()).getName());
		TestFiles.click(window, "Validate");

		// After a restart both jobs must still be listed, the updated one on b.pdf and the new one
		// on a.pdf.
		assertEquals(Arrays.asList("a.pdf <= s.pdf || p 1 to end", "b.pdf <= s.pdf || p 1 to end"), start());
		// The saved result of the earlier run counted one page error; Job.save skips any number
		// whose result file exists, so the new job cannot load that result and counts zero.
		assertEquals(0, Job.load(manager.getJobList().get(1).getjobFile()).getResult().getPageErrorCount());
	}

	@Test
	public void deleteJob() throws Exception {
		Job job = TestFiles.job("a.pdf", 1, null);
		WindowManageJobs manager = manager(job, TestFiles.job("b.pdf", 1, null));
		assertEquals("No job selected", TestFiles.answer(manager, "Delete Job", JOptionPane.OK_OPTION));
		jobs(manager).setSelectedIndex(0);
		// Delete asks for confirmation, answered yes here; the file and the list entry of a.pdf
		// go, while b.pdf stays.
		TestFiles.answer(manager, "Delete Job", JOptionPane.YES_OPTION);
		assertFalse(job.getjobFile().exists());
		assertEquals(1, manager.getJobList().size());
		assertEquals("b.pdf", manager.getJobList().get(0).getPDFSource().getName());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void resultsAndBack() throws Exception {
		WindowManageJobs manager = manager(TestFiles.job("a.pdf", 1, null));
		TestFiles.click(manager, "Results");
		Frame results = TestFiles.frame("Result");
		JList<Job> list = TestFiles.all(results, JList.class).get(0);
		// A job that never ran shows the defaults of Result: "No Error" and no errors.
		assertEquals("a.pdf || No Error || 0 errors", text(list, 0));
		TestFiles.click(results, "Cancel");
		assertEquals(1, ((WindowManageJobs) TestFiles.frame("Manage jobs")).getJobList().size());
	}

	@Test
	public void jobAndResultSaveAndLoad() throws Exception {
		Job job = TestFiles.job("a.pdf", 2, null);
		// screen.jpg is never created; the result only stores its path, which must come back equal
		// after the load.
		File screen = new File(ServiceConfig.image, "screen.jpg");
		job.getResult().setResultFile(job.getResultFile());
		job.getResult().setPageProcessCount(3);
		job.getResult().setPageErrorCount(2);
		job.getResult().addError(3, "77 : wrong page number", 1, screen);
		job.getResult().addError(4, "late", 2);
		job.getResult().save();

		// Job.load reads the job XML and, as the result file exists, the result saved above, so
		// every field of both is checked here.
		Job loaded = Job.load(job.getjobFile());
		assertEquals(job.getPDFSource(), loaded.getPDFSource());
		assertEquals(job.getPDFStampType(), loaded.getPDFStampType());
		assertEquals(job.getPDFStamp(), loaded.getPDFStamp());
		assertEquals(2, loaded.getStartPage());
		assertNull(loaded.getLastPage());
		assertEquals("Ann", loaded.getParameter1());
		// Parameters never set keep their empty default through the save and load.
		assertEquals("", loaded.getParameter5());
		Result result = loaded.getResult();
		assertEquals("No Error", result.getGeneralError());
		assertEquals(3, result.getPageProcessCount());
		assertEquals(2, result.getPageErrorCount());
		assertEquals(3, result.getErrors().get(0).getErrorPageNumber());
		assertEquals("77 : wrong page number", result.getErrors().get(0).getErrorDescription());
		assertEquals(1, result.getErrors().get(0).getLevel());
		assertEquals(screen, result.getErrors().get(0).getScreen());
		// An error added without a capture comes back without one.
		assertFalse(result.getErrors().get(1).isScreen_Exist());
		assertEquals(2, result.getErrors().get(1).getLevel());
		assertTrue(loaded.getResultFile().exists());
	}
}
