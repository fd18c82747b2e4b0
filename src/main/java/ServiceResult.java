import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.swing.DefaultListModel;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class ServiceResult {

	/**
	 * Fonction to save a result
	 * @param result result to save
	 */
	public void save(Result result ) {
		//Initialisation
		Element resultRoot = new Element("Result");
		Element EGeneralError = new Element("GeneralError");
		Element EPageProcessCount = new Element("PageProcessCount");
		Element EPageErrorCount = new Element("PageErrorCount");
		Element EErrorList = new Element("ErrorList");
		Element EStartJobDateTime = new Element("StartJobDateTime");
		Element EEndJobDateTime = new Element("EndJobDateTime");
		resultRoot.addContent(EGeneralError);
		resultRoot.addContent(EPageProcessCount);
		resultRoot.addContent(EPageErrorCount);
		resultRoot.addContent(EErrorList);
		resultRoot.addContent(EStartJobDateTime);
		resultRoot.addContent(EEndJobDateTime);
		Document saveDoc = new Document(resultRoot);

		//Errors list
		DefaultListModel<Error> errors = result.getErrors();
		// Errors are written in list order, so reloading them with load() keeps the same order.
		for(int i = 0; i < errors.getSize(); i++) {
			Error error = errors.getElementAt(i);
			Element epn = new Element("ErrorPageNumber");
			Element ed = new Element("ErrorDescription");
			Element lvl = new Element("Level");
			Element screen = new Element("Screen");
			Element screen_Exist = new Element("Screen_Exist");

			// Concatenating with an empty string turns the number into text, for example page 12
			// becomes "12".
			epn.setText(""+error.getErrorPageNumber());
			ed.setText(error.getErrorDescription());
			lvl.setText(""+error.getLevel());

			screen_Exist.setText(""+error.isScreen_Exist());
			// The screen name is read only when a screen exists, so a missing screen is never
			// touched here.
			if(error.isScreen_Exist()) {
				screen.setText(error.getScreen().getName());
			}

			// The screen is kept by its name in the image folder, where load() finds it again.
			Element e = new Element("Error");
			e.addContent(epn);
			e.addContent(ed);
			e.addContent(lvl);
			e.addContent(screen);
			e.addContent(screen_Exist);
			EErrorList.addContent(e);
		}

		//General error
		EGeneralError.setText(result.getGeneralError());

		//Page process count
		EPageProcessCount.setText(""+result.getPageProcessCount());

		//Page error count
		EPageErrorCount.setText(""+result.getPageErrorCount());

		//Start date Time
		EStartJobDateTime.setText(""+result.getStartJobDateTime());

		//End date time
		EEndJobDateTime.setText(""+result.getEndJobDateTime());

		//Save 
		// Opening the stream truncates or creates the result file, so a failed write can leave it
		// empty or partial. The stream is closed in both cases.
		try (FileOutputStream out = new FileOutputStream(result.getResultFile())) {
			XMLOutputter sortie = new XMLOutputter(Format.getPrettyFormat());
			sortie.output(saveDoc, out);
		} catch (IOException e) {
			// Failures are only printed, so the caller cannot tell whether the file was written.
			System.out.println("an error occurred while saving a result file : "+e.getMessage()); 
		} 
	}

	/**
	 * Function loading a result from a file
	 * @param source the result file to read
	 * @return load result
	 */
	public Result load(File source) {
		// This object is returned even when parsing fails, so a bad file yields a partly filled or
		// empty result.
		Result ret = new Result();
		//Building XML
		SAXBuilder sxb = new SAXBuilder();
		//Do not resolve external entities
		sxb.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// Both features are set before build() so the parser will not fetch outside content named
		// in the document.
		sxb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		try {
			Document loadDoc = sxb.build(source);
			Element rootload = loadDoc.getRootElement();
			ret.setGeneralError(rootload.getChild("GeneralError").getText());
			// A non-numeric count throws NumberFormatException, which the catch below does not
			// handle.
			ret.setPageProcessCount(Integer.parseInt(rootload.getChild("PageProcessCount").getText()));
			ret.setPageErrorCount(Integer.parseInt(rootload.getChild("PageErrorCount").getText()));

			//Error list
			List<Element> error = rootload.getChild("ErrorList").getChildren("Error");
			// Each Error element needs ErrorPageNumber, ErrorDescription and Level children, or
			// the lookups below fail.
			Iterator<Element> i = error.iterator();
			while(i.hasNext()) {
				Element courant = i.next();
				if(Boolean.parseBoolean(courant.getChildText("Screen_Exist"))) {
					ret.addError(Integer.parseInt(courant.getChild("ErrorPageNumber").getText()), courant.getChild("ErrorDescription").getText(), Integer.parseInt(courant.getChild("Level").getText()), new File(ServiceConfig.image, courant.getChildText("Screen")));
				} else {
					ret.addError(Integer.parseInt(courant.getChild("ErrorPageNumber").getText()), courant.getChild("ErrorDescription").getText(), Integer.parseInt(courant.getChild("Level").getText()));
				}

			}
			// save() writes each date time as Date.toString() gives it, or "null" when it is not set.
			SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
			if(!rootload.getChildText("StartJobDateTime").equals("null")) {
				ret.setStartJobDateTime(dateFormat.parse(rootload.getChildText("StartJobDateTime")));
			}
			if(!rootload.getChildText("EndJobDateTime").equals("null")) {
				ret.setEndJobDateTime(dateFormat.parse(rootload.getChildText("EndJobDateTime")));
			}
		} catch (IOException | JDOMException | ParseException e) {
			System.out.println("an error occurred while loading the file "+source.getPath()+" : "+e.getMessage());
		}
		return ret;
	}
}
