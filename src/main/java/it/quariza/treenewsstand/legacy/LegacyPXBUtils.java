/*
 * Reads a PXB file as XML and returns the distinct PDF file names it references. The XPath selects
 * each prop named src that has a sibling prop valued pdf and whose value has not appeared on any
 * earlier element. Each match's value attribute is added in document order. Any read or parse
 * failure prints its trace, and the method returns the names gathered so far, which is an empty
 * list if parsing failed.
 */
package it.quariza.treenewsstand.legacy;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class LegacyPXBUtils {
	private static final String TAG = "LegacyPXBUtils";

	/**
	 * For example, two src props valued a.pdf, each beside a pdf prop, yield one a.pdf, because
	 * preceding:: looks at every earlier element, not just siblings.
	 */
	static final String findDifferentPDFFiles = "//prop[@name='src' and ../prop/@value='pdf' and not(@value = preceding::*/@value)]";

    /**
     * Get a list of pdf files from the given pxb file
     */
	public static List<String> getPxbPDFFileList(String pxbFile) {
		XPathFactory factory = XPathFactory.newInstance();

		XPath xPath = factory.newXPath();

		List<String> fileList = new ArrayList<String>();

		try {

			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs; features unsupported by the parser are skipped
			try {
				documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			} catch (Exception e) {
			}
			try {
				documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
			}
			try {
				documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (Exception e) {
			}

			Document document = documentBuilderFactory.newDocumentBuilder()
					.parse(new InputSource(new FileReader(pxbFile)));

			NodeList propList = (NodeList) xPath.evaluate(findDifferentPDFFiles, document,
					XPathConstants.NODESET);

			for (int i = 0; i < propList.getLength(); i++) {

				Element prop = (Element) propList.item(i);

				// The match's value attribute, not its text content, gives the file name.
				String fileName = xPath.evaluate("@value", prop);

				fileList.add(fileName);

			}

		} catch (Exception e) {

			e.printStackTrace();
		}

		return fileList;

	}
}
