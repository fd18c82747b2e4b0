import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;

/**
 * The folders, files and windows of the tests.
 */
public class TestFiles {

	/** A saved job of a new empty source file, with the stamp s.pdf of the type T */
	static Job job(String source, int startPage, Integer lastPage) throws Exception {
		Job job = new Job();
		job.setPDFSource(new File(ServiceConfig.source, source));
		// The source and the stamp are empty files; the job only needs their paths.
		job.getPDFSource().createNewFile();
		job.setPDFStampType(new File(ServiceConfig.stamp, "T"));
		job.getPDFStampType().mkdir();
		job.setPDFStamp(new File(job.getPDFStampType(), "s.pdf"));
		job.getPDFStamp().createNewFile();
		job.setStartPage(startPage);
		job.setLastPage(lastPage);
		job.setParameter1("Ann");
		job.save();
		return job;
	}

	/** The showing frame of that title */
	static Frame frame(String title) throws Exception {
		// This waits at most 100 × 100 ms = 10 s for the window to show.
		for (int i = 0; i < 100; i++) {
			for (Frame f : Frame.getFrames()) {
				if (f.isShowing() && title.equals(f.getTitle())) {
					return f;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no window " + title);
	}

	/** The components of a type in a container, in their order */
	@SuppressWarnings("unchecked")
	static <T> List<T> all(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// The search is depth first in component order; it does not look inside a container that
		// matches the type itself.
		for (java.awt.Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				found.add((T) c);
			} else if (c instanceof Container) {
				found.addAll(all((Container) c, type));
			}
		}
		return found;
	}

	/** Clicks the button of that text */
	static void click(Container container, String text) throws Exception {
		for (JButton b : all(container, JButton.class)) {
			// Every button with that text is clicked, each on the event thread, and the call waits
			// for each click to finish.
			if (b.getText().equals(text)) {
				SwingUtilities.invokeAndWait(b::doClick);
			}
		}
	}

	/** Clicks the button of that text, answers the dialog it opens, and returns the dialog's message */
	static String answer(Container container, String text, int option) throws Exception {
		for (JButton b : all(container, JButton.class)) {
			if (b.getText().equals(text)) {
				// invokeLater is used because the click opens a modal dialog, which would block
				// invokeAndWait until the dialog closed.
				SwingUtilities.invokeLater(b::doClick);
			}
		}
		// This polls up to 300 × 100 ms = 30 s for a showing dialog with a JOptionPane.
		for (int i = 0; i < 300; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && !all((JDialog) w, JOptionPane.class).isEmpty()) {
					JOptionPane pane = all((JDialog) w, JOptionPane.class).get(0);
					// Setting the value closes the dialog of a JOptionPane and returns that option
					// to the code that showed it.
					SwingUtilities.invokeAndWait(() -> pane.setValue(option));
					// This empty task runs only after the events queued by closing the dialog.
					SwingUtilities.invokeAndWait(() -> {});
					return pane.getMessage().toString();
				}
			}
		}
		throw new AssertionError("no dialog");
	}

	/** Clicks the button of that text and returns the bounds of what changed on the screen */
	static java.awt.Rectangle shown(Container container, String text) throws Exception {
		// The capture file is also passed to compareImages as the log of the difference.
		File capture = File.createTempFile("capture", ".jpg");
		java.awt.image.BufferedImage before = MacroMethods.screenCapture(null, capture);
		click(container, text);
		// The arguments go after and then before, as in ServiceProcessTest.
		return ServiceProcess.compareImages(MacroMethods.screenCapture(null, capture), before, capture);
	}

	/**
	 * Closes every window on the event thread; from another thread, a dispose that Swing makes at
	 * the same time can hang it
	 */
	static void closeAll() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
	}

	/** Points the configuration at new folders under root, and the viewer at the stand-in */
	static void folders(File root) {
		ServiceConfig.source = new File(root, "Source");
		ServiceConfig.stamp = new File(root, "Stamp");
		ServiceConfig.destination = new File(root, "Destination");
		ServiceConfig.image = new File(root, "Image");
		ServiceConfig.job = new File(root, "Job");
		// The basedir property is used if set, and the working directory otherwise.
		ServiceConfig.viewer = new File(System.getProperty("basedir", "."), "stubs/viewer").getAbsolutePath();
		for (File f : new File[] { ServiceConfig.source, ServiceConfig.stamp, ServiceConfig.destination,
				ServiceConfig.image, ServiceConfig.job, new File("Result") }) {
			f.mkdirs();
		}
		// Only files are removed; File.delete fails on a folder that is not empty.
		for (File f : new File("Result").listFiles()) {
			f.delete();
		}
	}

	/** A stamp PDF: one page with a text field holding text, and a blank last page */
	static File stamp(File file, String text) throws Exception {
		PDDocument document = new PDDocument();
		PDPage page = new PDPage(PDRectangle.A4);
		document.addPage(page);
		document.addPage(new PDPage(PDRectangle.A4));
		PDAcroForm form = new PDAcroForm(document);
		document.getDocumentCatalog().setAcroForm(form);
		PDResources resources = new PDResources();
		// The default appearance names /Helv, which must be in the form's default resources for
		// setValue to build the field's appearance.
		resources.put(COSName.HELV, new PDType1Font(Standard14Fonts.FontName.HELVETICA));
		form.setDefaultResources(resources);
		PDTextField field = new PDTextField(form);
		field.setPartialName("Stamp");
		field.setDefaultAppearance("/Helv 10 Tf 0 g");
		PDAnnotationWidget widget = field.getWidgets().get(0);
		// The box spans 100,500 to 280,530, on the upper half of an A4 page.
		widget.setRectangle(new PDRectangle(100, 500, 180, 30));
		widget.setPage(page);
		// The widget is tied to the page both ways, so it is found among the page's annotations.
		page.getAnnotations().add(widget);
		form.getFields().add(field);
		// The value is set only after the field and its widget are in the form.
		field.setValue(text);
		document.save(file);
		document.close();
		return file;
	}

	/** A source PDF whose pages hold text on their upper half */
	static File source(File file, int pages) throws Exception {
		PDDocument document = new PDDocument();
		for (int i = 1; i <= pages; i++) {
			PDPage page = new PDPage(PDRectangle.A4);
			document.addPage(page);
			PDPageContentStream content = new PDPageContentStream(document, page);
			content.beginText();
			content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 14);
			// The lines start at y 780 and go down 20 each, so the 20 lines end at baseline 400.
			content.newLineAtOffset(60, 780);
			for (int line = 0; line < 20; line++) {
				content.showText("Page " + i + " line " + line + " of the text of the source document");
				content.newLineAtOffset(0, -20);
			}
			content.endText();
			content.close();
		}
		document.save(file);
		document.close();
		return file;
	}
}
