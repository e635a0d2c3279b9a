/*
 * Loads an XML book description and answers questions about its pages, including their order,
 * type, image or PDF source, size and PDF core. parseFile must run first. It fills the id-to-page
 * map, the set of PDF sources and the issue preferences, and then derives three lists: the ordered
 * pages (found by following next links from the root page), the index and the videos. Most lookups
 * start from the ordered list and read the page's main object. Only one PdfCore is open at a time,
 * and opening another source destroys it. The first page's fallback size is cached in a static
 * field that every instance shares.
 */
package it.quariza.pages;

import android.graphics.PointF;
import android.util.Pair;

import it.quariza.pdf.PdfCore;
import it.quariza.preferences.AppSettingsManager;
import it.quariza.preferences.plistparser.PListXMLHandler;
import it.quariza.preferences.plistparser.PListXMLParser;
import it.quariza.preferences.plistparser.domain.Dict;
import it.quariza.preferences.plistparser.domain.PListObject;
import it.quariza.utils.DLog;
import it.quariza.utils.PixelRect;
import it.quariza.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PageManager {

	// PRIVATE REFERENCE
	private Map<String, PageElement> book;
	/**
	 * Id of the page whose root attribute is "true". It is set once for each such page while
	 * parsing, so the last one parsed wins. The ordered walk starts here.
	 */
	private String rootId;
	/**
	 * Pages reached from the root by following next links. Each page's list position is also
	 * stored on it through setPage.
	 */
	private List<PageElement> pagesOrdered;
	/**
	 * Entries for pages whose index prop is "true", or one entry for every page when no page is
	 * flagged.
	 */
	private List<PageIndexEntry> indexOrdered;
	/**
	 * One map per video, with the keys name, target, page_number and pageIdent. Pages appear in
	 * order, and each page's links come before its objects.
	 */
	private List<Map<String, Object>> videosOrdered;
	/**
	 * Parent directory of the parsed file. Every src value is resolved as lastPath + "/" + src.
	 */
	private String lastPath;
	private Map<String, Object> customAdvertising;
	/**
	 * Preference keys from the embedded plist dictionary, each mapped to its value after
	 * AppSettingsManager conversion. The map is recreated on every parse.
	 */
	Map<String,Object> issuePrefs;
	/**
	 * Version attribute of the root element. DOM getAttribute gives an empty string when the
	 * attribute is absent.
	 */
	private String bookVersion = "";
	
	private String IssueID;
	
	public String getIssueID() {
		return IssueID;
	}

	/**
	 * Marks the manager as live and clears the shared first-page size, so the next fallback size
	 * is measured again for this issue.
	 */
	public void setIssueID(String iSSUID) {
		mIsDestroy=false;
		mFirstPageSize=null;
		IssueID = iSSUID;
	}

	/**
	 * Snapshot of one page for the index: its position in the ordered list, its src, and its
	 * zero-based PDF page, which is null when the page has no pdfpage prop.
	 */
	public static class PageIndexEntry{
		PageElement pageElement;
		Integer pageNumber;
		String pdfSource;
		Integer pdfPageNumber;
		private PageIndexEntry(PageElement pageElement,Integer pageNumber,String pdfSource,Integer pdfPageNumber){
			this.pageElement=pageElement;
			this.pageNumber=pageNumber;
			this.pdfSource=pdfSource;
			this.pdfPageNumber=pdfPageNumber;
		}
		
		public static PageIndexEntry create(PageElement pageElement,Integer pageNumber,String pdfSource,Integer pdfPageNumber){
			return new PageIndexEntry(pageElement, pageNumber, pdfSource, pdfPageNumber);
		}
		
		public Integer getPageNumber() {
			return pageNumber;
		}
		public String getPdfSource() {
			return pdfSource;
		}
		public Integer getPdfPageNumber() {
			return pdfPageNumber;
		}

		public PageElement getPageElement() {
			return pageElement;
		}
	}
	/**
	 * A page is PDF when its main object's type prop equals "pdf" ignoring case. Any other string
	 * type counts as an image.
	 */
	public enum PageType{
		PageTypePDF,
		PageTypeImage
	
	}
	/**
	 * The one cached core, keyed by the src it was opened from. It is replaced, and the old core
	 * destroyed, whenever a different registered src is requested.
	 */
	private Pair<String,PdfCore> lastPdfPair;
	/**
	 * The src of every page whose main object has type pdf. getPDFCore opens only sources found in
	 * this set.
	 */
	private Set<String> pdfSet;

	// PRIVATE PARSER REFERENCES
	private PListXMLHandler handler;
	/**
	 * Kept after the preferences parse, and both are set to null when that parse fails.
	 */
	private PListXMLParser parser;
	
	/**
	 * Reads four comma-free groups inside parentheses anywhere in the string. For example
	 * "(10,20,300,400)" gives x 10, y 20, width 300 and height 400. A string with no match returns
	 * null, while a group that is not a number makes Float.valueOf throw.
	 */
	public static PixelRect rectFromString(String string) {
		PixelRect rect = null;
		Pattern pattern = Pattern.compile("\\(([^,]+),([^,]+),([^,]+),([^,]+)\\)");
		Matcher matcher = pattern.matcher(string);
		if (matcher.find()) {
			Float x = Float.valueOf(matcher.group(1));
			Float y = Float.valueOf(matcher.group(2));
			Float width = Float.valueOf(matcher.group(3));
			Float height = Float.valueOf(matcher.group(4));
			rect = PixelRect.create(x, y, width, height);
		}
		return rect;
	}
	
	/**
	 * Writes each value with two decimals using the default locale. For example x 10 gives
	 * "10.00".
	 */
	public static String stringFromRect(PixelRect rectF){
		return String.format("(%.2f,%.2f,%.2f,%.2f)",rectF.getX(),rectF.getY(),rectF.getWidth(),rectF.getHeight());
	}
	/**
	 * Static, so one cached size is shared by every PageManager until setIssueID or a remeasure
	 * replaces it.
	 */
	private static PointF mFirstPageSize=null;
	/**
	 * Stays true until setIssueID runs, and becomes true again after onDestroy.
	 */
	private boolean mIsDestroy=true;

	public PageManager() {
		super();

		
		 // Created here so that getIssuePrefs is never null before the first parse.
		 issuePrefs=new HashMap<String, Object>();
		
	}
	
	public boolean isDestroy() {
		return mIsDestroy;
	}

	/**
	 * Releases the cached PDF core and the plist handler. The parsed pages, lists and book stay in
	 * place.
	 */
	public void onDestroy() {

		cleanupLastCore();
		handler = null;		
		mIsDestroy=true;
		System.gc();
		
		
	}
	
	/**
	 * The index must be inside pagesOrdered, because List.get throws otherwise. The result is null
	 * when the page has no main object or its type prop is not a String.
	 */
	public PageType getPageTypeForPageIndex(int pIndex){
		PageElement pageElement = pagesOrdered.get(pIndex);
		return getPageTypeForPage(pageElement);
	}
	/**
	 * Takes the width and height of the main object's area. When either one is not positive, it
	 * falls back to the first page's measured size. It returns null when the index has no main
	 * object.
	 */
	public PointF getPageSize(int pIdx){
		ObjectElement oEl = getMainObjectFromIndex(pIdx);
		if (oEl!=null){
			PointF pSize = new PointF(oEl.getArea().getWidth(),oEl.getArea().getHeight());
			
			if (pSize.x > 0 && pSize.y > 0) {
				
			}else{
				pSize = getOldPageSize(pIdx);
				
			}
			
			return pSize;
		}
		
		return null;
		
		
		
	}

	/**
	 * Measures page 0 once and keeps the result in the static cache while its x is positive. An
	 * image page is measured from its file on disk. A PDF page uses half the core's size, so a
	 * 1200x1600 page gives 600x800. A null or zero result is cached, but it is measured again on
	 * the next call.
	 */
	private PointF getOldPageSize(int pIdx) {
		
		
		if (mFirstPageSize!=null && mFirstPageSize.x>0){
			
		}else{
			// the cached size is always measured on the first page
			int firstPage = 0;
			PointF pSize = null;
			PageType type = getPageTypeForPageIndex(firstPage);
			switch (type) {
			case PageTypeImage:
				String src = srcForPageIndex(firstPage);
				if (src == null)
					return null;
				pSize = Utils.Media.getImageSizes(lastPath+"/"+src);
				break;
			case PageTypePDF:
				src = srcForPageIndex(firstPage);
				if (src != null) {
					PdfCore pdfCore = getPDFCore(src);
					// Zero-based page taken from the pdfpage prop. A null value skips the
					// measurement, which leaves pSize null.
					Integer pdfPageIndex = getPdfPageNumberFromPageIndex(firstPage);
					if (pdfCore != null && pdfPageIndex != null) {
						pSize = pdfCore.getPageSize(pdfPageIndex);
						// The halving writes into the PointF that the core returned.
						pSize.x = pSize.x / 2;
						pSize.y = pSize.y / 2;
					}
				}
				break;
			default:
				break;
			}
			mFirstPageSize=pSize;
		}
		return mFirstPageSize;
	}

	public int numberOfPages() {
		return getPageCount();
	}
	
	public int getPageCount() {
		return pagesOrdered.size();
	}
	
	/**
	 * Destroys the cached core and forgets the pair. It does nothing when no core is cached.
	 */
	private void cleanupLastCore(){
		if (lastPdfPair!=null){
			PdfCore lastCore = lastPdfPair.second;
			if (lastCore!=null){
				lastCore.onDestroy();
			}
			lastPdfPair=null;
		}
	}
	
	// PUBLIC EVALUATION METHODS
	public PdfCore getPDFCore(String src) {
		PdfCore lcore = null;
		if (src!=null&&pdfSet!=null&&pdfSet.contains(src)){
			if (lastPdfPair!=null&&src.equals(lastPdfPair.first)){
				// caso in cui ho il pdfcore mantenuto in memoria corrispondente al src
				lcore = lastPdfPair.second;
				if (lcore!=null)
					return lcore;
			}
			try{
				// il pdfcore in memoria manca oppure appartiene a un'altra sorgente
				cleanupLastCore();
				
				String activityPath = lastPath;
				String fileName = activityPath.concat("/").concat(src);
				lcore = PdfCore.Factories.coreFactory(fileName);
				
				if (lcore==null){
					
				}else{
					// mantengo il pdfcore in memoria
					lastPdfPair = Pair.create(src, lcore);
				}		
			}catch(Exception e){
				lcore=null;
			}
		}
		return lcore;
	}
	
	/**
	 * Resolves the page's src and delegates to the other overload. Pages whose src was never
	 * registered as a PDF get null.
	 */
	public synchronized PdfCore getPDFCore(int pageNumber) {
		String src = srcForPageIndex(pageNumber);
		return getPDFCore(src);
	}
	/**
	 * Absolute image path for an image page, or null for a PDF page or a page with no src. The
	 * index must be within pagesOrdered.
	 */
	public String getImagePathForPageNumber(int pageNumber){	
		if (pagesOrdered != null) {
			PageElement page = pagesOrdered.get(pageNumber);
			if (page != null) {
				return getImagePathForPage(page);
			}
		}
		return null;
	}
	
	private String getImagePathForPage(PageElement pageElement) {
		String pathForImage = null;
		if (pageElement != null) {
			PageType type = getPageTypeForPage(pageElement);
			if (type == PageType.PageTypeImage) {
				String src = srcForPage(pageElement);
				if (src != null)
					pathForImage = lastPath + "/" + src;
			}
		}

		return pathForImage;
	}
	
	/**
	 * Registers the main object's src in pdfSet when type is "pdf" and src is a non-empty String.
	 * No core is opened here, and the set ignores duplicates.
	 */
	private void setupPdfCore(PageElement pageElement){
		if (pageElement!=null){
			ObjectElement objectElement = getMainObjectForPage(pageElement);
			if (objectElement!=null){
				Object propType = objectElement.getPropNamed("type");
				Object propSrc = objectElement.getPropNamed("src");
				if (propType!=null&&propSrc!=null){
					if (propType.getClass()==String.class){
						if (propSrc.getClass()==String.class){
							if (((String)propType).equalsIgnoreCase("pdf")){
								if (!((String)propSrc).equalsIgnoreCase("")){
									String src = (String) propSrc;	
									if (pdfSet!=null){
										if (!pdfSet.contains(src)){
											pdfSet.add(src);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	private PageType getPageTypeForPage(PageElement pageElement){
		PageType pageType = null;
		if (pageElement!=null){
			ObjectElement objectElement = getMainObjectForPage(pageElement);
			if (objectElement!=null){
				Object propType = objectElement.getPropNamed("type");
				if (propType!=null){
					if (propType.getClass()==String.class){
						if (((String)propType).equalsIgnoreCase("pdf")){
							pageType = PageType.PageTypePDF;
						}else{
							pageType = PageType.PageTypeImage;
						}
					}
				}
			}
		}
		return pageType;
	}
	
	/**
	 * Converts the one-based pdfpage prop to zero-based, so "3" gives 2. It returns null when the
	 * prop is missing, is not a String, or is empty. A non-numeric value makes Integer.valueOf
	 * throw.
	 */
	public Integer getPdfPageNumberFromPageIndex(int pageNumber) {
		if (pagesOrdered != null) {
			PageElement pageElement = pagesOrdered.get(pageNumber);
			ObjectElement objectElement = getMainObjectForPage(pageElement);
			if (objectElement != null) {
				Object propPage = objectElement.getPropNamed("pdfpage");
				if (propPage != null) {
					if (propPage.getClass() == String.class) {
						if (((String) propPage).length() > 0){
							return Integer.valueOf(((String) propPage))-1;
						}
					}
				}
			}
		}
		return null;
	}
	
	// PRIVATE EVALUATION METHODS
	
	
	
	private String srcForPageIndex(int pIndex){
		if (pagesOrdered!=null){
			PageElement pageElement = pagesOrdered.get(pIndex);
			return srcForPage(pageElement);
		}
		return null;
		
	}
	/**
	 * Returns the main object's src only when it is a non-empty String, and otherwise null.
	 */
	private String srcForPage(PageElement pageElement){
		if (pageElement!=null){
			ObjectElement objectElement = getMainObjectForPage(pageElement);
			if (objectElement!=null){
				Object propValue = objectElement.getPropNamed("src");
				if (propValue!=null){
					if (propValue.getClass()==String.class){
						if (((String)propValue).length()>0){
							return (String) propValue;
						}
					}
				}
			}
		}
		return null;
	}

	
	
	// INIT AND PARSING
	
	public void parseFile(String path) throws IOException {
		
		// pdfSet and issuePrefs are reset before parsing. On failure they may stay partly filled,
		// while book and the ordered lists keep their previous values.
		pdfSet = new HashSet<String>();
		issuePrefs=new HashMap<String, Object>();
		HashMap<String, PageElement> bookDictionary = new HashMap<String, PageElement>();

		File fXmlFile = new File(path);
		
		// SETTING REFERENCE FOR FILE PATH
		setLastPath(fXmlFile.getParent());
		
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory
				.newInstance();
		
		try {
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(fXmlFile);
			Element rootElement = doc.getDocumentElement();
			
			// GETTING THE BOOK VERSION
			this.bookVersion = rootElement.getAttribute("version");
			
			// getElementsByTagName searches all descendants, and the first pages element in
			// document order is used.
			NodeList nList = rootElement.getElementsByTagName("pages");
			DLog.d("PageManager","passo di qui!!!");
				if (nList != null && nList.getLength() > 0) {
					Node pagesNode = nList.item(0);
					// Only direct page children of that element are read.
					List<Node> pageNodes = getChildElementsNamedFromNode("page", pagesNode);
					
					for (Node node : pageNodes) {
						NamedNodeMap attributes = node.getAttributes();
						if (attributes != null) {
							// The id, prev and next attributes are read without null checks. When
							// one is missing, the NullPointerException is caught below and
							// reported as IOException.
							String id = attributes.getNamedItem("id")
									.getNodeValue();
							if (id != null) {
								PageElement page = new PageElement();
								page.setId(id);

								page.setPrev(attributes.getNamedItem("prev")
										.getNodeValue());
								page.setNext(attributes.getNamedItem("next")
										.getNodeValue());
								page.setRoot(false);

								Node root = attributes.getNamedItem("root");
								if (root != null
										&& root.getNodeValue()
												.equalsIgnoreCase("true")) {
									page.setRoot(true);
									setRootId(id);
								}

								Map<String, Object> props = parsePropsFromNode(node);
								page.setProps(props);
								List<Map<String, Object>> links = parseLinksFromPage(node);
								page.setLinks(links);

								List<ObjectElement> objects = parseObjectsFromPage(node); 
								page.setObjects(objects);
								
								// pdfCore setup
								setupPdfCore(page);

								// A repeated id replaces the earlier page in the map.
								bookDictionary.put(id, page);
							}
						}
					}
					
					// The first child of the preferences element is taken as plist text, normally
					// a CDATA section, and each top-level entry is copied into issuePrefs.
					NodeList preferencesNodeList = rootElement.getElementsByTagName("preferences");
					if (preferencesNodeList!=null&&preferencesNodeList.getLength()>0){
					
						Node prefNode = preferencesNodeList.item(0);
						if (prefNode!=null){
							NodeList childList = prefNode.getChildNodes();
							if (childList!=null&&childList.getLength()>0){
								Node cdata = childList.item(0);
								if (cdata!=null){
									String cDataString = cdata.getNodeValue();
									if (cDataString!=null&&cDataString.length()>0){
										
										try {
											handler = new PListXMLHandler();
											parser = new PListXMLParser();
											parser.setHandler(handler);
											parser.parse(cDataString);
										
											// A root that is not a Dict throws ClassCastException,
											// which is caught below.
											Dict plistRoot = (Dict) handler.getPlist().getRootElement();
									        Map<String, PListObject> plistMap = plistRoot.getConfigMap();
									        for(String key : plistMap.keySet()) {
									        	PListObject object = plistMap.get(key);
									        	Object convertedObject = AppSettingsManager.convertPlistObject(object);
									        	// An unconvertible value aborts the loop, but the
									        	// keys already copied stay in issuePrefs.
									        	if(convertedObject == null) {
									        		throw new RuntimeException("Not supported preference type");
									        	}
									        	
									        	issuePrefs.put(key, convertedObject);
									            
									        }				
										
										
										}catch(Exception e){
											// A preferences failure is swallowed, so the book
											// still loads without those preferences.
											parser = null;
											handler = null;
											
										}
										
									}
									
									
								}
							}
						}
					}
					
					
					
					
					// Order matters here: the index and video builders both read pagesOrdered, so
					// it must be set first.
					setBook(bookDictionary);
					setPagesOrdered(constructOrderedArrayOfPages());
					setIndexOrdered(constructOrderedIndexOfPages());
					setVideosOrdered(constructOrderedArrayOfVideos());
				} else {
					throw new Exception("Malformed .pxb");
				}

			
			
			
		} catch (Exception e) {			
			// The original exception is dropped, and callers only see "Parsing Error".
			throw new IOException("Parsing Error");
		}

	}
	
	/**
	 * Walks next links from the root until next is null, empty, or names an unknown id. For
	 * example, root A with next B, B with next C, and C with next "" gives [A=0, B=1, C=2]. An
	 * unknown root gives an empty list.
	 */
	private List<PageElement> constructOrderedArrayOfPages() {
		DLog.d("XXXX", "costruisco l'indice ordinato delle pagine");
		List<PageElement> returnList = new ArrayList<PageElement>();

		int index = 0;
		PageElement page = getPageForId(rootId);
		if (page != null) {

			page.setPage(index);
			returnList.add(page);

			while (page != null && page.getNext() != null && !page.getNext().equalsIgnoreCase("")) {
				index = index + 1;
				page = getPageForId(page.getNext());
				if (page != null) {
					page.setPage(index);
					returnList.add(page);
				}
			}

		}

		return returnList;
	}

	/**
	 * A page is included only when its index prop equals the String "true" exactly, including
	 * case. Each entry's number is the page's ordered position.
	 */
	private List<PageIndexEntry> constructOrderedIndexOfPages() {

		List<PageIndexEntry> returnList = new ArrayList<PageIndexEntry>();
		if (pagesOrdered!=null&&pagesOrdered.size()>0){
			for (int i=0;i<pagesOrdered.size();i++){
				PageElement page = pagesOrdered.get(i);
				Object indexBtnActive = page.getPropNamed("index");	
				
				if (indexBtnActive!=null&&indexBtnActive.equals("true")) {
					String srcFile = srcForPage(page);
					Integer pdfPageNumber = getPdfPageNumberFromPageIndex(i);
					PageIndexEntry indexEntry = PageIndexEntry.create(page, i, srcFile, pdfPageNumber);
					returnList.add(indexEntry);
				}
			}
		}
		if (returnList.size()==0){
			returnList = constructOrderedFullIndexOfPages();
		}
		return returnList;
	}
	
	/**
	 * One entry per ordered page, with pageNumber equal to the position. It throws if pagesOrdered
	 * is still null.
	 */
	private List<PageIndexEntry> constructOrderedFullIndexOfPages() {

		List<PageIndexEntry> returnList = new ArrayList<PageIndexEntry>();
		
		for (int i=0;i<pagesOrdered.size();i++){
			PageElement page = pagesOrdered.get(i);			


				page.getProps();
				String srcFile = srcForPage(page);
				Integer pdfPageNumber = getPdfPageNumberFromPageIndex(i);
				PageIndexEntry indexEntry = PageIndexEntry.create(page, i, srcFile, pdfPageNumber);
				returnList.add(indexEntry);

		}

		return returnList;
	}
		/**
		 * Collects two kinds of video: links whose target starts with "http" and whose name is
		 * non-empty, and objects of type movie whose src starts with "http" and whose name is
		 * non-empty.
		 */
		private List<Map<String,Object>> constructOrderedArrayOfVideos(){
			List<Map<String,Object>> returnList = new ArrayList<Map<String,Object>>();
			if (pagesOrdered!=null&&pagesOrdered.size()>0){
				for (int i=0;i<pagesOrdered.size();i++){
					PageElement page = pagesOrdered.get(i);
					List<Map<String, Object>> links = page.getLinks();
					if (links!=null&&links.size()>0){
						for (Map<String,Object>link:links){
							Object trgt = link.get("target");
							Object name = link.get("name");
							if (trgt!=null&&name!=null){
								if (trgt.getClass()==String.class&&name.getClass()==String.class){
									String trgtString = (String)trgt;
									String nameString = (String)name; 
									if (trgtString.startsWith("http")&&!nameString.equalsIgnoreCase("")){
										Map<String,Object> videoMap = new HashMap<String,Object>();
										videoMap.put("name", nameString);
										videoMap.put("target", trgtString);
										videoMap.put("page_number", i);
										videoMap.put("pageIdent", page.getId());
										returnList.add(videoMap);
									}
								}
							}
						}
					}
					List<ObjectElement> objs = page.getObjects();
					if (objs!=null && !objs.isEmpty()){
						for (ObjectElement element : objs) {
							if (element.getObjectId()!=null){
								String objType = element.getPropNamed("type");
								if (objType!=null && objType.equalsIgnoreCase("movie")){
									String objSrc = element.getPropNamed("src");
									String objName = element.getPropNamed("name");
									if (objSrc!=null && objName!=null){
										if (objSrc.startsWith("http") && !objName.equalsIgnoreCase("")){
											Map<String,Object> videoMap = new HashMap<String,Object>();
											videoMap.put("name", objName);
											videoMap.put("target", objSrc);
											videoMap.put("page_number", i);
											videoMap.put("pageIdent", page.getId());
											returnList.add(videoMap);
										}
									}
								}
							}
						}
					}
				}
			}
			return returnList;
		}
				
		/**
		 * Keeps only direct element children whose name matches exactly. It returns null when the
		 * parent has no child nodes at all. It returns an empty list when children exist but none
		 * match, for example when the only children are whitespace text.
		 */
		private List<Node> getChildElementsNamedFromNode(String name,Node parentNode){
			
			
			NodeList list = parentNode.getChildNodes();
			List<Node> result = null;
			if (list!=null && list.getLength()>0){
				result = new ArrayList<Node>();
				for (int i=0;i<list.getLength();i++){
					Node innerNode = list.item(i);
					if (innerNode.getNodeType()==Node.ELEMENT_NODE){
					if (innerNode.getNodeName().equals(name)){
						result.add(innerNode);
					}
					}
				}
			}
						
			return result;
		}
		
		
			
			
		/**
		 * Reads the first objects child of a page. Each object needs a non-empty id, and main is
		 * true only for the value "true", ignoring case. The method returns null when there is no
		 * objects element or no object children, so the page then has no main object and no type.
		 */
		private List<ObjectElement> parseObjectsFromPage(Node page) {
			if (page != null) {
				List<Node> nodes = getChildElementsNamedFromNode("objects",page);
				if (nodes != null && nodes.size() > 0) {
					Node objectsNode = nodes.get(0);
					if (objectsNode != null) {
						List<Node> objectsList = getChildElementsNamedFromNode("object",objectsNode);
						if (objectsList != null && objectsList.size() > 0) {
							List<ObjectElement> objects = new ArrayList<ObjectElement>();
							for (Node node : objectsList) {

								NamedNodeMap attributes = node.getAttributes();
								Node idNode = attributes.getNamedItem("id");
								if (idNode != null) {
									Node mainNode = attributes.getNamedItem("main");
									String id = idNode.getNodeValue();
									if (id != null && !id.equals("")) {
										ObjectElement object = new ObjectElement();
										object.setObjectId(id);
										object.setMain(false);
										if (mainNode != null && mainNode.getNodeValue() != null) {
											if (mainNode.getNodeValue().equalsIgnoreCase("true"))
											   object.setMain(true);
											}
										
										Map<String, Object> props = parsePropsFromNode(node);
										object.setProperties(props);
										
										List<Map<String, Object>> actions = parseActionsFromObject(node);
										object.setActions(actions);
										
										objects.add(object);
									}
								}

							}
							return objects;
						}

					}

				}

			}

			return null;
		}
		
		/**
		 * Each action needs a non-empty event attribute. The targets key is added only when a
		 * targets element was found. The method returns null when there are no actions.
		 */
		private List<Map<String, Object>> parseActionsFromObject(Node object) {

			if (object != null) {
				List<Node> actionsNodes = getChildElementsNamedFromNode("actions",object);
				if (actionsNodes != null && actionsNodes.size() > 0){
					Node actionsNode = actionsNodes.get(0);
					if (actionsNode!=null){
						List<Node> actionList = getChildElementsNamedFromNode("action",actionsNode);
						if (actionList!=null&&actionList.size()>0){
							List<Map<String,Object>> actions = new ArrayList<Map<String,Object>>();
							for (Node node : actionList){
								NamedNodeMap attributes = node.getAttributes();
								if (attributes!=null){
									Node eventNode = attributes.getNamedItem("event");
									if (eventNode!=null &&!eventNode.getNodeValue().equalsIgnoreCase("")){
										Map<String,Object> actionMap = new HashMap<String, Object>();
										String event = eventNode.getNodeValue();
										actionMap.put("event", event);
										List<Object> targets = parseTargetsFromAction(node);
										if (targets!=null){
											actionMap.put("targets",targets);
											actions.add(actionMap);
										}else{
											actions.add(actionMap);
										}
										
									}
								}
								
							}
							return actions;
						}
						
					}
					
				}
				
			}
			
			return null;
		}
		
		/**
		 * Each target needs a non-empty id. It may carry external, props from its own props child,
		 * and the non-empty names of its methods. A targets element with no child nodes makes the
		 * method return null.
		 */
		private List<Object> parseTargetsFromAction(Node action) {
			if (action != null) {
				List<Node> targetsNodes = getChildElementsNamedFromNode("targets",action);
				if (targetsNodes != null && targetsNodes.size() > 0){
					Node targetsNode = targetsNodes.get(0);
					if (targetsNode!=null){
						List<Node> targetsList = getChildElementsNamedFromNode("target",targetsNode);
						if (targetsList!=null){
							List<Object> targets = new ArrayList<Object>();
							for (Node targetNode : targetsList){
								NamedNodeMap attributes = targetNode.getAttributes();
								if (attributes!=null){
									Node idNode = attributes.getNamedItem("id");
									if (idNode!=null && idNode.getNodeValue()!=null && !idNode.getNodeValue().equalsIgnoreCase("")){
										String id = idNode.getNodeValue();
										Map<String,Object> targetMap = new HashMap<String, Object>();
										targetMap.put("id", id);
										Node externalNode = attributes.getNamedItem("external");
										if (externalNode!=null){
											String external = externalNode.getNodeValue();
											targetMap.put("external", external);											
										}
										
										Map<String,Object> targetProps = parsePropsFromNode(targetNode);
										if (targetProps!=null){
											targetMap.put("props", targetProps);
										}
										
										List<Node> mthsList = getChildElementsNamedFromNode("methods",targetNode);
										if (mthsList!=null&&mthsList.size()>0){
											Node methodsNode = mthsList.get(0);
											if (methodsNode!=null){
												List<String> returnMethodsList = new ArrayList<String>();
												List<Node> methodsList = getChildElementsNamedFromNode("method",methodsNode);
												for (Node methodNode : methodsList){
													NamedNodeMap mthAttrs = methodNode.getAttributes();
													if (mthAttrs!=null){
														if (mthAttrs.getNamedItem("name")!=null){
															String methName = mthAttrs.getNamedItem("name").getNodeValue();
															if (methName!=null&&!methName.equalsIgnoreCase("")){
																returnMethodsList.add(methName);
															}
														}
													}
												}
												targetMap.put("methods", returnMethodsList);
											}
										}
										
										
										targets.add(targetMap);	
										
									}
								}
								
							}
							return targets;
						}
						
					}
					
				}
				
			}
			
			return null;
		} 
		
		
		
		/**
		 * A link needs a target attribute and a props child. Without props, parsePropsFromNode
		 * returns null and the link is dropped. The target attribute overwrites any prop also
		 * named target.
		 */
		private List<Map<String, Object>> parseLinksFromPage(Node page) {
			if (page != null) {
				List<Node> nodes = getChildElementsNamedFromNode("links",page);
				if (nodes != null && nodes.size() > 0){
					Node links = nodes.get(0);
					if (links != null) {
						List<Node> linksList = getChildElementsNamedFromNode("link",links);
						if (linksList != null && linksList.size() > 0) {
							List<Map<String, Object>> linkMaps = new ArrayList<Map<String, Object>>();
							for (Node node:linksList){
					            
								NamedNodeMap attributes = node.getAttributes();
								if (attributes != null && attributes.getLength() >0) {

									Node targetAttr = attributes.getNamedItem("target");
									if (targetAttr != null) {
										String target = targetAttr.getNodeValue();
										Map<String, Object> trgt = parsePropsFromNode(node);
										if (trgt != null) {
											trgt.put("target", target);
											linkMaps.add(trgt);
										}
									}
								}

							}
							return linkMaps;
						}

					}

				}
				
			}

			
			return null;
		}

		
		/**
		 * Reads the first props child. An area prop with a complete frame becomes a PixelRect. A
		 * values attribute is split on ";", where Java's split drops trailing empties, so "a;b;"
		 * gives [a, b]. Otherwise the plain value is used. It returns null when there is no props
		 * element or the element has no child nodes.
		 */
		private Map<String, Object> parsePropsFromNode(Node parentNode) {
			
			List<Node> nodes = getChildElementsNamedFromNode("props",parentNode);

			if (nodes != null && nodes.size() > 0) {
				Node propsNodes = nodes.get(0);
				nodes = getChildElementsNamedFromNode("prop",propsNodes);
				if (nodes != null) {

					Map<String, Object> map = new HashMap<String, Object>();
					for (Node prop:nodes){
						NamedNodeMap attributes = prop.getAttributes();
						if (attributes != null) {
							Node nameNode = attributes.getNamedItem("name");
							Node valueNode = attributes.getNamedItem("value");
							Node valuesNode = attributes.getNamedItem("values");
							if (nameNode != null) {
								String name = nameNode.getNodeValue();
								if (name.equals("area")) {
									List<Node> frameNodes = getChildElementsNamedFromNode("frame",prop);
									if (frameNodes!=null&&frameNodes.size()>0){
										Node frameNode = frameNodes.get(0);
										if (frameNode!=null){
											NamedNodeMap attr = frameNode.getAttributes();
											if (attr!=null){
												Node xNode = attr.getNamedItem("x");
												Node yNode = attr.getNamedItem("y");
												Node wNode = attr.getNamedItem("w");
												Node hNode = attr.getNamedItem("h");
												if (xNode!=null&&yNode!=null&&wNode!=null&&hNode!=null){
													String x = xNode.getNodeValue();
													String y = yNode.getNodeValue();
													String w = wNode.getNodeValue();
													String h = hNode.getNodeValue();
													PixelRect frameRect = rectFromString("("+x+","+y+","+w+","+h+")");
													if (frameRect!=null){
														map.put(name,
														frameRect);
													}
													// a complete frame is not overwritten by a plain value
													continue;
												}
											}
										}
									}
									
								} else if (valuesNode != null) {
									String values = valuesNode.getNodeValue();
									if (values != null && !values.equals("")) {
										List<String> images = new ArrayList<String>();
										String[] parts = values.split(";");
										for (String image : parts)
											images.add(image);
										map.put(name, images);
									}
								} else if (valueNode != null) {
									String value = valueNode.getNodeValue();
									map.put(name, value);
								}
							}
							
							// Whenever both name and value exist, the string value wins. So
							// name="imgs" values="a;b" value="c" ends as "c", and an area without
							// a complete frame also becomes its plain value.
							if (nameNode != null && valueNode != null) {
								map.put(nameNode.getNodeValue(),valueNode.getNodeValue());
							}

						}

					}

					
					return map;
				}

			}
			return null;
		}

	
	// INTERFACE METHODS
	public PageElement getPageForId(String id) {
		if (book == null || !book.containsKey(id))
			return null;

		return book.get(id);
	}

	/**
	 * The page must be non-null. An empty next gives null because no page has that id.
	 */
	public PageElement getNextPage(PageElement page) {
		return getPageForId(page.getNext());
	}

	public PageElement getPreviousPage(PageElement page) {
		return getPageForId(page.getPrev());
	}

	/**
	 * Checks both bounds, and returns null outside the range or before parsing.
	 */
	public List<ObjectElement> getObjectsForPage(int pageNumber) {
		if (pageNumber >= 0) {
			List<PageElement> pagesList = getPagesOrdered();
			if (pagesList != null && pageNumber < pagesList.size()) {
				PageElement page = pagesList.get(pageNumber);
				if (page != null) {
					return getObjectsForPage(page);
				}
			}
		}
		return null;
	}

	public List<ObjectElement> getObjectsForPage(PageElement page) {
		if (page != null && page.getObjects() != null) {
			return page.getObjects();
		}
		return null;

	}
	
	/**
	 * Checks only the upper bound, so a negative index reaches List.get and throws.
	 */
	public ObjectElement getMainObjectFromIndex(int index){
		ObjectElement objEl=null;
		objEl = pagesOrdered!=null&&index<pagesOrdered.size()?getMainObjectForPage(pagesOrdered.get(index)):null;
		return objEl;
	}

	/**
	 * Returns the first object flagged main, or the first object when none is flagged. It returns
	 * null for a page with no objects.
	 */
	public ObjectElement getMainObjectForPage(PageElement page) {
		if (page != null) {
			List<ObjectElement> objects = getObjectsForPage(page);
			if (objects != null && objects.size() > 0) {
				for (ObjectElement object : objects) {
					if (object.isMain())
						return object;
				}
				return objects.get(0);
			}
		}

		return null;
	}
	
	public ObjectElement getMainObjectForPageId(String pageId){
		PageElement pageElement = getPageForId(pageId);
		return getMainObjectForPage(pageElement);
	}
	
	public boolean isIdAPage(String pageId) {
		PageElement page = getPageForId(pageId);
		return page != null;
	}

	// GETTERS
	
	public String getTitleForPage(int pageCount){
		String toRet=null;

		List<PageIndexEntry> lpie=getFullIndexOrdered();
		for( PageIndexEntry pie:lpie){
			Integer pInt=pie.getPageNumber();
			
			if(pInt==null)
				continue;
			pInt=pInt.intValue();
			if(pageCount==pInt){
				if( pie.getPageElement()!=null)
					toRet= (String)pie.getPageElement().getPropNamed("name");
				break;
			}else if (pageCount> pInt)
				break;
		}
		if (toRet==null)
			if(pageCount< getPagesOrdered().size())
				toRet=(String) getPagesOrdered().get(pageCount).getPropNamed("name");
			else
				toRet="";
		return toRet;
		
	}
	public Map<String, PageElement> getBook() {
		return book;
	}

	private void setBook(Map<String, PageElement> book) {
		this.book = book;
	}

	public String getRootId() {
		return rootId;
	}

	private void setRootId(String rootId) {
		this.rootId = rootId;
	}

	public List<PageElement> getPagesOrdered() {
		return pagesOrdered;
	}
	private void setPagesOrdered(List<PageElement> pagesOrdered) {
		this.pagesOrdered = pagesOrdered;
	}

	
	
	/**
	 * Builds a new list on each call, so changes to it are not kept.
	 */
	public List<PageIndexEntry> getFullIndexOrdered() {
		return constructOrderedFullIndexOfPages();
	}

	/**
	 * Null until parseFile succeeds.
	 */
	public List<PageIndexEntry> getIndexOrdered() {
		return indexOrdered;
	}
	private void setIndexOrdered(List<PageIndexEntry> indexOrdered) {
		this.indexOrdered = indexOrdered;
	}
	
	public List<Map<String, Object>> getVideosOrdered() {
		return videosOrdered;
	}
	
	private void setVideosOrdered(List<Map<String, Object>> videosOrdered) {
		this.videosOrdered = videosOrdered;
	}
	
	public Map<String, Object> getCustomAdvertising() {
		return customAdvertising;
	}

	private void setCustomAdvertising(Map<String, Object> customAdvertising) {
		this.customAdvertising = customAdvertising;
	}

	public String getLastPath() {
		return lastPath;
	}
	
	public Map<String, Object> getIssuePrefs() {
		return issuePrefs;
	}
	
	private void setLastPath(String lastPath) {
		this.lastPath = lastPath;
	}

	/**
	 * Empty until a parse reads the version attribute.
	 */
	public String getBookVersion() {
		return bookVersion;
	}
	
}
