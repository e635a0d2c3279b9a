/*
 * Abstract PDF engine bound to a file name. Subclasses must draw a page into a bitmap, report page
 * sizes and release resources, while the text and word methods throw UnsupportedOperationException
 * unless a subclass overrides them. Factories finds the concrete class by name from the
 * "pdfcore_class" string resource and uses reflection to build one of three things: a full core
 * through its (String) constructor, a lighter core through a static createLighterCore(String), or
 * a deferred TextStore factory through a static createTextStore(Context). Every factory path logs
 * and returns null on failure instead of throwing.
 */
package it.quariza.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import it.quariza.QuariZaApplication;
import it.quariza.pdf.searcher.TextStoreImpl;
import it.quariza.searcher.PageWord;
import it.quariza.searcher.TextStore;
import it.quariza.treenewsstand.utils.FactoryUtils;
import it.quariza.utils.DLog;
import it.quariza.utils.Utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

public abstract class PdfCore {

    private String mFileName;

    public PdfCore(String fileName) {
        mFileName = fileName;
    }


    protected String getFileName() { return mFileName; };

    /**
     * Default text store built directly by TextStoreImpl; the reflective factory below calls the
     * concrete class's static method of the same signature instead.
     */
    public static TextStore createTextStore(Context ctx) {
    	return TextStoreImpl.create(ctx);
    }

    protected static PdfCore createLightCore(String filename) {
    	throw new UnsupportedOperationException("NOT IMPLEMENTED");
    }
    
    public String getFullText() {
    	throw new UnsupportedOperationException("NOT IMPLEMENTED");
    }
    
    public String getPageText(int page) {
    	throw new UnsupportedOperationException("NOT IMPLEMENTED");
    }
    
    public int getNumPages()  {
    	throw new UnsupportedOperationException("NOT IMPLEMENTED");
    }
    
    public List<PageWord> getPageWordsList(int pageNumber) {
    	throw new UnsupportedOperationException("NOT IMPLEMENTED");
    }
    
    public abstract void drawPage(int pageNumber, Bitmap bitmap, int pageW, int pageH, int drawPageX, int drawPageY, int drawSizeX, int drawSizeY);
    public abstract  PointF getPageSize(int pageNumber);
    public abstract void onDestroy();

    public static class Factories {

        // the concrete core class name is read from the "pdfcore_class" string resource
        private static Class getConcreteClass() {
        	// getResource gives null when the resource is not defined; a class name that cannot be
        	// loaded is logged and also gives null.
        	Context ctx = QuariZaApplication.teldeViaApplication().getApplicationContext();
        	Integer intgr = Utils.Reflection.getResource(ctx, "pdfcore_class", Utils.Reflection.ReflectionResourceType.STRING);
        	if(intgr != null) {
        		String classCoreName = ctx.getString(intgr);
        		if(classCoreName != null) {
        			try {
        				return Class.forName(classCoreName);
        			} catch (Exception e) {
        				DLog.e(PdfCore.class.getSimpleName(),"pdfcore initialization exception");
            		}
        		}
        	}
        	return null;
        }
        
        public static PdfCore coreFactory(String fileName) {
        	Class coreKlazz = getConcreteClass();
        	if(coreKlazz == null) {
        		return null;
        	} else {
        		try {
    				// Needs a public constructor taking a single String; getConstructor throws
    				// otherwise, and that is caught below and turned into null.
    				Constructor constructor = coreKlazz.getConstructor(String.class);
    				if(constructor != null) return (PdfCore)constructor.newInstance(fileName);
        		} catch (Exception e) {
        			DLog.e(PdfCore.class.getSimpleName(),"pdfcore initialization exception");
        		}
        		return null;
        	}
        }
        
        public static PdfCore createLighterCoreFactory(String fileName) {
        	Class coreKlazz = getConcreteClass();
        	if(coreKlazz == null) {
        		return null;
        	} else {
        		try {
        			
        			Method creator = coreKlazz.getMethod("createLighterCore", String.class);
        			// A non-static method is rejected. The exception thrown for it is caught by
        			// the handler below, so callers still receive null.
        			if(creator != null && Modifier.isStatic(creator.getModifiers())) {
        				return (PdfCore)creator.invoke(null, fileName);
        			} else {
        				throw new UnsupportedOperationException("WRONG IMPLEMENTATION");
        			}
        			
        		} catch (Exception e) {
        			DLog.e(PdfCore.class.getSimpleName(),"pdfcore initialization exception");
        		}
        		return null;
        	}
        }
        
        
        public static FactoryUtils.Factory<TextStore> createTextStoreFactory(final Context ctx) {
        	// The class is resolved once, when the factory is built, and ctx is captured; each
        	// create call repeats only the method lookup and invocation.
        	final Class coreKlazz = getConcreteClass();
        	FactoryUtils.Factory<TextStore> factory = new FactoryUtils.Factory<TextStore>() {
        		public TextStore create() {
        			if(coreKlazz == null) {
                		return null;
                	} else {
                		try {
                			// getMethod also finds public methods inherited from superclasses, so
                			// an inherited static createTextStore(Context) satisfies this lookup.
                			Method creator = coreKlazz.getMethod("createTextStore", Context.class);
                			if(creator != null && Modifier.isStatic(creator.getModifiers())) {
                				return (TextStore)creator.invoke(null, ctx);
                			} else {
                				throw new UnsupportedOperationException("WRONG IMPLEMENTATION");
                			}
                		} catch (Exception e) {
                			DLog.e(PdfCore.class.getSimpleName(),"text store initialization exception");
                		}
                		return null;
                	}
        		}
        	};
        	
        	return factory;
        }
        
    }

}
