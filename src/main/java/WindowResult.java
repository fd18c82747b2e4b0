/*
 * Shows the outcome of the stamping jobs: each .xml file in the job folder is loaded as a Job and
 * coloured by its result. Selecting a job rebuilds a page list with one "ok" entry per processed
 * page, with the job's recorded errors placed over their pages. Selecting a page loads that page's
 * JPEG from the image folder, halves it and shows it. The loaded flag stops the page listener from
 * acting while the page list is rebuilt. Buttons open the stamped PDF or an error's screenshot,
 * delete job .xml files, return to WindowManageJobs, or copy images into a timestamped report
 * folder.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The window to see all the results of job.
 *
 */
public class WindowResult extends JFrame implements ActionListener {
	/**
	 * False while the page list is being rebuilt; the page-selection listener does nothing until
	 * it is true.
	 */
	private boolean loaded = false;
	private static final long serialVersionUID = 1L;
	private DefaultListModel<Job> listJob;
	private JList<Job> jobs;
	/**
	 * Entry i stands for page startPage + i of the selected job.
	 */
	private DefaultListModel<Error> listErrors;
	private JList<Error> errors;
	/**
	 * Page number shown in the image box, set from the selection as start page plus list index.
	 */
	private int currentPage = 0;
	/**
	 * Shows the halved image of the selected page.
	 */
	private JLabel image;

	/**
	 * To initialize the window in WindowManageJobs.
	 */
	WindowResult() {
		
		// On initialise la liste des jobs
		listJob = new DefaultListModel<Job>();

		FilenameFilter filterXML = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".xml");
			}
		};

		File repertoire = ServiceConfig.job;

		File[] children = repertoire.listFiles(filterXML);
		// Jobs enter the list in listFiles order, which is not sorted.
		for (int i = 0; i < children.length; i++) {
			listJob.addElement(Job.load(children[i]));
		}

		// On ajoute les objets :
		JLabel text0 = new JLabel("Jobs:");
		JLabel text1 = new JLabel("Pages:");

		JButton open = new JButton("Open Pdf");
		JButton validate = new JButton("Correction done");
		JButton cancel = new JButton("Cancel");
		JButton screen = new JButton("Open ScreenShot");
		JButton problem = new JButton("Report a problem");

		image = new JLabel();
		JScrollPane imageBox = new JScrollPane(image);

		// On ajoute la liste des travaux effectué
		jobs = new JList<Job>(listJob);
		JScrollPane listjobs = new JScrollPane(jobs);
		jobs.setCellRenderer(new ListCellRenderer<Job>() {
			protected DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();

			@Override
			public Component getListCellRendererComponent(JList<? extends Job> list, Job job, final int index,
					boolean isSelected, boolean cellHasFocus) {
				JLabel renderer = (JLabel) defaultRenderer.getListCellRendererComponent(list, job, index, isSelected,
						cellHasFocus);
				// Text reads like "a.pdf || No Error || 2 errors", from the job's general error
				// and page error count.
				renderer.setText(job.getPDFSource().getName() + " || " + job.getResult().getGeneralError() + " || "
						+ job.getResult().getPageErrorCount() + " errors");
				// With "No Error" and at least one page error the row is yellowish (200,200,100);
				// with any other general error it is reddish (200,100,100). Selected rows get a
				// darker shade, and rows with no error of either kind keep the default colours.
				if (job.getResult().getGeneralError().equals("No Error")) {
					if (job.getResult().getPageErrorCount() > 0) {
						if (isSelected) {
							renderer.setBackground(new Color(150, 150, 100));
						} else {
							renderer.setBackground(new Color(200, 200, 100));
						}
					}
				} else {
					if (isSelected) {
						renderer.setBackground(new Color(150, 100, 100));
					} else {
						renderer.setBackground(new Color(200, 100, 100));
					}
				}
				return renderer;
			}
		});

		// On ajoute la liste des erreurs
		listErrors = new DefaultListModel<Error>();
		errors = new JList<Error>(listErrors);
		errors.setCellRenderer(new ListCellRenderer<Error>() {
			protected DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();

			@Override
			public Component getListCellRendererComponent(JList<? extends Error> list, Error value, final int index,
					boolean isSelected, boolean cellHasFocus) {
				JLabel renderer = (JLabel) defaultRenderer.getListCellRendererComponent(list, value, index, isSelected,
						cellHasFocus);
				// Level 0 reads "Page n : ...", any other level "Error Page n : ..."; the switch
				// below then sets colour and text for levels 0, 1 and 2, so other levels keep this
				// text and the default background.
				if (value.getLevel() == 0) {
					renderer.setText("Page " + value.getErrorPageNumber() + " : " + value.getErrorDescription());
				} else {
					renderer.setText("Error Page " + value.getErrorPageNumber() + " : " + value.getErrorDescription());
				}
				switch (value.getLevel()) {
				case 0:
					renderer.setText("Page " + value.getErrorPageNumber() + " : " + value.getErrorDescription());
					break;
				case 1:
					if (isSelected) {
						renderer.setBackground(new Color(150, 100, 100));
					} else {
						renderer.setBackground(new Color(200, 100, 100));
					}
					renderer.setText("Error Page " + value.getErrorPageNumber() + " : " + value.getErrorDescription());
					break;
				case 2:
					if (isSelected) {
						renderer.setBackground(new Color(150, 150, 100));
					} else {
						renderer.setBackground(new Color(200, 200, 100));
					}
					renderer.setText("Warning Page " + value.getErrorPageNumber() + " : " + value.getErrorDescription());
					break;
				}
				return renderer;
			}
		});

		JScrollPane listerreur = new JScrollPane(errors);

		// On arrange
		GroupLayout layout = new GroupLayout(getContentPane());

		getContentPane().setLayout(layout);
		// Ajout des espaces inter-composants
		layout.setAutoCreateGaps(true);
		// Ajout des espaces entre les composants et le bord de la fenêtre
		layout.setAutoCreateContainerGaps(true);
		// Création du groupe horizontal
		layout.setHorizontalGroup(layout.createSequentialGroup().addGroup(layout
				.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(text0)
				.addComponent(listjobs, 0, 440, 440).addComponent(text1).addComponent(listerreur, 0, 440, 440)
				.addGroup(layout.createSequentialGroup().addComponent(open).addComponent(validate)
						.addComponent(cancel).addComponent(screen)))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(imageBox)
						.addGroup(layout.createSequentialGroup().addComponent(problem))));
		// Création du groupe vertical
		layout.setVerticalGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(imageBox)
						.addGroup(layout.createSequentialGroup().addComponent(text0).addComponent(listjobs)
								.addComponent(text1).addComponent(listerreur)))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(open)
						.addComponent(validate).addComponent(cancel).addComponent(screen).addComponent(problem)));
		// On arrange tout ça
		setTitle("Result"); // On donne un titre
		pack();
		// The fixed size replaces the size that pack just computed.
		setSize(1000, 600); // On donne une taille
		setLocationRelativeTo(null); // On centre
		setVisible(true); // On rend visible
		// Closing this window ends the whole application.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE); // On dit à l'application de se fermer lors du clic sur la croix

		// Ajout des écouteurs :
		// Et on ajoute un écouteur
		validate.addActionListener(this);
		cancel.addActionListener(this);
		open.addActionListener(this);
		screen.addActionListener(this);
		problem.addActionListener(this);
		jobs.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				loaded = false;
				// The list is cleared before loaded is set again, so the removal events are
				// ignored by the page listener.
				listErrors.removeAllElements();
				if(jobs.getSelectedIndex() != -1) {
					Job temp = listJob.getElementAt(jobs.getSelectedIndex());
					// One "ok" entry per processed page; with start page 5 and 3 pages processed,
					// pages 5, 6 and 7 take indices 0 to 2.
					for (int i = temp.getStartPage(); i < temp.getStartPage() + temp.getResult().getPageProcessCount(); i++) {
						listErrors.addElement(new Error(i, "ok", 0));
					}
					// Each recorded error replaces the entry at its page minus the start page, so
					// an error on page 6 with start page 5 lands at index 1.
					for (int i = 0; i < temp.getResult().getErrors().size(); i++) {
						listErrors.setElementAt(temp.getResult().getErrors().getElementAt(i),
								(temp.getResult().getErrors().getElementAt(i).getErrorPageNumber()
										- temp.getStartPage()));
					}
					currentPage = temp.getStartPage();
				}
				loaded = true;
				// Selecting the first page after loaded is true makes its image load straight
				// away.
				errors.setSelectedIndex(0);
			}
		});
		errors.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				if (loaded) {
					// For index 2 and start page 5 this gives page 7, read from "<image
					// folder>/<source name>7.jpg".
					currentPage = errors.getSelectedIndex() + listJob.getElementAt(jobs.getSelectedIndex()).getStartPage();
					BufferedImage i;
					// The previous page's image is taken away first, so a page whose image cannot
					// be read shows none.
					image.setIcon(null);
					try {
						i = ImageIO.read(new File(ServiceConfig.image + "/"
								+ listJob.getElementAt(jobs.getSelectedIndex()).getPDFSource().getName() + currentPage
								+ ".jpg"));
						// The copy is half the width and height, so a 1000 by 800 page becomes 500
						// by 400, drawn with quality rendering.
						BufferedImage temp = new BufferedImage(i.getWidth() / 2, i.getHeight() / 2,
								BufferedImage.TYPE_INT_ARGB_PRE);
						Graphics2D g2d = temp.createGraphics();
						g2d.addRenderingHints(new RenderingHints(RenderingHints.KEY_RENDERING,
								RenderingHints.VALUE_RENDER_QUALITY));
						g2d.drawImage(i, 0, 0, i.getWidth() / 2, i.getHeight() / 2, null);
						g2d.dispose();
						image.setIcon(new ImageIcon(temp));
					} catch (IOException e2) {
						e2.printStackTrace();
					}
				}
			}
		});

	}

	@Override
	public void actionPerformed(ActionEvent event) {
		switch (event.getActionCommand()) {
		case "Open Pdf":
			try {
				if(jobs.getSelectedIndex() != -1) {
					// The stamped PDF is looked up by the source file's name inside the
					// destination folder.
					MacroMethods.openPdf(new File(ServiceConfig.destination.getPath() + "/"
							+ listJob.getElementAt(jobs.getSelectedIndex()).getPDFSource().getName()));
				}else {
					JOptionPane.showMessageDialog(null, "No result selected", "impossible operation",
							JOptionPane.WARNING_MESSAGE);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				JOptionPane.showMessageDialog(null, e1.getMessage(), "impossible operation",
						JOptionPane.WARNING_MESSAGE);
			}
			break;
		case "Open ScreenShot":
			try {
				// Searches the job's errors for one on the selected page; i is incremented after
				// the match, so the matching error is at i - 1.
				if(errors.getSelectedIndex() != -1) {
					boolean found = false;
					int i = 0;
					DefaultListModel<Error> temp = listJob.getElementAt(jobs.getSelectedIndex()).getResult().getErrors();
					while (i < temp.size() && !found) {
						found = (temp.get(i).getErrorPageNumber() == (errors.getSelectedIndex()
								+ listJob.getElementAt(jobs.getSelectedIndex()).getStartPage()));
						i++;
					}
					if (found) {
						MacroMethods.openPdf(temp.get(i - 1).getScreen());
					} else {
						JOptionPane.showMessageDialog(null, "Not an error", "impossible operation",
								JOptionPane.WARNING_MESSAGE);
					}
				}else {
					JOptionPane.showMessageDialog(null, "No result selected", "impossible operation",
							JOptionPane.WARNING_MESSAGE);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				JOptionPane.showMessageDialog(null, e1.getMessage(), "impossible operation",
						JOptionPane.WARNING_MESSAGE);
			}
			break;
		case "Correction done":
			FilenameFilter filterXML = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(".xml");
				}
			};
			// delete all xml in the job folder
			File folder = ServiceConfig.job;
			File[] children = folder.listFiles(filterXML);
			for (int i = 0; i < children.length; i++) {
				System.out.println(children[i].delete());
			}
			// delete all xml in the Result folder
			folder = new File("Result");
			children = folder.listFiles(filterXML);
			for (int i = 0; i < children.length; i++) {
				System.out.println(children[i].delete());
			}
			// delete all xml in the image folder
			folder = ServiceConfig.image;
			children = folder.listFiles(filterXML);
			for (int i = 0; i < children.length; i++) {
				System.out.println(children[i].delete());
			}
			dispose();
			break;
		case "Cancel":
			// The manage window is reopened with the job list loaded here, then this window
			// closes.
			new WindowManageJobs(listJob);
			dispose();
			break;
		case "Report a problem":
			FilenameFilter filterJPG = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(".jpg");
				}
			};
			try {
				// Create folder
				File dest = ServiceConfig.image;
				// The Report folder is made beside the image folder, in its parent directory.
				File report = new File(dest.getParent() + "/Report");
				if (!report.exists()) {
					report.mkdir();
				}
				// Each report gets its own folder named "Image" plus the current date; colons are
				// replaced because Windows does not allow them in file names.
				dest = new File(dest.getParent() + "/Report/Image" + new Date().toString().replace(":", "_"));
				dest.mkdir();
				
				//Copy all image
				File folderI = ServiceConfig.image;
				// Only .jpg files in the image folder are copied, each keeping its name.
				File[] childrenI = folderI.listFiles(filterJPG);
				for (int i = 0; i < childrenI.length; i++) {
					ServiceProcess.copy(childrenI[i], new File(dest + "/" + childrenI[i].getName()));
				}
			} catch (ErrorException e) {
				JOptionPane.showMessageDialog(null, e.getMessage(), "error", JOptionPane.WARNING_MESSAGE);
			}
			break;
		default:
			JOptionPane.showMessageDialog(null, "An unknown event occurred");
		}
	}

}
