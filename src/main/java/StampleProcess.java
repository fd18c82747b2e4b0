/*
 * Stamps a PDF by driving a desktop PDF viewer through MacroMethods, with screen captures used to
 * see the result. A working copy of the stamp file gets the job's ##ParameterN## values on each
 * stamp page and is saved. Each stamp's size is then measured by diffing its page against the
 * blank last page. Then, for each page of a copy of the source PDF, processJob scans a capture for
 * a free spot, pastes the stamp from the clipboard, corrects the view rotation if needed, drags
 * the stamp into place and checks where it landed. ServiceProcess.cpt is a shared counter that
 * prefixes capture file names, the stop flag is refreshed at checkpoints, and job.getResult() is
 * saved after every page.
 */
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

/**
 * Holds the stop flag exposed through isStop and setStop; all stamping work happens inside
 * processJob.
 */
public class StampleProcess {

	/**
	 * Overwritten with ServiceController.isStop() || Run.stopped at each checkpoint in processJob,
	 * so a value given to setStop lasts only until the next refresh.
	 */
	private boolean stop = false;
	/**
	 * Created anew at the start of each processJob call and used for every viewer action and
	 * capture in it.
	 */
	private MacroMethods macroMethods;
	static Logger logger = Logger.getLogger(StampleProcess.class.getName());

	/**
	 * Results go only into job.getResult(): page counts, per-page errors and a general error.
	 * ErrorExceptions raised while handling a page are caught inside the page loop, and those
	 * raised during setup are caught by the outer handler.
	 */
	public void processJob(Job job) {
		logger.info("stamping start : " + job.getjobFile().getName());
		logger.info("loading file");
		/* début du traitement */
		int pageErrorCount = 0;
		int pageProcessCount = 0;
		// The page loop starts at this page; pages before it are never opened or counted.
		int firstPageNumber = job.getStartPage();
		// Scan steps and margin, all in pixels of the cropped capture: hstep is the smallest
		// leftward move, vstep the upward move per row, and marge keeps candidates away from the
		// top and bottom edges.
		int hstep = 5;
		int vstep = 5;
		int marge = 15;
		boolean stamplePlaceFound;
		ArrayList<Stamp> stampList = new ArrayList<Stamp>();
		// Capture of the stamp file's blank last page, cropped to the page area; each stamp page
		// is diffed against it to get that stamp's rectangle.
		BufferedImage white = null;
		// Stamp page number currently held in the clipboard; 0 until the first load in the page
		// loop sets it to 1, and compared against the chosen stamp to decide whether a reload is
		// needed.
		int stamplePageInClipboard = 0;
		BufferedImage before;
		BufferedImage screen;
		ColorModel cm;
		BufferedImage searchLog;
		int currentStamplePage;
		int currentPage = 0;
		int width;
		int height;
		int x;
		int y;
		// Best candidate seen during one search pass, across every stamp page tried.
		int bestPlaceX, bestPlaceY, bestPlaceStamp;
		// Starts at 0.0 and is replaced only by a strictly higher score, so when every score is 0
		// the fallback is position (0,0) with stamp 1.
		double bestPlaceVal;
		// Whether the source and stamp documents are open in the viewer; both are cleared whenever
		// the viewer is killed, so the next page reopens them.
		boolean pdfIsOpen = false;
		boolean pdfStampleIsOpen = false;
		int lastPageNumber;
		int stampleLastPageNumber;
		// Filled only when the job gives its own last page, to clamp it.
		int documentLastPageNumber = 0;
		// False means the next ErrorException on a page leads to one retry of that page; true
		// means it is recorded as a page error and the page is skipped.
		boolean retryMode = false;
		String information;
		int nbTryOnPage = 0;
		job.getResult().setResultFile(job.getResultFile());
		job.getResult().setStartJobDateTime(new Date());
		// When a stop is already requested, nothing runs and the result is never saved, because
		// the final save sits inside this check.
		stop = ServiceController.isStop() || Run.stopped;
		if (!stop) {
			try {
				macroMethods = new MacroMethods();
				// Ends any running viewer process before the stamp file is opened.
				macroMethods.killAcrobat();
				logger.info("loading stamp file");
				// The stamp is copied into ../Temp (relative to the working directory), so the
				// placeholder edits and saves below change only this copy.
				File stamp = new File("../Temp/" + job.getPDFStamp().getName());
				ServiceProcess.copy(job.getPDFStamp(), stamp);
				logger.info("opening stamp file");
				macroMethods.openPdf(stamp);
				// Full screen makes the page fill the display, which the captures and
				// ServiceProcess.dimension rely on.
				macroMethods.sendFullScreen();
				logger.info("getting stamp last page");
				// The returned image is not used; the file keeps a trace of the screen before the
				// page count is read.
				macroMethods.screenCapture(null, new File(ServiceConfig.image
						.getPath()
						+ "/"
						+ ServiceProcess.cpt
						+ job.getPDFSource().getName()
						+ "_"
						+ new Date().toString().replace(":", "_")
						+ "___(screenCaptureGetLastPageNumber).jpg"));
				// Incremented after each capture so the next file name gets a new prefix.
				ServiceProcess.cpt++;
				// The viewer returns the page count as text; non-numeric text makes parseInt throw
				// a NumberFormatException.
				stampleLastPageNumber = Integer.parseInt(macroMethods
						.getLastPageNumber());
				logger.info("change parameters");
				// The last page of the stamp file is the blank reference, so only pages 1 to
				// last-1 are stamps; a 4-page stamp file gives 3 stamps. Each of the five
				// placeholders is replaced with the job's matching parameter.
				for (currentStamplePage = 1; currentStamplePage <= stampleLastPageNumber - 1; currentStamplePage++) {
					information = macroMethods
							.getTextInsideStample(currentStamplePage);
					information = information.replace("##Parameter1##",
							job.getParameter1());
					information = information.replace("##Parameter2##",
							job.getParameter2());
					information = information.replace("##Parameter3##",
							job.getParameter3());
					information = information.replace("##Parameter4##",
							job.getParameter4());
					information = information.replace("##Parameter5##",
							job.getParameter5());
					macroMethods.setTextInsideStample(currentStamplePage,
							information);
				}
				logger.info("save stamp file");
				// Saving keeps the substituted text, so later reloads of the stamp file paste the
				// filled-in stamps.
				macroMethods.sendSave();

				macroMethods.screenCapture(null,
						new File(ServiceConfig.image.getPath() + "/"
								+ ServiceProcess.cpt
								+ job.getPDFSource().getName() + "_"
								+ new Date().toString().replace(":", "_")
								+ "___(screenCaptureGotoLastPageNumber).jpg"));
				ServiceProcess.cpt++;

				// Moves to the blank last page and captures the whole screen as the reference
				// image.
				macroMethods.goToPageNumber(stampleLastPageNumber);
				macroMethods.sendFormMode();
				white = macroMethods.screenCapture(new Rectangle(Toolkit
						.getDefaultToolkit().getScreenSize()), new File(
						ServiceConfig.image.getPath() + "/"
								+ ServiceProcess.cpt
								+ job.getPDFSource().getName() + "_"
								+ new Date().toString().replace(":", "_")
								+ "___(screenCaptureBlankPage).jpg"));
				ServiceProcess.cpt++;
				// dim is the page area within the screen. Every later capture uses it, so all
				// coordinates below are relative to the page area, and dim's x and y are added
				// back whenever screen coordinates are needed.
				Rectangle dim = ServiceProcess.dimension(white);
				// Cropping makes white the same size as the later dim captures it is compared
				// with.
				white = white.getSubimage((int) dim.getX(),
						(int) dim.getY(), (int) dim.getWidth(),
						(int) dim.getHeight());
				logger.info("dimension of a page : X : "
						+ dim.getX()
						+ " | Y : "
						+ dim.getY()
						+ " | width : "
						+ dim.getWidth()
						+ " | height : "
						+ dim.getHeight());
				logger.info("reading stamp sizes");
				// compareImages returns the rectangle where a stamp page differs from the blank
				// page, which is the stamp's extent. Entries are added in page order, so stamp
				// page n is at index n-1, as later lookups with currentStamplePage - 1 expect.
				for (currentStamplePage = 1; currentStamplePage <= stampleLastPageNumber - 1; currentStamplePage++) {
					macroMethods.goToPageNumber(currentStamplePage);
					// the stamp size is the difference between its page and
					// the blank last page
					stampList
							.add(new Stamp(
									ServiceProcess
											.compareImages(
													macroMethods
															.screenCapture(
																	dim,
																	new File(
																			ServiceConfig.image
																					.getPath()
																					+ "/"
																					+ ServiceProcess.cpt
																					+ job.getPDFSource()
																							.getName()
																					+ "_"
																					+ new Date()
																							.toString()
																							.replace(
																									":",
																									"_")
																					+ "_"
																					+ currentStamplePage
																					+ "_(screenCapture).jpg")),
													white,
													new File(
															"Image/"
																	+ job.getPDFSource()
																			.getName()
																	+ "_"
																	+ new Date()
																			.toString()
																			.replace(
																					":",
																					"_")
																	+ "_"
																	+ currentStamplePage
																	+ "_(compareForStampSize).jpg"))));
					ServiceProcess.cpt++;

				}
				logger.info("closing stamp file");
				// The stamp file is closed and the viewer killed before the source is handled.
				macroMethods.sendCloseWindow();
				macroMethods.killAcrobat();
				logger.info("copying the pdf file");
				// The source is copied into the destination folder and every save goes to that
				// copy, which is the stamped output.
				File pdfSource = new File(ServiceConfig.destination.getPath()
						+ "/" + job.getPDFSource().getName());
				ServiceProcess.copy(job.getPDFSource(), pdfSource);

				logger.info("opening the destination pdf file");
				macroMethods.openPdf(pdfSource);
				macroMethods.sendFullScreen();
				logger.info("checking last page of pdf");
				// Without a job last page, the document's page count is used. A job last page is
				// clamped to that count: a job last page of 50 on a 30-page document gives 30.
				if (job.getLastPage() == null) {
					macroMethods.screenCapture(null, new File(
							ServiceConfig.image.getPath() + "/"
									+ ServiceProcess.cpt
									+ job.getPDFSource().getName() + "_"
									+ new Date().toString().replace(":", "_")
									+ "___(screenCaptureGetLastPageNumber).jpg"));
					ServiceProcess.cpt++;
					lastPageNumber = Integer.parseInt(macroMethods
							.getLastPageNumber());
				} else {
					macroMethods.screenCapture(null, new File(
							ServiceConfig.image.getPath() + "/"
									+ ServiceProcess.cpt
									+ job.getPDFSource().getName() + "_"
									+ new Date().toString().replace(":", "_")
									+ "___(screenCaptureGetLastPageNumber).jpg"));
					ServiceProcess.cpt++;
					lastPageNumber = job.getLastPage();
					documentLastPageNumber = Integer.parseInt(macroMethods.getLastPageNumber());
					if (lastPageNumber > documentLastPageNumber) {
						logger.warn("last page is superior to number of page");
						lastPageNumber = documentLastPageNumber;
					}
				}
				logger.info("last page : " + lastPageNumber);

				// Only the source window is closed here; the page loop reopens both documents.
				macroMethods.sendCloseWindow();
				currentPage = firstPageNumber;
				stop = ServiceController.isStop() || Run.stopped;
				// Kept across pages: once a pasted stamp shows a rotated aspect ratio, this flips,
				// and every later reopen of the source applies a left rotation while it is true.
				boolean rotatePageMode = false;
				// Labelled so that a stop detected deep in the search can leave the whole page
				// loop at once.
				pages: while (currentPage <= lastPageNumber && !stop) {
					logger.info("page " + currentPage);
					try {
						// Opens the stamp file on page 1 in form mode and copies all of it, so the
						// clipboard holds stamp 1 before any paste.
						if (!pdfStampleIsOpen) {
							logger.info("loading first stamp");
							macroMethods.openPdf(stamp);
							macroMethods.sendFullScreen();
							macroMethods.goToPageNumber(1);
							macroMethods.sendFormMode();
							macroMethods.sendSelectAll();
							macroMethods.sendCopy();
							pdfStampleIsOpen = true;
							stamplePageInClipboard = 1;
						}

						// Opened after the stamp file, so the source is the window that later
						// keystrokes and pastes act on.
						if (!pdfIsOpen) {
							logger.info("loading pdf");
							macroMethods.openPdf(pdfSource);
							if (rotatePageMode) {
								macroMethods.sendLeftRotation();
								macroMethods.screenCapture(
										dim,
										new File(ServiceConfig.image.getPath()
												+ "/" + ServiceProcess.cpt
												+ job.getPDFSource().getName()
												+ "_"
												+ new Date().toString()
														.replace(":", "_") + "_"
												+ currentPage
												+ "_(screenCaptureAfterLeftRotation).jpg"));
								ServiceProcess.cpt++;
							}

							macroMethods.sendFullScreen();
							macroMethods.sendFormMode();
							pdfIsOpen = true;
						}
						// Runs on every attempt, including retries after an exception or a viewer
						// restart.
						macroMethods.goToPageNumber(currentPage);

						// try to insert the stample on the page
						// - search a free place
						// - insert the stample
						// - move the stample
						boolean stampleInsertionProcessEnd = false;
						// Repeats capture, search and paste until a paste passes the rotation
						// check and the move check. A rotation mismatch restarts the pass on the
						// re-rotated view, and a bad move throws.
						do {
							screen = macroMethods
									.screenCapture(dim, new File(ServiceConfig.image
											.getPath()
											+ "/"
											+ ServiceProcess.cpt
											+ job.getPDFSource().getName()
											+ "_"
											+ new Date().toString().replace(
													":", "_")
											+ "_"
											+ currentPage
											+ "_(screenCaptureForSearchProcess).jpg"));
							ServiceProcess.cpt++;

							// Search state is reset on every pass, so a pass after a rotation
							// change starts again from stamp 1.
							x = 0;
							y = 0;
							currentStamplePage = 1;
							stamplePlaceFound = false;
							bestPlaceX = 0;
							bestPlaceY = 0;
							bestPlaceStamp = 1;
							bestPlaceVal = 0.0;
							stop = ServiceController.isStop() || Run.stopped;

							// Stamp pages are tried in order, and the first one that gets a score
							// of exactly 1.0 ends the search.
							while (currentStamplePage <= stampleLastPageNumber - 1
									&& !stamplePlaceFound && !stop) {
								logger.info("nbTryOnPage:" + nbTryOnPage);
								// This counter rises once a pass of the do-while, on its first
								// stamp page, and is reset only when a page ends, in success or
								// as a counted error. On the 5th try the throw leaves retryMode
								// false, so the catch below sets it and the page is retried. The
								// count is not reset for that retry, so the retry fails on the
								// 11th try overall (the check below), this time with retryMode
								// true, and the page is recorded as an error.
								if (currentStamplePage == 1 && ++nbTryOnPage == 5) {
									retryMode = false;
									throw new ErrorException(
											"78 : infinite loop first time", 1,
											new File(ServiceConfig.image.getPath()
													+ "/"
													+ job.getPDFSource()
															.getName()
													+ "_"
													+ new Date().toString()
															.replace(":", "_")
													+ "_" + currentPage
													+ "_(screenInfiniteLoopFirstTime).jpg"));

								}
								if (nbTryOnPage > 10) {
									retryMode = true;
									throw new ErrorException(
											"79 : infinite loop in retry", 1,
											new File(ServiceConfig.image.getPath()
													+ "/"
													+ job.getPDFSource()
															.getName()
													+ "_"
													+ new Date().toString()
															.replace(":", "_")
													+ "_" + currentPage
													+ "_(screenInfiniteLoopInRetry).jpg"));

								}
								// searchLog is a separate copy of the capture, so drawing
								// candidate outlines on it does not change the pixels isFree reads
								// from screen.
								cm = screen.getColorModel();
								searchLog = new BufferedImage(cm,
										screen.copyData(null),
										cm.isAlphaPremultiplied(), null);

								// The candidate rectangle has the measured size of the stamp being
								// tried.
								width = (int) stampList
										.get(currentStamplePage - 1).getR()
										.getWidth();
								height = (int) stampList
										.get(currentStamplePage - 1).getR()
										.getHeight();
								// The search starts at the bottom-right corner, keeping a margin
								// of 15 px from the bottom. It moves left along a row, then up by
								// vstep, and stops before reaching the top margin.
								y = screen.getHeight() - height - marge;

								stop = ServiceController.isStop() || Run.stopped;
								// Rows stop once y reaches the top margin.
								while (y > marge && !stamplePlaceFound && !stop) {
									// Each row starts with the rectangle flush against the right
									// edge; since the loop needs x > 0, column 0 is never tested.
									x = screen.getWidth() - width;
									while (x > 0 && !stamplePlaceFound && !stop) {
										double res = ServiceProcess
												.isFree(screen,
														new Rectangle(x, y,
																width, height));
										// Only a score of exactly 1.0 counts as free, while the
										// best score is kept for the fallback; with equal scores
										// the first position scanned stays best.
										stamplePlaceFound = (res == 1.0);
										if (res > bestPlaceVal) {
											bestPlaceVal = res;
											bestPlaceX = x;
											bestPlaceY = y;
											bestPlaceStamp = currentStamplePage;
										}
										if (!stamplePlaceFound) {
											// Rejected candidates get a dotted outline (every 7th
											// pixel) and the accepted one a solid outline in
											// another colour; indices stay inside the image
											// because x never exceeds width minus the stamp width.
											for (int i = x; i < x + width; i +=7) {
												searchLog
														.setRGB(i, y, 0x00FF0000);
												searchLog
														.setRGB(i, y + height
																- 1, 0x00FF0000);
											}
											for (int i = y; i < y + height; i  +=7) {
												searchLog
														.setRGB(x, i, 0x00FF0000);
												searchLog
														.setRGB(x + width - 1, i,
																0x00FF0000);
											}
											// The step size depends on the score. On 0 the search
											// skips a whole stamp width, below 0.5 it skips half a
											// width, and otherwise it moves hstep (5 px). For
											// example, with width 200 and score 0.3 the next x is
											// 100 px to the left.
											if (res == 0) {
												x -= width;
											} else if (res < 0.5) {
												x -= width / 2;
											} else {
												x -= hstep;
											}

										} else {
											for (int i = x; i < x + width; i++) {
												searchLog.setRGB(i, y, 0x0000FF00);
												searchLog.setRGB(i, y + height
														- 1, 0x0000FF00);
											}
											for (int i = y; i < y + height; i++) {
												searchLog.setRGB(x, i, 0x0000FF00);
												searchLog.setRGB(x + width - 1, i,
														0x0000FF00);
											}
										}
									}
									// y moves up only while nothing is found, so a found place
									// exits the row loop with x and y at that place.
									if (!stamplePlaceFound) {
										y -= vstep;
									}
								}

								// With no free place for this stamp, the next stamp page (for
								// example a smaller one) is tried on the same capture.
								if (!stamplePlaceFound) {
									currentStamplePage++;
									logger.info("no place found; using next stample "
											+ currentStamplePage);
								}

								// A search log image is written for every stamp page tried; a
								// write failure becomes a level-1 ErrorException, which the page
								// handler retries.
								try {
									ImageIO.write(
											searchLog,
											"jpg",
											new File(ServiceConfig.image.getPath()
													+ "/"
													+ ServiceProcess.cpt
													+ job.getPDFSource()
															.getName()
													+ "_"
													+ new Date().toString()
															.replace(":", "_")
													+ "_" + currentPage
													+ "_(screenLogForSearch).jpg"));
									ServiceProcess.cpt++;
								} catch (IOException e) {
									throw new ErrorException(
											"08 : " + e.getMessage(), 1);
								}

								stop = ServiceController.isStop() || Run.stopped;
							}
							// A stop that ended the search leaves this page unstamped and ends
							// the page loop.
							if (!stamplePlaceFound && stop) {
								break pages;
							}
							// If no stamp fits anywhere, the highest-scoring place and stamp seen
							// in the pass are used.
							if (!stamplePlaceFound) {
								x = bestPlaceX;
								y = bestPlaceY;
								currentStamplePage = bestPlaceStamp;
								logger.info("no place found; using best place and stample "
										+ currentStamplePage);
							}

							// Reloading is skipped when the chosen stamp is already in the
							// clipboard. Otherwise the source is saved and closed, so navigation
							// and copy act on the stamp document opened earlier, and then the
							// source is reopened with the same rotation and mode before returning
							// to the page.
							if (currentStamplePage != stamplePageInClipboard) {
								logger.info("reload stample "
										+ currentStamplePage);
								macroMethods.sendSave();
								macroMethods.sendCloseWindow();
								macroMethods
										.screenCapture(
												null,
												new File(
														ServiceConfig.image
																.getPath()
																+ "/"
																+ ServiceProcess.cpt
																+ job.getPDFSource()
																		.getName()
																+ "_"
																+ new Date()
																		.toString()
																		.replace(
																				":",
																				"_")
																+ "___(screenCaptureGotoLastPageNumber).jpg"));
								ServiceProcess.cpt++;
								macroMethods.goToPageNumber(currentStamplePage);
								macroMethods.sendSelectAll();
								macroMethods.sendCopy();
								stamplePageInClipboard = currentStamplePage;
								macroMethods
										.screenCapture(
												dim,
												new File(
														ServiceConfig.image
																.getPath()
																+ "/"
																+ ServiceProcess.cpt
																+ ServiceProcess.cpt
																+ job.getPDFSource()
																		.getName()
																+ "_"
																+ new Date()
																		.toString()
																		.replace(
																				":",
																				"_")
																+ "_"
																+ currentPage
																+ "_(screenCaptureAfterChangeStample).jpg"));
								ServiceProcess.cpt++;
								macroMethods.openPdf(pdfSource);

								if (rotatePageMode) {
									macroMethods.sendLeftRotation();
									macroMethods.screenCapture(
											dim,
											new File(
													ServiceConfig.image
															.getPath()
															+ "/"
															+ ServiceProcess.cpt
															+ job.getPDFSource()
																	.getName()
															+ "_"
															+ new Date()
																	.toString()
																	.replace(
																			":",
																			"_")
															+ "_"
															+ currentPage
															+ "_(screenCaptureAfterLeftRotation).jpg"));
									ServiceProcess.cpt++;
								}

								macroMethods.sendFullScreen();
								
								macroMethods.sendFormMode();
								macroMethods
										.screenCapture(
												dim,
												new File(
														ServiceConfig.image
																.getPath()
																+ "/"
																+ ServiceProcess.cpt
																+ job.getPDFSource()
																		.getName()
																+ "_"
																+ new Date()
																		.toString()
																		.replace(
																				":",
																				"_")
																+ "_"
																+ currentPage
																+ "_(screenCaptureAfterReloadAfterStampleCopy).jpg"));
								ServiceProcess.cpt++;
								macroMethods.goToPageNumber(currentPage);
							}

							// The capture before the paste is the baseline: diffing the
							// after-paste capture against it gives the rectangle of the pasted
							// stamp, and it is reused after the move.
							before = macroMethods
									.screenCapture(dim, new File(ServiceConfig.image
											.getPath()
											+ "/"
											+ ServiceProcess.cpt
											+ job.getPDFSource().getName()
											+ "_"
											+ new Date().toString().replace(
													":", "_")
											+ "_"
											+ currentPage
											+ "_(screenCaptureBeforePaste).jpg"));
							ServiceProcess.cpt++;
							macroMethods.sendPaste();
							Rectangle positionInsertedStample = ServiceProcess
									.compareImages(macroMethods
											.screenCapture(
													dim,
													new File(
															ServiceConfig.image
																	.getPath()
																	+ "/"
																	+ ServiceProcess.cpt
																	+ job.getPDFSource()
																			.getName()
																	+ "_"
																	+ new Date()
																			.toString()
																			.replace(
																					":",
																					"_")
																	+ "_"
																	+ currentPage
																	+ "_(screenCaptureAfterPaste).jpg")),
											before,
											new File(
													"Image/"
															+ job.getPDFSource()
																	.getName()
															+ "_"
															+ new Date()
																	.toString()
																	.replace(
																			":",
																			"_")
															+ "_"
															+ currentPage
															+ "_"
															+ "_(CompareImagesAfterPaste).jpg"));
							ServiceProcess.cpt++;
							// The aspect ratio is compared because a rotated view swaps width and
							// height. A 300x100 stamp (3.0) shown as 100x300 (0.33) differs by
							// 2.67, which is above 1.5.
							double ratioInsertedStample = positionInsertedStample
									.getWidth()
									/ positionInsertedStample.getHeight();
							double ratioOriginalStample = stampList
									.get(currentStamplePage - 1).getR()
									.getWidth()
									/ stampList.get(currentStamplePage - 1).getR()
											.getHeight();
							// a very different ratio means the page is shown rotated
							if (Math.abs(ratioInsertedStample - ratioOriginalStample) > 1.5) {
								logger.info("wrong page rotation "
										+ Math.abs(ratioInsertedStample
												- ratioOriginalStample));
								// The paste is undone and the file saved and closed, so the
								// reopened view, now with the opposite rotation, has no stray
								// stamp. stampleInsertionProcessEnd stays false, so the do-while
								// searches again.
								macroMethods.sendUndo();
								macroMethods.sendSave();
								macroMethods.sendCloseWindow();
								rotatePageMode = !rotatePageMode;
								macroMethods.openPdf(pdfSource);
								if (rotatePageMode) {
									macroMethods.sendLeftRotation();
								}

								macroMethods.sendFullScreen();
								logger.info("sendFullScreen");
								macroMethods.sendFormMode();
								macroMethods
										.screenCapture(
												dim,
												new File(
														ServiceConfig.image
																.getPath()
																+ "/"
																+ ServiceProcess.cpt
																+ job.getPDFSource()
																		.getName()
																+ "_"
																+ new Date()
																		.toString()
																		.replace(
																				":",
																				"_")
																+ "_"
																+ currentPage
																+ "_(screenCapture9AfterReloadAfterPaegRotation).jpg"));
								ServiceProcess.cpt++;
								macroMethods.goToPageNumber(currentPage);

							} else {
								// Drags from the centre of the pasted stamp to the centre of the
								// target, both turned into screen coordinates by adding dim's
								// origin. With dim at (100,50), target (400,600) and a 200x80
								// stamp, the drop point is (600,690).
								macroMethods
										.move((int) positionInsertedStample
												.getCenterX() + (int) dim.getX(),
												(int) positionInsertedStample
														.getCenterY()
														+ (int) dim.getY(),
												(x + (int) dim.getX()
														+ (int) stampList
																.get(currentStamplePage - 1)
																.getR()
																.getWidth()
														/ 2),
												(y + (int) dim.getY()
														+ (int) stampList
																.get(currentStamplePage - 1)
																.getR()
																.getHeight()
														/ 2));

								macroMethods
										.screenCapture(
												dim,
												new File(
														ServiceConfig.image
																.getPath()
																+ "/"
																+ ServiceProcess.cpt
																+ job.getPDFSource()
																		.getName()
																+ "_"
																+ new Date()
																		.toString()
																		.replace(
																				":",
																				"_")
																+ "_"
																+ currentPage
																+ "_(screenCaptureAfterReloadAfterMove).jpg"));

								ServiceProcess.cpt++;
								// Diffing against the pre-paste capture gives where the stamp
								// ended up; its top-left corner must be within 5 px of the target
								// on each axis.
								Rectangle positionMovedStample = ServiceProcess
										.compareImages(macroMethods
												.screenCapture(
														dim,
														new File(
																ServiceConfig.image
																		.getPath()
																		+ "/"
																		+ ServiceProcess.cpt
																		+ job.getPDFSource()
																				.getName()
																		+ "_"
																		+ new Date()
																				.toString()
																				.replace(
																						":",
																						"_")
																		+ "_"
																		+ currentPage
																		+ "_(screenCaptureAfterMove).jpg")),
												before,
												new File(
														"Image/"
																+ job.getPDFSource()
																		.getName()
																+ "_"
																+ new Date()
																		.toString()
																		.replace(
																				":",
																				"_")
																+ "_"
																+ currentPage
																+ "_"
																+ "_(CompareImagesAfterMove).jpg"));
								double diffXMovedStample = x
										- positionMovedStample.getX();
								double diffYMovedStample = y
										- positionMovedStample.getY();
								if (Math.abs(diffXMovedStample) > 5) {
									// exception
									ServiceProcess.cpt++;
									throw new ErrorException(
											"277 : wrong move",
											1,
											new File(
													ServiceConfig.image
															.getPath()
															+ "/"
															+ (ServiceProcess.cpt - 1)
															+ job.getPDFSource()
																	.getName()
															+ "_"
															+ new Date()
																	.toString()
																	.replace(
																			":",
																			"_")
															+ "_"
															+ currentPage
															+ "_(screenCaptureAfterWrongMove).jpg"));
								}
								if (Math.abs(diffYMovedStample) > 5) {
									// exception
									ServiceProcess.cpt++;
									throw new ErrorException(
											"277 : wrong move",
											1,
											new File(
													ServiceConfig.image
															.getPath()
															+ "/"
															+ (ServiceProcess.cpt - 1)
															+ job.getPDFSource()
																	.getName()
															+ "_"
															+ new Date()
																	.toString()
																	.replace(
																			":",
																			"_")
															+ "_"
															+ currentPage
															+ "_(screenCaptureAfterWrongMove).jpg"));
								}
								// Set only when both axes are within tolerance, which ends the
								// do-while for this page.
								stampleInsertionProcessEnd = true;

							}
						} while (!stampleInsertionProcessEnd);
						// The viewer must still show the page being stamped; any other page number
						// is an error for this page.
						if (currentPage != Integer.parseInt(macroMethods
								.getCurrentPageNumber())) {
							ServiceProcess.cpt++;
							throw new ErrorException(
									"77 : wrong page number",
									1,
									new File(
											ServiceConfig.image.getPath()
													+ "/"
													+ (ServiceProcess.cpt - 1)
													+ job.getPDFSource()
															.getName()
													+ "_"
													+ new Date().toString()
															.replace(":", "_")
													+ "_" + currentPage
													+ "_(screenCaptureAfterMove).jpg"));
						}
						// Saving after every page keeps the output file up to date. The page
						// capture is named by source and page number only, so a later capture of
						// the same page replaces it.
						macroMethods.sendSave();
						macroMethods.screenCapture(dim, new File(
								ServiceConfig.image.getPath() + "/"
										+ job.getPDFSource().getName()
										+ currentPage + ".jpg"));
						// Success advances the page, updates and saves the result, and clears the
						// retry state for the next page.
						currentPage++;
						pageProcessCount++;
						job.getResult().setPageProcessCount(pageProcessCount);
						job.getResult().setEndJobDateTime(new Date());
						job.getResult().save();
						retryMode = false;
						nbTryOnPage = 0;

						// Tested after the increment: finishing page 19 makes currentPage 20 and
						// triggers it. Both windows are saved and closed, the viewer is killed and
						// both flags are cleared, so the next page reopens everything and reloads
						// stamp 1.
						if (currentPage % 20 == 0) {
							logger.info("close accrobat every 20 pages");
							macroMethods.sendSave();
							macroMethods.sendCloseWindow();
							macroMethods.screenCapture(dim, new File(
									ServiceConfig.image.getPath() + "/"
											+ ServiceProcess.cpt
											+ job.getPDFSource().getName()
											+ "_"
											+ new Date().toString().replace(
													":", "_") + "_"
											+ currentPage
											+ "_(screenCaptureAfterClosePdf).jpg"));
							ServiceProcess.cpt++;
							macroMethods.sendSave();
							macroMethods.sendCloseWindow();
							macroMethods
									.screenCapture(
											dim,
											new File(
													ServiceConfig.image
															.getPath()
															+ "/"
															+ ServiceProcess.cpt
															+ job.getPDFSource()
																	.getName()
															+ "_"
															+ new Date()
																	.toString()
																	.replace(
																			":",
																			"_")
															+ "_"
															+ currentPage
															+ "_(screenCaptureAfterCloseStamp).jpg"));
							ServiceProcess.cpt++;
							macroMethods.killAcrobat();
							pdfStampleIsOpen = false;
							pdfIsOpen = false;
							macroMethods.waitLowProcessorWithDelay();
						}
					} catch (ErrorException e) {
						logger.info("exception");
						logger.info(e.toString());
						macroMethods.killAcrobat();
						pdfStampleIsOpen = false;
						pdfIsOpen = false;
						// The first failure on a page only sets retryMode, leaving currentPage
						// unchanged, so the same page is tried again.
						if (!retryMode) {
							logger.info("retry after exception");
							retryMode = true;
						} else {
							// A second failure records the error (with its capture file when the
							// exception has one), counts the page as processed and skipped, and
							// moves on.
							pageErrorCount++;
							job.getResult()
									.setPageErrorCount(pageErrorCount);
							if (e.isFile_Exist()) {
								job.getResult().addError(currentPage,
										e.getMessage(), e.getLevel(),
										e.getFile());
							} else {
								job.getResult().addError(currentPage,
										e.getMessage(), e.getLevel());
							}

							pageProcessCount++;
							macroMethods.screenCapture(
									dim,
									new File(ServiceConfig.image.getPath()
											+ "/"
											+ job.getPDFSource().getName()
											+ currentPage + ".jpg"));

							ServiceProcess.cpt++;
							currentPage++;
							job.getResult().setPageProcessCount(
									pageProcessCount);
							job.getResult().setEndJobDateTime(new Date());
							job.getResult().save();
							retryMode = false;
							nbTryOnPage = 0;
						}
					}
				}
				// After the loop, including a stop, the source and then the stamp window are saved
				// and closed, each followed by a capture.
				macroMethods.sendSave();
				macroMethods.sendCloseWindow();
				macroMethods.screenCapture(dim, new File(ServiceConfig.image
						.getPath()
						+ "/"
						+ ServiceProcess.cpt
						+ job.getPDFSource().getName()
						+ "_"
						+ new Date().toString().replace(":", "_")
						+ "_"
						+ currentPage
						+ "_(screenCaptureAfterClosePdf).jpg"));
				ServiceProcess.cpt++;
				macroMethods.sendSave();
				macroMethods.sendCloseWindow();
				macroMethods.screenCapture(dim, new File(ServiceConfig.image
						.getPath()
						+ "/"
						+ ServiceProcess.cpt
						+ job.getPDFSource().getName()
						+ "_"
						+ new Date().toString().replace(":", "_")
						+ "_"
						+ currentPage
						+ "_(screenCaptureAfterCloseStamp).jpg"));
				ServiceProcess.cpt++;
			} catch (ErrorException e) {
				logger.info("exception");
				logger.info(e.toString());
				if (e.isFile_Exist()) {
					job.getResult().addError(currentPage, e.getMessage(),
							e.getLevel(), e.getFile());
				} else {
					job.getResult().addError(currentPage, e.getMessage(),
							e.getLevel());
				}
				// The message is also stored as the job's general error, and the result is saved
				// here and again just below.
				job.getResult().setGeneralError(e.getMessage());
				job.getResult().setEndJobDateTime(new Date());
				job.getResult().save();

			}
			// Runs after normal completion, after a stop inside the loop and after a general
			// error.
			job.getResult().save();
		}
		/* fin du traitement */
	}

	/**
	 * Reflects the last refresh inside processJob, not only what setStop set.
	 */
	public boolean isStop() {
		return stop;
	}

	/**
	 * Overwritten at the next checkpoint inside processJob by ServiceController.isStop() ||
	 * Run.stopped.
	 */
	public void setStop(boolean stop) {
		this.stop = stop;
	}

}
