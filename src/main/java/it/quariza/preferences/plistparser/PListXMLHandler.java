/*
 * Builds a PList tree from SAX callbacks. startDocument makes a fresh PList and empties the
 * container and key stacks, so a handler can be reused and getPlist returns only the latest parse.
 * startElement opens a new text buffer and, for dict or array, attaches the container to its
 * parent and then pushes it so later values nest inside. endElement takes the collected text and
 * either pops a container, queues a key, or attaches a leaf value. attach pairs each dict value
 * with the key on top of pendingKeys.
 */
package it.quariza.preferences.plistparser;

import it.quariza.preferences.plistparser.domain.Array;
import it.quariza.preferences.plistparser.domain.Date;
import it.quariza.preferences.plistparser.domain.Dict;
import it.quariza.preferences.plistparser.domain.False;
import it.quariza.preferences.plistparser.domain.IPListSimpleObject;
import it.quariza.preferences.plistparser.domain.Integer;
import it.quariza.preferences.plistparser.domain.PList;
import it.quariza.preferences.plistparser.domain.PListObject;
import it.quariza.preferences.plistparser.domain.Real;
import it.quariza.preferences.plistparser.domain.True;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler building a {@link PList} from an XML property list. Supported elements: plist,
 * dict, key, array, string, integer, real, date, true and false; any other element stops the
 * parse.
 */
public class PListXMLHandler extends DefaultHandler {

	private PList plist;

	/** Open dicts and arrays, innermost first. */
	private Deque<PListObject> containers;

	/** Keys waiting for their value, one per open dict. */
	private Deque<java.lang.String> pendingKeys;

	/**
	 * One buffer is shared by all elements; it is reset at every start and end tag, so a value
	 * holds only the text between its own tags.
	 */
	private Stringer text;

	public PListXMLHandler() {
		this.text = new Stringer();
	}

	public PList getPlist() {
		return this.plist;
	}

	@Override
	public void startDocument() throws SAXException {
		this.plist = new PList();
		this.containers = new ArrayDeque<PListObject>();
		this.pendingKeys = new ArrayDeque<java.lang.String>();
	}

	/** The plist DTD is never fetched: every external entity reads as empty. */
	@Override
	public InputSource resolveEntity(java.lang.String publicId, java.lang.String systemId) {
		return new InputSource(new StringReader(""));
	}

	@Override
	public void startElement(java.lang.String uri, java.lang.String localName,
			java.lang.String qName, Attributes attributes) throws SAXException {
		java.lang.String name = elementName(localName, qName);
		// A fresh buffer here drops whitespace that came before this tag, such as indentation
		// between elements.
		text.newBuilder();
		if (name.equals("dict")) {
			Dict dict = new Dict();
			// The container is attached before it is pushed; pushing first would make it its own
			// parent.
			attach(dict);
			containers.push(dict);
		} else if (name.equals("array")) {
			Array array = new Array();
			attach(array);
			containers.push(array);
		} else if (!(name.equals("plist") || name.equals("key") || name.equals("string")
				|| name.equals("integer") || name.equals("real") || name.equals("date")
				|| name.equals("true") || name.equals("false"))) {
			// For example, a data element is not in the list above and fails the whole parse.
			throw new SAXException("Unsupported plist element: " + name);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		text.getBuilder().append(ch, start, length);
	}

	@Override
	public void endElement(java.lang.String uri, java.lang.String localName,
			java.lang.String qName) throws SAXException {
		java.lang.String name = elementName(localName, qName);
		java.lang.String value = text.getBuilder().toString();
		text.newBuilder();
		if (name.equals("dict") || name.equals("array")) {
			// This pop needs no check because SAX reports only well-formed nesting, and the
			// matching start tag pushed this same container.
			containers.pop();
		} else if (name.equals("key")) {
			// At the top level peek returns null, which is not a Dict, so a key there is rejected
			// as well.
			if (!(containers.peek() instanceof Dict)) {
				throw new SAXException("key outside a dict");
			}
			// The key waits here until the next value is attached to this dict, which pops it.
			pendingKeys.push(value);
		} else if (name.equals("string")) {
			attachSimple(new it.quariza.preferences.plistparser.domain.String(), value);
		} else if (name.equals("integer")) {
			attachSimple(new Integer(), value);
		} else if (name.equals("real")) {
			attachSimple(new Real(), value);
		} else if (name.equals("date")) {
			attachSimple(new Date(), value);
		} else if (name.equals("true")) {
			attach(new True());
		} else if (name.equals("false")) {
			attach(new False());
		}
	}

	private void attachSimple(PListObject obj, java.lang.String value) throws SAXException {
		try {
			((IPListSimpleObject<?>) obj).setValue(value);
		} catch (RuntimeException e) {
			// Runtime failures from setValue are rethrown as a parse error that gives the object's
			// type and the raw text; for example, "abc" in a real element fails when Float parsing
			// throws.
			throw new SAXException("Bad " + obj.getType() + " value: " + value, e);
		}
		// A value is attached only after it is set successfully, so a bad value never enters the
		// tree.
		attach(obj);
	}

	/**
	 * Adds a value to the innermost open container, or makes it the root when none is open.
	 */
	private void attach(PListObject obj) throws SAXException {
		PListObject parent = containers.peek();
		if (parent == null) {
			// The plist element is never attached, so a second value outside any container is the
			// only way to reach this.
			if (plist.getRootElement() != null) {
				throw new SAXException("More than one root element");
			}
			plist.setRootElement(obj);
		} else if (parent instanceof Array) {
			((Array) parent).add(obj);
		} else {
			// A dict value that has no key before it fails here, instead of being stored under a
			// missing key.
			if (pendingKeys.isEmpty()) {
				throw new SAXException("Dict value without a key");
			}
			((Dict) parent).putConfig(pendingKeys.pop(), obj);
		}
	}

	private static java.lang.String elementName(java.lang.String localName, java.lang.String qName) {
		// A parser that is not namespace-aware, which is the SAXParserFactory default, passes an
		// empty localName, so qName is used.
		return localName != null && localName.length() > 0 ? localName : qName;
	}
}
