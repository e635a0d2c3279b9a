package it.quariza.preferences.plistparser;

import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Parses an XML property list with the platform SAX parser, feeding the handler set with
 * {@link #setHandler(PListXMLHandler)}; its getPlist() then holds the result.
 */
public class PListXMLParser {

	private PListXMLHandler handler;

	public void setHandler(PListXMLHandler handler) {
		this.handler = handler;
	}

	public void parse(String xml) throws Exception {
		if (xml == null) {
			throw new IllegalArgumentException("plist text is null");
		}
		parse(new InputSource(new StringReader(xml)));
	}

	public void parse(InputStream is) throws Exception {
		if (is == null) {
			throw new IllegalArgumentException("plist stream is null");
		}
		parse(new InputSource(is));
	}

	private void parse(InputSource source) throws Exception {
		if (handler == null) {
			throw new IllegalStateException("No handler set");
		}
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		reader.setEntityResolver(handler);
		reader.setErrorHandler(handler);
		reader.parse(source);
	}
}
