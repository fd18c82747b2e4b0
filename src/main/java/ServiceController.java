/**
 * Starts and stops the run of the jobs. Its state is static, as the window makes a new controller
 * for each click.
 */
public class ServiceController {
	private static Run run;

	/**
	 * Creates the folders of the run and clears the stop
	 */
	public static void init() {
		// Both paths are relative to the working folder, apart from the configured image folder.
		new java.io.File("../Temp").mkdirs();
		new java.io.File("Image").mkdirs();
		Run.stopped = false;
	}

	/**@return true when a stop was asked */
	public static boolean isStop() {
		return Run.stopped;
	}

	/**@return true when no run is going on */
	public static boolean isFinish() {
		return run == null || !run.isAlive();
	}

	/**
	 * Runs the jobs of the job folder in the background
	 */
	public void run() {
		// Cleared before the thread starts, so a stop left from an earlier run does not end this
		// one at once.
		Run.stopped = false;
		run = new Run();
		run.start();
	}

	/**
	 * Asks the run to stop between two steps
	 */
	public void stop() {
		Run.stopped = true;
	}
}
