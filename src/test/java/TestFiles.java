import java.io.File;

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
 * The folders and PDFs of the tests.
 */
public class TestFiles {

	/** Points the configuration at new folders under root, and the viewer at the stand-in */
	static void folders(File root) {
		ServiceConfig.source = new File(root, "Source");
		ServiceConfig.stamp = new File(root, "Stamp");
		ServiceConfig.destination = new File(root, "Destination");
		ServiceConfig.image = new File(root, "Image");
		ServiceConfig.job = new File(root, "Job");
		ServiceConfig.viewer = new File(System.getProperty("basedir", "."), "stubs/viewer").getAbsolutePath();
		for (File f : new File[] { ServiceConfig.source, ServiceConfig.stamp, ServiceConfig.destination,
				ServiceConfig.image, ServiceConfig.job, new File("Result") }) {
			f.mkdirs();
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
		resources.put(COSName.HELV, new PDType1Font(Standard14Fonts.FontName.HELVETICA));
		form.setDefaultResources(resources);
		PDTextField field = new PDTextField(form);
		field.setPartialName("Stamp");
		field.setDefaultAppearance("/Helv 10 Tf 0 g");
		PDAnnotationWidget widget = field.getWidgets().get(0);
		widget.setRectangle(new PDRectangle(100, 500, 180, 30));
		widget.setPage(page);
		page.getAnnotations().add(widget);
		form.getFields().add(field);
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
