/*
 * Lists the stamping jobs held in a shared DefaultListModel and lets the user add, delete, update,
 * run and stop them, or move on to the results window. main loads the configuration, initializes
 * the controller and job services, turns every .xml file in the job folder into a Job through
 * Job.load, and passes that model to the constructor. Every button reports to actionPerformed,
 * which dispatches on the button text. Add and Update open WindowJob, which is given this window.
 * Choosing Results opens WindowResult and disposes this window, and dispose also stops the button
 * timer.
 */
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import org.apache.log4j.Logger;

/**
 * The window to manage the list of jobs.
 *
 */
public class WindowManageJobs extends JFrame implements ActionListener {
	private static Logger logger = Logger.getLogger(WindowManageJobs.class);
	private static final long serialVersionUID = 1L;

	/**
	 * The selection in this list is what Delete and Update act on.
	 */
	private JList<Job> jobs;
	/**
	 * Held by reference, not copied, so elements added through add or by the caller's code show in
	 * the list.
	 */
	private DefaultListModel<Job> jobList;
	private JButton launch;
	private JButton stop;
	/**
	 * Keeps the enabled state of Run and Stop in step with the controller; created in the
	 * constructor and stopped in dispose.
	 */
	private Timer timer;

	/**
	 * To initialize the window in the main class.
	 */
	public WindowManageJobs(DefaultListModel<Job> jobList) {
		// On declare tous les boutons
		JLabel text1 = new JLabel("Jobs:");
		JButton ajouter = new JButton("Add Job");
		JButton suprimer = new JButton("Delete Job");
		JButton update = new JButton("Update Job");

		JButton result = new JButton("Results");
		launch = new JButton("Run");
		stop = new JButton("Stop");

		this.jobList = jobList;
		jobs = new JList<Job>(jobList);
		JScrollPane listjobs = new JScrollPane(jobs);
		// Each row shows source file, stamp file and page range, for example "a.pdf <= s.pdf p 3
		// to 7"; a null last page gives "a.pdf <= s.pdf || p 3 to end".
		jobs.setCellRenderer(new ListCellRenderer<Job>() {
			protected DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();

			@Override
			public Component getListCellRendererComponent(JList<? extends Job> list, Job job, final int index,
					boolean isSelected, boolean cellHasFocus) {
				// Delegating to the default renderer keeps the selection colours and focus border;
				// the cast holds because DefaultListCellRenderer is a JLabel.
				JLabel renderer = (JLabel) defaultRenderer.getListCellRendererComponent(list, job, index, isSelected,
						cellHasFocus);
				if(job.getLastPage() != null) {
					renderer.setText(job.getPDFSource().getName() + " <= " + job.getPDFStamp().getName() + " p "
							+ job.getStartPage() + " to " + job.getLastPage());
				}else {
					renderer.setText(job.getPDFSource().getName() + " <= " + job.getPDFStamp().getName() + " || p "
							+ job.getStartPage() + " to end");
				}
				return renderer;
			}
		});
		// Stop starts disabled and is only turned on once the timer sees the controller as not
		// finished.
		stop.setEnabled(false);
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setAutoCreateGaps(true);
		layout.setAutoCreateContainerGaps(true);
		// Horizontally: the label, then a column with the list above the Run, Stop and Results
		// row, then a column of the Add, Delete and Update buttons.
		layout.setHorizontalGroup(layout.createSequentialGroup().addComponent(text1).addGroup(layout
				.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(listjobs).addGroup(layout
						.createSequentialGroup().addComponent(launch).addComponent(stop).addComponent(result)))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout
						.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(ajouter)
						.addComponent(suprimer).addComponent(update))));
		// Gives the three side buttons the same width.
		layout.linkSize(SwingConstants.HORIZONTAL, new Component[] { ajouter, suprimer, update });
		// Vertically: the label, list and side-button stack share the top row, and the Run, Stop
		// and Results row sits below, aligned on baseline.
		layout.setVerticalGroup(layout.createSequentialGroup().addGroup(layout
				.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(text1).addComponent(listjobs)
				.addGroup(layout.createSequentialGroup().addComponent(ajouter).addComponent(suprimer)
						.addComponent(update)))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(launch)
						.addComponent(stop).addComponent(result)));
		// On arrange tout ça
		setTitle("Manage jobs"); // On donne un titre
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE); // On dit à l'application de se fermer lors du clic sur la croix
		setSize(600, 250); // On donne une taille
		setLocationRelativeTo(null); // On centre
		setVisible(true); // On rend visible

		// On ajoute les action
		ajouter.addActionListener(this);
		suprimer.addActionListener(this);
		update.addActionListener(this);
		launch.addActionListener(this);
		stop.addActionListener(this);
		result.addActionListener(this);
		// Every second, syncs the Run and Stop buttons with whether the controller has finished.
		// This Swing timer runs on the Swing event thread, and dispose() stops it.
		timer = new Timer(1000, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (ServiceController.isFinish()) {
					launch.setEnabled(true);
					stop.setEnabled(false);
				} else {
					launch.setEnabled(false);
					stop.setEnabled(true);
				}
			}
		});
		// A zero initial delay makes the first sync happen at once instead of one second after
		// opening.
		timer.setInitialDelay(0);
		timer.start();
	}

	/**
	 * Stops the timer of the buttons with the window.
	 */
	@Override
	public void dispose() {
		// Stopping the timer first means it no longer fires for a disposed window.
		timer.stop();
		super.dispose();
	}

	public DefaultListModel<Job> getJobList() {
		return jobList;
	}

	/**
	 * The JList listens to this model, so the new job appears at the end of the list without
	 * further calls.
	 */
	public void add(Job job) {
		jobList.addElement(job);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// A JButton's action command defaults to its text, so each case label must match a button
		// label exactly.
		switch (e.getActionCommand()) {
		case "Add Job":
			new WindowJob(this);
			break;
		case "Delete Job":
			if (jobs.isSelectionEmpty()) {
				JOptionPane.showMessageDialog(null, "No job selected", "impossible operation",
						JOptionPane.WARNING_MESSAGE);
			} else {
				int n = JOptionPane.showConfirmDialog(null, "Are you sure you want to delete this job?", "Delete",
						JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				// The job's file is deleted before the list entry is removed, because the selected
				// index is read again for the removal.
				if (n == JOptionPane.YES_OPTION) {
					jobList.getElementAt(jobs.getSelectedIndex()).getjobFile().delete();
					jobList.remove(jobs.getSelectedIndex());
				}
			}
			break;
		case "Update Job":
			if (jobs.isSelectionEmpty()) {
				JOptionPane.showMessageDialog(null, "No job selected", "impossible operation",
						JOptionPane.WARNING_MESSAGE);
			} else {
				new WindowJob(this, jobs.getSelectedValue());
			}
			break;
		case "Run":
			if (jobList.isEmpty()) {
				JOptionPane.showMessageDialog(null, "No job to execute", "impossible operation",
						JOptionPane.WARNING_MESSAGE);
			} else {
				// Buttons are switched before the run starts, so they show the running state
				// before the next timer tick.
				launch.setEnabled(false);
				stop.setEnabled(true);
				// Every entry in the image folder is deleted before a run, with no name filter.
				File folder = ServiceConfig.image;
				File[] children = folder.listFiles();
				for (int i = 0; i < children.length; i++) {
					children[i].delete();
				}
				ServiceController sc = new ServiceController();
				sc.run();
			}
			break;
		case "Stop":
			// Whatever the answer, the buttons are set back to idle below; the next timer tick
			// then resets them from ServiceController.isFinish().
			int n = JOptionPane.showConfirmDialog(null, "Are you sure you want to stop the stamping?", "Stop",
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (n == JOptionPane.YES_OPTION) {
				ServiceController sc = new ServiceController();
				sc.stop();
			}
			launch.setEnabled(true);
			stop.setEnabled(false);
			break;
		case "Results":
			new WindowResult();
			this.dispose();
			break;
		default:
			JOptionPane.showMessageDialog(null, "Unkonwn event happended :/");
		}
	}

	/**
	 * To initialize the window in the main class.
	 */
	public static void main(String[] args) {
		// ServiceConfig.load runs both before and after the controller and job service are
		// initialized.
		ServiceConfig.load();
		ServiceController.init();
		ServiceJob.init();
		ServiceConfig.load();
		FilenameFilter filterXML = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// The match is case-sensitive, so only names ending in lowercase ".xml" are
				// loaded.
				return name.endsWith(".xml");
			}
		};
		// On importe les job dans la liste
		DefaultListModel<Job> l = new DefaultListModel<Job>();
		File repertoire = ServiceConfig.job;
		File[] children = repertoire.listFiles(filterXML);
		// Jobs enter the list in the order listFiles returns, which the File API does not define.
		for (int i = 0; i < children.length; i++) {
			l.addElement(Job.load(children[i]));
		}
		new WindowManageJobs(l);
	}

}
