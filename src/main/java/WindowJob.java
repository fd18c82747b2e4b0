/*
 * A Swing form for adding a new job or editing an existing one, depending on which constructor is
 * called. createInterface fills three combo boxes: PDFs from ServiceConfig.source not yet used by
 * another job, stamp-type folders from ServiceConfig.stamp, and the PDFs in the selected
 * stamp-type folder. When editing, it also preselects and fills in the job's stored values, then
 * lays out and shows the window. actionPerformed handles the buttons and stamp-type changes.
 * Validate copies the form into the job, saves it and hands a new job to the manager. The creation
 * flag guards every read of job, which stays null until Validate when creating.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;

public class WindowJob extends JFrame implements ActionListener {

	private static final long serialVersionUID = 1L;
	/**
	 * Supplies the existing jobs so their PDFs can be left out, and receives a job created here.
	 */
	private WindowManageJobs manager;

	/**
	 * Null in creation mode until Validate builds a new Job.
	 */
	private Job job;
	/**
	 * Set only by the constructors; checked before any use of job.
	 */
	private boolean creation;

	private JComboBox <File> pdfListe;
	private JComboBox <File> stampType;
	private JComboBox <File> stamps;

	private JTextField firstPageField;
	private JTextField lastPageField;
	private JTextField parameter1Field;
	private JTextField parameter2Field;
	private JTextField parameter3Field;
	private JTextField parameter4Field;
	private JTextField parameter5Field;

	/**
	 * The suffix test is case-sensitive, so a file ending in ".PDF" is not listed.
	 */
	private FilenameFilter filterPDF = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String name) {
			return name.endsWith(".pdf");
		}
	};

	/**
	 * Each subfolder of the stamp folder is one stamp type.
	 */
	private FileFilter filterRep = new FileFilter() {
		@Override
		public boolean accept(File pathname) {
			return pathname.isDirectory();
		}
	};

	/**
	 * Edit mode: the form is filled from the given job, and Validate updates that same object.
	 */
	public WindowJob(WindowManageJobs manager, Job job){
		super();

		this.manager=manager;
		this.job=job;
		creation =false;

		createInterface();
	}

	/**
	 * Creation mode: job is left null and the first page field starts at 1.
	 */
	public WindowJob(WindowManageJobs manager){
		super();

		this.manager=manager;
		creation =true;

		createInterface();
	}

	/**
	 * Builds and shows the whole window. Listeners are registered last, so selecting stored values
	 * while filling the form fires no events.
	 */
	void createInterface(){
		//Create components
		JLabel text0 = new JLabel("Pdf:");
		JLabel text1 = new JLabel("Stamp Type:");
		JLabel text2 = new JLabel("Stamp:");
		JLabel text3 = new JLabel("First page number:");
		JLabel text4 = new JLabel("Last page number:");
		JLabel text5 = new JLabel("Parameter 1:");
		JLabel text6 = new JLabel("Parameter 2:");
		JLabel text7 = new JLabel("Parameter 3:");
		JLabel text8 = new JLabel("Parameter 4:");
		JLabel text9 = new JLabel("Parameter 5:");

		JButton validate = new JButton("Validate");
		JButton cancel = new JButton("Cancel");
		JButton open1 = new JButton("Open Source");
		JButton open2 = new JButton("Open Stamp");


		firstPageField=new JTextField();
		lastPageField=new JTextField();
		parameter1Field=new JTextField();
		parameter2Field=new JTextField();
		parameter3Field=new JTextField();
		parameter4Field=new JTextField();
		parameter5Field=new JTextField();

		//Box
		//Pdf List
		File repertoire = ServiceConfig.source;
		File[] children = repertoire.listFiles(filterPDF);
		pdfListe = new JComboBox<File>(children);
		//Remove Already in the list
		DefaultListModel<Job> l = manager.getJobList();
		// Removes every PDF that another job already uses; in edit mode the job's own PDF is kept
		// and selected. Example: jobs use a.pdf and b.pdf, editing the b.pdf job, folder holds a,
		// b, c: the list ends as b, c with b selected.
		for(int i=0;i<l.size();i++)
		{
			// Entries are matched with File.equals, so the same file reached by two different
			// paths is not treated as a duplicate.
			for(int j=0;j<pdfListe.getItemCount();j++)
			{
				// Removing an item moves the later ones up one place, so j steps back to check the
				// entry that took its place.
				if(pdfListe.getItemAt(j).equals(l.get(i).getPDFSource())) 
				{if(creation||!l.get(i).getPDFSource().equals(job.getPDFSource())) {pdfListe.removeItemAt(j--);}
				else {pdfListe.setSelectedIndex(j);}}
			}
		}

		//StampTypeList
		repertoire=ServiceConfig.stamp;
		children = repertoire.listFiles(filterRep);
		stampType = new JComboBox<File>(children);
		// The stored stamp type is matched with File.equals; if none matches, the box keeps its
		// default selection.
		if(!creation)
		{
			for(int j=0;j<stampType.getItemCount();j++)
			{
				if(stampType.getItemAt(j).equals(job.getPDFStampType())) {stampType.setSelectedIndex(j);}
			}
		}

		//Stamp List
		if(stampType.getSelectedIndex()!=-1)
		{
			// The stamp list is built from the stamp-type folder selected after the preselection
			// above; with no stamp types, an empty box is made instead.
			children = ((File) stampType.getSelectedItem()).listFiles(filterPDF);
			stamps = new JComboBox<File>(children);
			if(!creation)
			{
				for(int j=0;j<stamps.getItemCount();j++)
				{
					if(stamps.getItemAt(j).equals(job.getPDFStamp())) {stamps.setSelectedIndex(j);}
				}
			}
		}
		else {
			stamps = new JComboBox<File>();
		}

		//Set list
		pdfListe.setRenderer(new ListCellRenderer<File>() {
			// Shows only the file name instead of the full path, and colours blue the entry whose
			// name matches the edited job's PDF, darker when selected. Matching is by name, not
			// path.
			protected DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();

			@Override
			public Component getListCellRendererComponent(JList<? extends File> list, File value, int index,boolean isSelected, boolean cellHasFocus) {
				JLabel renderer = (JLabel) defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if(value!=null)
				{
					if(!creation&&value.getName().equals(job.getPDFSource().getName()))
					{
						if(isSelected) {
						    renderer.setBackground(new Color(100, 100, 255));
						}
						else {
						    renderer.setBackground(new Color(150, 150, 255));
						}
					}
					renderer.setText(value.getName());
				}
				return renderer;
			}
		});
		//Set list
		stampType.setRenderer(new ListCellRenderer<File>() {
			// Same display rule as the PDF list, matched against the job's stamp type folder name.
			protected DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();

			@Override
			public Component getListCellRendererComponent(JList<? extends File> list, File value, int index,boolean isSelected, boolean cellHasFocus) {
				JLabel renderer = (JLabel) defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if(value!=null)
				{
					if(!creation&&value.getName().equals(job.getPDFStampType().getName()))
					{
						if(isSelected) {
						    renderer.setBackground(new Color(100, 100, 255));
						}
						else {
						    renderer.setBackground(new Color(150, 150, 255));
						}
					}
					renderer.setText(value.getName());
				}
				return renderer;
			}
		});
		//Set list
		stamps.setRenderer(new ListCellRenderer<File>() {
			// Same display rule, matched against the job's stamp file name.
			protected DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();

			@Override
			public Component getListCellRendererComponent(JList<? extends File> list, File value, int index,boolean isSelected, boolean cellHasFocus) {
				JLabel renderer = (JLabel) defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if(value!=null)
				{
					if(!creation&&value.getName().equals(job.getPDFStamp().getName()))
					{
						if(isSelected) {
						    renderer.setBackground(new Color(100, 100, 255));
						}
						else {
						    renderer.setBackground(new Color(150, 150, 255));
						}
					}
					renderer.setText(value.getName());
				}
				return renderer;
			}
		});



		//If not a creation the boxes and fields are full
		if(!creation)
		{
			// A null last page leaves the field blank, which Validate reads back as null.
			firstPageField.setText(job.getStartPage()+"");
			if(job.getLastPage()!=null) {lastPageField.setText(job.getLastPage()+"");}
			parameter1Field.setText(job.getParameter1());
			parameter2Field.setText(job.getParameter2());
			parameter3Field.setText(job.getParameter3());
			parameter4Field.setText(job.getParameter4());
			parameter5Field.setText(job.getParameter5());
		}
		else {firstPageField.setText("1");}


		//Positionning elements on frame
		GroupLayout layout = new GroupLayout(getContentPane());
		// Three columns (labels, inputs, open buttons) side by side; the vertical group puts each
		// label, its input and any button on a shared baseline row.
		getContentPane().setLayout(layout);
		layout.setAutoCreateGaps(true);
		layout.setAutoCreateContainerGaps(true);

		layout.setHorizontalGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(text0)
						.addComponent(text1)
						.addComponent(text2)
						.addComponent(text3)
						.addComponent(text4)
						.addComponent(text5)
						.addComponent(text6)
						.addComponent(text7)
						.addComponent(text8)
						.addComponent(text9)
						.addComponent(validate))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(pdfListe)
						.addComponent(stampType)
						.addComponent(stamps)
						.addComponent(firstPageField)
						.addComponent(lastPageField)
						.addComponent(parameter1Field)
						.addComponent(parameter2Field)
						.addComponent(parameter3Field)
						.addComponent(parameter4Field)
						.addComponent(parameter5Field)
						.addComponent(cancel))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(open1)
						.addComponent(open2)));

		layout.setVerticalGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(text0)
						.addComponent(pdfListe)
						.addComponent(open1))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(text1)
						.addComponent(stampType))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(text2)
						.addComponent(stamps)
						.addComponent(open2))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(text3)
						.addComponent(firstPageField))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(text4)
						.addComponent(lastPageField))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(text5)
						.addComponent(parameter1Field))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(text6)
						.addComponent(parameter2Field))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(text7)
						.addComponent(parameter3Field))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(text8)
						.addComponent(parameter4Field))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(text9)
						.addComponent(parameter5Field))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(validate)
						.addComponent(cancel)));

		//Display windows
		this.setTitle(creation ? "Add a new Job" : "Update the Job");
		this.pack();
		// Replaces the size just computed by pack with a fixed 600 by 375.
		this.setSize(600, 375);
		this.setLocationRelativeTo(null);
		this.setVisible(true);


		// stampType's events arrive with the command "comboBoxChanged", which refills the stamp
		// list.
		validate.addActionListener(this);
		cancel.addActionListener(this);
		stampType.addActionListener(this);
		open1.addActionListener(this);
		open2.addActionListener(this);
	}



	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Button events carry their label text as the command, so renaming a button means changing
		// the matching case here. A command matching no case falls through to the message at the
		// end.
		switch (e.getActionCommand()) {
		case "Validate":
			// A fresh Job is built on each Validate in creation mode; a failed check returns
			// before it is saved or added.
			if(creation) {job = new Job();}
			// Only the first page is required; a blank last page is allowed.
			if(firstPageField.getText().isEmpty())
			{
				JOptionPane.showMessageDialog(null
						, "You have to set the fist and last page"
						, "Impossible operation"
						, JOptionPane.WARNING_MESSAGE);
				return;
			}
			// An index of -1 means the box is empty or has no selection.
			if(stampType.getSelectedIndex()==-1||stamps.getSelectedIndex()==-1||pdfListe.getSelectedIndex()==-1)
			{
				JOptionPane.showMessageDialog(null
						, "You have to select all files to use"
						, "Impossible operation"
						, JOptionPane.WARNING_MESSAGE);
				return;
			}
			try {
				// Both page numbers are read before the job is changed, so a wrong number leaves it
				// as it was. An empty last page means to the end of the document.
				int startPage = Integer.parseInt(firstPageField.getText());
				Integer lastPage = null;
				if(!lastPageField.getText().isEmpty())
				{lastPage = Integer.parseInt(lastPageField.getText());
				
				}
				// Runs only after both page numbers have parsed.
				job.setPDFSource((File) pdfListe.getSelectedItem());  
				job.setPDFStampType((File) stampType.getSelectedItem());
				job.setPDFStamp((File) stamps.getSelectedItem());
				
				job.setStartPage(startPage);
				job.setLastPage(lastPage);
				job.setParameter1(parameter1Field.getText());
				job.setParameter2(parameter2Field.getText());
				job.setParameter3(parameter3Field.getText());
				job.setParameter4(parameter4Field.getText());
				job.setParameter5(parameter5Field.getText());
				// An edited job is already in the manager's list, so only a created job is added.
				job.save();
				if(creation) {manager.add(job);}

				// Closing the window happens only after a successful save.
				this.dispose();
				return;
			}
			catch(NumberFormatException er )
			{
				JOptionPane.showMessageDialog(null
						, "Page numbers are integers."
						, "Impossible operation"
						, JOptionPane.WARNING_MESSAGE);
			}
			// After the parse error the window stays open for correction.
			return;


		case "Cancel":
			this.dispose();
			return;
		case "Open Source":try {
			// Any exception from opening is printed and shown as a warning; the window stays open.
			MacroMethods.openPdf(pdfListe.getItemAt(pdfListe.getSelectedIndex()));
		} catch (Exception e1) {
			e1.printStackTrace();
			JOptionPane.showMessageDialog(null, e1.getMessage(), "impossible operation", JOptionPane.WARNING_MESSAGE);
		}return;
		case "Open Stamp":try {
			// Opens the selected stamp, with the same error handling as the source.
			MacroMethods.openPdf(stamps.getItemAt(stamps.getSelectedIndex()));
		} catch (Exception e1) {
			e1.printStackTrace();
			JOptionPane.showMessageDialog(null, e1.getMessage(), "impossible operation", JOptionPane.WARNING_MESSAGE);
		}return;
		// Only stampType has this command. The old stamps are removed first, so the list holds
		// only the new folder's PDFs.
		case "comboBoxChanged":
			stamps.removeAllItems();
			File[] l = ((File) stampType.getSelectedItem()).listFiles(filterPDF);
			for(int i=0;i<l.length;i++) {stamps.addItem(l[i]);}
			return;
		}
		// Reached only when the command matched no case above.
		JOptionPane.showMessageDialog(null,"Unkonwn event happended :/");
	}
}
