import java.io.File;
import java.io.FilenameFilter;

import org.apache.log4j.Logger;

/**
 * The thread that runs the jobs of the job folder, one after the other.
 */
public class Run extends Thread {
	private static Logger logger = Logger.getLogger(Run.class);

	/**Set to stop the run between two steps*/
	public static boolean stopped = false;

	@Override
	public void run() {
		// Only names ending in .xml are run; listFiles gives them in no fixed order.
		File[] children = ServiceConfig.job.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".xml");
			}
		});
		// stopped is read before each job, so a stop lets the job in progress finish.
		for (int i = 0; i < children.length && !stopped; i++) {
			// each run of a job starts from an empty result
			new StampleProcess().processJob(new ServiceJob().load(children[i]));
		}
		logger.info("run finished");
	}
}
