/*
 * Keeps push settings in one static Properties set backed by PushConfig.properties in the app's
 * files directory. getInstance builds the shared object, and its constructor ensures the file
 * exists. loadProperty reads the file into memory, getProperty and setProperty touch memory only,
 * and storeProperty rewrites the whole file. The static members need fields set by the
 * constructor, so they throw NullPointerException until then.
 */
package com.daldavel.module.push;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

public class PropertyUtil {
	private static Context context;

	private static PropertyUtil m_propertyUtil;
	private static final String PROPERTIY_FILE = "/PushConfig.properties";	
	private static Properties m_pros;
	private static File m_profile;
	
	public PropertyUtil(Context pcontext) {
		context = pcontext;
		m_profile = new File(context.getApplicationContext().getFilesDir().getPath()+PROPERTIY_FILE);
		m_pros = new Properties();
		
		try{
			if(!m_profile.getParentFile().exists()){
				m_profile.getParentFile().mkdir();
			}
			// Creates an empty file so the first loadProperty has something to open. A failure is
			// only printed.
			if(!m_profile.exists()){
				m_profile.createNewFile();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public synchronized static PropertyUtil getInstance(Context pcontext ) {
		if (m_propertyUtil == null) {
			m_propertyUtil = new PropertyUtil( pcontext.getApplicationContext() );
		}

		return m_propertyUtil;
	}

    public synchronized static void loadProperty() {
    	FileInputStream fis = null; 
    	try{
    		fis = new FileInputStream(m_profile);
    		// load adds to the current entries without clearing them, so keys still in memory
    		// survive a reload even if the file lacks them.
    		m_pros.load(fis);
    	}catch (IOException e){
   		 	e.printStackTrace();
    	}finally{
    		if(fis != null){
    			try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
   	}
    }
		
    public static String getProperty( String pkey ) {
        return m_pros.getProperty(pkey);
    }

    public static void setProperty( String pkey, String pvalue ) {
        m_pros.setProperty(pkey, pvalue);
    }

    public void clearProperty() {
        m_pros.clear();
    }
    
    public Enumeration<Object> keysProperty() {
        return m_pros.keys();
    }
    
    public synchronized void storeProperty(String pcomments) {
	   	FileOutputStream fos = null;
    	try{
    		// Opening the stream truncates the file, and store writes pcomments as a header line
    		// before the entries.
    		fos = new FileOutputStream(m_profile);
    		m_pros.store(fos, pcomments);
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	finally{
    		if(fos != null){
    			try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
    	}
    }
    
    /**
     * Only the file is removed; in-memory entries remain, and the next storeProperty writes them
     * back.
     */
    public void deleteFile() {
    	m_profile.delete();
    }

}
