import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The configuration, read from the file config.properties of the working folder: the folders of
 * the program and the viewer program that MacroMethods starts.
 */
public class ServiceConfig {
	private static Logger logger = Logger.getLogger(ServiceConfig.class);

	/**The source PDFs*/
	public static File source;
	/**One sub-folder per stamp type, each holding stamp PDFs*/
	public static File stamp;
	/**The stamped copies*/
	public static File destination;
	/**The captures and page images*/
	public static File image;
	/**The job XML files*/
	public static File job;
	/**The viewer program*/
	public static String viewer;

	/**
	 * Reads the configuration file and creates the folders that do not exist
	 */
	public static void load() {
		Properties config = new Properties();
		try {
			// Read from the working folder; when it is missing, the error is logged and every
			// folder takes its default name.
			FileInputStream in = new FileInputStream("config.properties");
			config.load(in);
			in.close();
		} catch (IOException e) {
			logger.error("an error occurred while reading config.properties : " + e.getMessage());
		}
		source = folder(config.getProperty("source", "Source"));
		stamp = folder(config.getProperty("stamp", "Stamp"));
		destination = folder(config.getProperty("destination", "Destination"));
		image = folder(config.getProperty("image", "Image"));
		job = folder(config.getProperty("job", "Job"));
		// No default: without a viewer key this stays null and no viewer can be started.
		viewer = config.getProperty("viewer");
	}

	private static File folder(String path) {
		// mkdirs returns false when the folder already exists, so its result is not checked.
		File folder = new File(path).getAbsoluteFile();
		folder.mkdirs();
		return folder;
	}
}
