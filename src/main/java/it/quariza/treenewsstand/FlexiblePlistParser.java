/*
 * Turns a plist file or stream into plain Java values in one pass. readPlist parses the XML, takes
 * the root element as a dictionary and passes it to convertDict, which recurses through
 * convertPlistObject. Dictionaries become sorted maps, arrays become Object arrays, and scalars
 * become their unwrapped values. The parser and handler fields are rebuilt on every stream read.
 */
package it.quariza.treenewsstand;

import it.quariza.preferences.plistparser.PListXMLHandler;
import it.quariza.preferences.plistparser.PListXMLParser;
import it.quariza.preferences.plistparser.domain.Array;
import it.quariza.preferences.plistparser.domain.Dict;
import it.quariza.preferences.plistparser.domain.False;
import it.quariza.preferences.plistparser.domain.PListObject;
import it.quariza.preferences.plistparser.domain.PListObjectType;
import it.quariza.preferences.plistparser.domain.Real;
import it.quariza.preferences.plistparser.domain.True;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

public class FlexiblePlistParser { // Unwrapping Plist all in one step

  private PListXMLParser parser;

  private PListXMLHandler handler;

  /**
   * Maps one node by its type tag, recursing for arrays and dictionaries; any type outside the
   * seven cases throws.
   */
  public Object convertPlistObject(PListObject obj) throws Exception {

    PListObjectType type = obj.getType();
    Object retObj;

    switch (type) {
      case INTEGER:
        // The domain Integer and String are written in full because java.lang's types of the same
        // names are imported implicitly.
        retObj = ((it.quariza.preferences.plistparser.domain.Integer) obj).getValue();
        break;
      case STRING:
        retObj = ((it.quariza.preferences.plistparser.domain.String) obj).getValue();
        break;
      case ARRAY:
        Object[] origArray = ((Array) obj).toArray();
        // Positions are kept, and a slot whose item is not a PListObject or converts to null stays
        // null, so [a, x, c] with x unconvertible gives [a, null, c].
        retObj = new Object[origArray.length];
        for (int i = 0; i < origArray.length; i++) {
          Object plistObj = origArray[i];
          if (plistObj instanceof PListObject) {
            Object returnValue = convertPlistObject((PListObject) plistObj);
            if (returnValue != null) {
              ((Object[]) retObj)[i] = returnValue;
            }
          }
        }
        break;
      case REAL:
        retObj = ((Real) obj).getValue();
        break;
      case FALSE:
        retObj = ((False) obj).getValue();
        break;
      case TRUE:
        retObj = ((True) obj).getValue();
        break;
      case DICT:
        retObj = convertDict((Dict) obj);
        break;
      default:
        throw new RuntimeException("Not supported preference type");
    }

    return retObj;
  }

  /**
   * A TreeMap returns keys in sorted order, not file order; unlike in arrays, a null value aborts
   * the whole conversion.
   */
  private Map<String, Object> convertDict(Dict root) throws Exception {
    Map<String, Object> out = new TreeMap<String, Object>();
    Map<String, PListObject> plistMap = root.getConfigMap();

    for (String key : plistMap.keySet()) {
      PListObject obj = plistMap.get(key);
      Object convertedObject = convertPlistObject(obj);
      if (convertedObject == null) {
        throw new RuntimeException("Not supported preference type");
      }
      out.put(key, convertedObject);
    }

    return out;
  }

  /**
   * A missing file is only printed and yields an empty map; parse errors from the stream overload
   * propagate after finally closes the stream.
   */
  public Map<String, Object> readPlist(String path) {
    Map<String, Object> readPlist = new TreeMap<String, Object>();

    InputStream is = null;
    try {
      is = new FileInputStream(path);
      readPlist = readPlist(is);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    return readPlist;
  }

  public Map<String, Object> readPlist(InputStream is) {
    handler = new PListXMLHandler();
    parser = new PListXMLParser();
    parser.setHandler(handler);

    Map<String, Object> treeMap = new TreeMap<String, Object>();

    try {
      parser.parse(is);
      // A root that is not a dictionary fails this cast, and, like any parse error, is rethrown as
      // "Parsing Error" without the original cause.
      Dict plistDict = (Dict) handler.getPlist().getRootElement();

      treeMap = convertDict(plistDict);

    } catch (Exception e) {
      throw new RuntimeException("Parsing Error");
    }

    return treeMap;
  }
}
