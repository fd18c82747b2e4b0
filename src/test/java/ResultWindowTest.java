/*
 * Tests of the Results window on two result files saved before it opens, as after a restart: a.pdf
 * from page 4 with three pages processed, an error on page 5 with a capture and a warning on page
 * 6, and b.pdf with only a general error. setUp also writes red 200x100 images for the capture and
 * for pages 4 to 6, named from the source and the page number, then takes the window's two lists,
 * jobs first and pages second. Each test selects a job by its row text and checks texts, colours,
 * what the buttons open, and the folders the buttons clear or copy.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Results window on result files written beforehand, as after a restart.
 */
public class ResultWindowTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Frame window;
	private JList<?> jobs;
	private JList<?> pages;

	/** A red image of 200x100 */
	private static void image(File file) throws Exception {
		// A solid red fill lets openScreenShotAndPdf find the shown capture on screen by counting
		// strongly red pixels.
		BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 200, 100);
		g.dispose();
		ImageIO.write(image, "jpg", file);
	}

	@Before
	public void setUp() throws Exception {
		TestFiles.folders(folder.getRoot());
		Job a = TestFiles.job("a.pdf", 4, null);
		a.getResult().setResultFile(a.getResultFile());
		a.getResult().setPageProcessCount(3);
		a.getResult().setPageErrorCount(2);
		a.getResult().addError(5, "277 : wrong move", 1, new File(ServiceConfig.image, "screen.jpg"));
		a.getResult().addError(6, "late", 2);
		a.getResult().save();
		Job b = TestFiles.job("b.pdf", 1, null);
		b.getResult().setResultFile(b.getResultFile());
		b.getResult().setGeneralError("07 : no file");
		b.getResult().save();
		for (String name : new String[] { "screen", "a.pdf4", "a.pdf5", "a.pdf6" }) {
			image(new File(ServiceConfig.image, name + ".jpg"));
		}
		// The window is built on the event thread and awaited, so its frame exists before the
		// lookup by title.
		SwingUtilities.invokeAndWait(() -> new WindowResult());
		window = TestFiles.frame("Result");
		jobs = TestFiles.all(window, JList.class).get(0);
		pages = TestFiles.all(window, JList.class).get(1);
	}

	@After
	public void tearDown() throws Exception {
		TestFiles.closeAll();
		MacroMethods.killAcrobat();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static JLabel cell(JList list, int index) {
		return (JLabel) list.getCellRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(index),
				index, false, false);
	}

	/**
	 * Rows are found by their rendered text because the job order comes from the folder listing;
	 * with these names only one row starts with a given source.
	 */
	private void select(String source) throws Exception {
		for (int i = 0; i < jobs.getModel().getSize(); i++) {
			if (cell(jobs, i).getText().startsWith(source)) {
				int index = i;
				SwingUtilities.invokeAndWait(() -> jobs.setSelectedIndex(index));
			}
		}
	}

	@Test
	public void pagesOfAJob() throws Exception {
		select("a.pdf");
		assertEquals("a.pdf || No Error || 2 errors", cell(jobs, jobs.getSelectedIndex()).getText());
		assertEquals(new Color(200, 200, 100), cell(jobs, jobs.getSelectedIndex()).getBackground());
		// With two rows, 1 minus the selected index is the other job: b.pdf, whose general error
		// gives it the error colour, while a.pdf with page errors takes the warning colour.
		assertEquals(new Color(200, 100, 100), cell(jobs, 1 - jobs.getSelectedIndex()).getBackground());
		// The page list starts at the job's start page 4, shown "ok" as it has no error entry,
		// then the error of page 5 and the warning of page 6.
		assertEquals(Arrays.asList("Page 4 : ok", "Error Page 5 : 277 : wrong move", "Warning Page 6 : late"),
				Arrays.asList(cell(pages, 0).getText(), cell(pages, 1).getText(), cell(pages, 2).getText()));
		assertEquals(new Color(200, 100, 100), cell(pages, 1).getBackground());
		assertEquals(new Color(200, 200, 100), cell(pages, 2).getBackground());
		// the selected page's image, at half size
		assertEquals(100, TestFiles.all(window, JLabel.class).stream().filter(l -> l.getIcon() != null).findFirst()
				.get().getIcon().getIconWidth());
	}

	@Test
	public void openScreenShotAndPdf() throws Exception {
		// Both buttons need a selection; page 4 is ok, so Open ScreenShot refuses it too.
		assertEquals("No result selected", TestFiles.answer(window, "Open Pdf", JOptionPane.OK_OPTION));
		select("a.pdf");
		assertEquals("Not an error", TestFiles.answer(window, "Open ScreenShot", JOptionPane.OK_OPTION));
		SwingUtilities.invokeAndWait(() -> pages.setSelectedIndex(1));
		TestFiles.click(window, "Open ScreenShot");
		BufferedImage screen = MacroMethods.screenCapture(null, folder.newFile("screen.jpg"));
		int red = 0;
		for (int x = 0; x < screen.getWidth(); x++) {
			for (int y = 0; y < screen.getHeight(); y++) {
				Color c = new Color(screen.getRGB(x, y));
				red += c.getRed() > 200 && c.getGreen() < 50 && c.getBlue() < 50 ? 1 : 0;
			}
		}
		// More than 100000 red pixels, five times the 20000 of the 200x100 image, so the capture
		// must appear larger than its own size.
		assertTrue(red > 100000);
		MacroMethods.killAcrobat();
		TestFiles.source(new File(ServiceConfig.destination, "a.pdf"), 1);
		assertTrue(TestFiles.shown(window, "Open Pdf").width > 500);
	}

	@Test
	public void correctionDone() throws Exception {
		// The image folder holds five files before the click and must keep four after it.
		new File(ServiceConfig.image, "old.xml").createNewFile();
		TestFiles.click(window, "Correction done");
		assertFalse(window.isShowing());
		assertEquals(0, ServiceConfig.job.list().length);
		assertEquals(0, new File("Result").list().length);
		assertEquals(4, ServiceConfig.image.list().length);
	}

	@Test
	public void reportAProblem() throws Exception {
		TestFiles.click(window, "Report a problem");
		// The report is written beside the other folders, as a single folder whose name starts
		// with "Image", holding copies of the four images.
		File[] reports = new File(folder.getRoot(), "Report").listFiles();
		assertEquals(1, reports.length);
		assertTrue(reports[0].getName().startsWith("Image"));
		List<String> copied = Arrays.asList(reports[0].list());
		assertEquals(4, copied.size());
		assertTrue(copied.contains("a.pdf5.jpg"));
	}
}
