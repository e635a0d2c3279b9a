package it.quariza.utils;

public final class R {

	
    public static final class drawable {
    	// default progress bar drawable	
        public static final int ios_activity_indicator=0x7f02008e;
    }
    
    
    public static final class id {
    	// default device (display density) qualifiers
    	
		public static final int hdpi=0x7f0c001f;
    	public static final int ldpi=0x7f0c0020;
    	public static final int mdpi=0x7f0c0021;
    	public static final int xhdpi=0x7f0c0022;
    }
    
    
	public static final class string {
		
		// default string for alert dialogs
		
        public static final int alert_dialog_cancel=0x7f06002d;
        public static final int alert_dialog_ok=0x7f0600bd;
    }
  
    
    
    
	public static final class styleable {
    	
		// attr for AsyncImageView 
		
        public static final int[] AsyncImageView = { 0x7f010025, 0x7f010026, 0x7f010027

        };
        public static final int AsyncImageView_defaultSrc = 0;
        public static final int AsyncImageView_inDensity = 2;
        public static final int AsyncImageView_url = 1;
     
    }
    
    
    public static final class attr {
		public static final int defaultSrc=0x7f010025;
    	public static final int inDensity=0x7f010027;
    	public static final int url=0x7f010026;
    }
}
