/*
 * Shows one file in a Swing window and is driven only by keys and mouse drags. PDFs are loaded
 * with PDFBox and rendered without annotations. Text field widgets are kept as in-memory boxes in
 * PDF units that can be edited, copied as lines to the clipboard, pasted centred and dragged.
 * Ctrl+S writes them back into the file. Any other file is read as an image and only displayed.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * STAND-IN for the PDF viewer (Acrobat), which does not run here: a plain Swing program, with
 * PDFBox, started on one file by stubs/viewer. It does only what MacroMethods asks of the viewer:
 * it shows the page on a dark background (Ctrl+L: full screen), with each text field drawn as a
 * box with its text; Ctrl+Shift+N shows the page number (digits, Enter, Ctrl+C, Escape), End goes
 * to the last page; Tab focuses the page's field (Ctrl+A, Ctrl+C, Ctrl+V, Escape); in form mode
 * (Ctrl+Shift+F) Ctrl+A selects the page's fields, Ctrl+C copies them to the clipboard as text,
 * Ctrl+V pastes them centred on the page, a drag moves them, Ctrl+Z takes back the last paste;
 * Ctrl+S saves the fields into the PDF; Ctrl+W closes it. A file that is not a PDF is shown as an
 * image.
 */
public class Viewer extends JPanel {
	private static final long serialVersionUID = 1L;
	/**The first line of fields copied to the clipboard*/
	private static final String FIELDS = "viewer-fields";

	/**A text field of a page, in PDF units*/
	private static class Field {
		int page;
		float x, y, w, h;
		String text;
		boolean selected;
		PDTextField field;
		PDAnnotationWidget widget;
	}

	private final JFrame frame = new JFrame();
	private final File file;
	private PDDocument document;
	private PDFRenderer renderer;
	private BufferedImage picture;
	private BufferedImage rendered;
	private float renderedScale;
	private int page = 0;
	private int renderedPage = -1;
	private boolean formMode = false;
	/**The page number being shown, null when closed*/
	private String pageNumber;
	private boolean pageNumberSelected;
	/**The field that Tab focused*/
	private Field focused;
	private List<Field> fields = new ArrayList<Field>();
	private List<List<Field>> pastes = new ArrayList<List<Field>>();
	private Point dragStart;
	private float scale;
	private int offsetX, offsetY;

	/**Starts the viewer on the file of the command line*/
	public static void main(String[] args) throws Exception {
		new Viewer(new File(args[0]));
	}

	Viewer(File file) throws Exception {
		this.file = file;
		if (file.getName().toLowerCase().endsWith(".pdf")) {
			document = Loader.loadPDF(Files.readAllBytes(file.toPath()));
			renderer = new PDFRenderer(document);
			renderer.setAnnotationsFilter(annotation -> false);
			PDAcroForm form = document.getDocumentCatalog().getAcroForm();
			if (form != null) {
				for (PDField f : form.getFieldTree()) {
					if (f instanceof PDTextField) {
						for (PDAnnotationWidget widget : f.getWidgets()) {
							Field field = new Field();
							field.page = pageOf(widget);
							field.text = f.getValueAsString();
							field.field = (PDTextField) f;
							field.widget = widget;
							PDRectangle r = widget.getRectangle();
							field.x = r.getLowerLeftX();
							field.y = r.getLowerLeftY();
							field.w = r.getWidth();
							field.h = r.getHeight();
							fields.add(field);
						}
					}
				}
			}
		} else {
			picture = ImageIO.read(file);
		}
		setBackground(new Color(64, 64, 64));
		setFocusable(true);
		setFocusTraversalKeysEnabled(false);
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				try {
					key(e.getKeyCode(), e.isControlDown(), e.isShiftDown());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				repaint();
			}
		});
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				dragStart = null;
				for (Field f : fields) {
					if (formMode && f.selected && f.page == page && bounds(f).contains(e.getPoint())) {
						dragStart = e.getPoint();
					}
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (dragStart != null) {
					for (Field f : fields) {
						if (f.selected) {
							f.x += (e.getX() - dragStart.x) / scale;
							f.y -= (e.getY() - dragStart.y) / scale;
						}
					}
					dragStart = null;
					repaint();
				}
			}
		});
		frame.setTitle(file.getName());
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(this);
		frame.setSize(900, 700);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		requestFocusInWindow();
	}

	private void key(int code, boolean control, boolean shift) throws Exception {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		if (pageNumber != null) {
			if (code >= KeyEvent.VK_0 && code <= KeyEvent.VK_9 && !control) {
				pageNumber = (pageNumberSelected ? "" : pageNumber) + (char) code;
				pageNumberSelected = false;
			} else if (code == KeyEvent.VK_ENTER) {
				page = Math.max(0, Math.min(pageCount() - 1, Integer.parseInt(pageNumber) - 1));
				pageNumber = null;
			} else if (control && code == KeyEvent.VK_C) {
				clipboard.setContents(new StringSelection(pageNumber), null);
			} else if (code == KeyEvent.VK_ESCAPE) {
				pageNumber = null;
			}
		} else if (focused != null) {
			if (control && code == KeyEvent.VK_A) {
				focused.selected = true;
			} else if (control && code == KeyEvent.VK_C && focused.selected) {
				clipboard.setContents(new StringSelection(focused.text), null);
			} else if (control && code == KeyEvent.VK_V) {
				focused.text = (focused.selected ? "" : focused.text)
						+ clipboard.getData(DataFlavor.stringFlavor);
			} else if (code == KeyEvent.VK_ESCAPE) {
				focused.selected = false;
				focused = null;
			}
		} else if (control && shift && code == KeyEvent.VK_N) {
			pageNumber = "" + (page + 1);
			pageNumberSelected = true;
		} else if (control && shift && code == KeyEvent.VK_F) {
			formMode = true;
		} else if (code == KeyEvent.VK_END) {
			page = pageCount() - 1;
		} else if (code == KeyEvent.VK_TAB) {
			for (int i = fields.size() - 1; i >= 0; i--) {
				if (fields.get(i).page == page) {
					focused = fields.get(i);
				}
			}
		} else if (control && code == KeyEvent.VK_L) {
			GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().setFullScreenWindow(frame);
		} else if (control && code == KeyEvent.VK_S && document != null) {
			save();
		} else if (control && code == KeyEvent.VK_W) {
			System.exit(0);
		} else if (formMode && control && code == KeyEvent.VK_A) {
			for (Field f : fields) {
				f.selected = f.page == page;
			}
		} else if (formMode && control && code == KeyEvent.VK_C) {
			String copy = FIELDS;
			for (Field f : fields) {
				if (f.selected) {
					copy += "\n" + f.x + " " + f.y + " " + f.w + " " + f.h + " "
							+ URLEncoder.encode(f.text, StandardCharsets.UTF_8);
				}
			}
			clipboard.setContents(new StringSelection(copy), null);
		} else if (formMode && control && code == KeyEvent.VK_V && document != null) {
			paste((String) clipboard.getData(DataFlavor.stringFlavor));
		} else if (control && code == KeyEvent.VK_Z && !pastes.isEmpty()) {
			fields.removeAll(pastes.remove(pastes.size() - 1));
		}
	}

	/**Pastes copied fields, centred on the page and selected*/
	private void paste(String copy) {
		String[] lines = copy.split("\n");
		if (!lines[0].equals(FIELDS)) {
			return;
		}
		List<Field> paste = new ArrayList<Field>();
		Rectangle.Float group = null;
		for (int i = 1; i < lines.length; i++) {
			String[] values = lines[i].split(" ", 5);
			Field f = new Field();
			f.page = page;
			f.x = Float.parseFloat(values[0]);
			f.y = Float.parseFloat(values[1]);
			f.w = Float.parseFloat(values[2]);
			f.h = Float.parseFloat(values[3]);
			f.text = URLDecoder.decode(values[4], StandardCharsets.UTF_8);
			f.selected = true;
			Rectangle.Float r = new Rectangle.Float(f.x, f.y, f.w, f.h);
			group = group == null ? r : (Rectangle.Float) group.createUnion(r);
			paste.add(f);
		}
		if (group == null) {
			return;
		}
		PDRectangle box = document.getPage(page).getCropBox();
		for (Field f : paste) {
			f.x += box.getWidth() / 2 - (float) group.getCenterX();
			f.y += box.getHeight() / 2 - (float) group.getCenterY();
		}
		for (Field f : fields) {
			f.selected = false;
		}
		fields.addAll(paste);
		pastes.add(paste);
	}

	/**Saves the texts of the fields and the pasted fields into the PDF*/
	private void save() throws Exception {
		PDAcroForm form = document.getDocumentCatalog().getAcroForm();
		if (form == null) {
			form = new PDAcroForm(document);
			document.getDocumentCatalog().setAcroForm(form);
		}
		if (form.getDefaultResources() == null) {
			form.setDefaultResources(new PDResources());
		}
		form.getDefaultResources().put(COSName.HELV, new PDType1Font(Standard14Fonts.FontName.HELVETICA));
		for (Field f : fields) {
			if (f.field == null) {
				int n = 1;
				while (form.getField("Stamp" + n) != null) {
					n++;
				}
				f.field = new PDTextField(form);
				f.field.setPartialName("Stamp" + n);
				f.field.setDefaultAppearance("/Helv 10 Tf 0 g");
				f.widget = f.field.getWidgets().get(0);
				PDPage p = document.getPage(f.page);
				f.widget.setPage(p);
				p.getAnnotations().add(f.widget);
				form.getFields().add(f.field);
			}
			f.widget.setRectangle(new PDRectangle(f.x, f.y, f.w, f.h));
			f.field.setValue(f.text);
		}
		document.save(file);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		try {
			if (picture != null) {
				float s = Math.min((float) getWidth() / picture.getWidth(), (float) getHeight() / picture.getHeight());
				int w = (int) (picture.getWidth() * s), h = (int) (picture.getHeight() * s);
				g.drawImage(picture, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
				return;
			}
			PDRectangle box = document.getPage(page).getCropBox();
			scale = Math.min(getWidth() / box.getWidth(), getHeight() / box.getHeight());
			if (renderedPage != page || renderedScale != scale) {
				rendered = renderer.renderImage(page, scale);
				renderedPage = page;
				renderedScale = scale;
			}
			offsetX = (getWidth() - rendered.getWidth()) / 2;
			offsetY = (getHeight() - rendered.getHeight()) / 2;
			g.drawImage(rendered, offsetX, offsetY, null);
			g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.round(10 * scale)));
			for (Field f : fields) {
				if (f.page == page) {
					Rectangle r = bounds(f);
					g.setColor(new Color(220, 228, 255));
					g.fillRect(r.x, r.y, r.width, r.height);
					g.setColor(f.selected ? Color.BLUE : Color.GRAY);
					g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
					g.setColor(Color.BLACK);
					g.drawString(f.text, r.x + 3, r.y + (r.height + g.getFontMetrics().getAscent()) / 2 - 1);
				}
			}
			if (pageNumber != null) {
				g.setColor(pageNumberSelected ? Color.BLUE : Color.WHITE);
				g.fillRect(10, 10, 80, 30);
				g.setColor(pageNumberSelected ? Color.WHITE : Color.BLACK);
				g.drawString(pageNumber, 15, 32);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**The field's box on the screen*/
	private Rectangle bounds(Field f) {
		float height = document.getPage(f.page).getCropBox().getHeight();
		return new Rectangle(offsetX + Math.round(f.x * scale), offsetY + Math.round((height - f.y - f.h) * scale),
				Math.round(f.w * scale), Math.round(f.h * scale));
	}

	private int pageCount() {
		return document == null ? 1 : document.getNumberOfPages();
	}

	private int pageOf(PDAnnotationWidget widget) throws Exception {
		for (int i = 0; i < document.getNumberOfPages(); i++) {
			if (document.getPage(i).getAnnotations().contains(widget)) {
				return i;
			}
		}
		return 0;
	}
}
