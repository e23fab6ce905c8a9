/*
 * Keeps module key-value data in one process-wide Properties table backed by a private file in app
 * storage. setContext must run first: until then getProperty returns null, and load and store do
 * nothing. loadProperties merges the file's contents into the table, and storeProperties rewrites
 * the file from the table.
 */
package com.daldavel.module.manager;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class ModuleDataProperties {
	static public final String MODULE_DATA_COOKIE_TYPE_PROP_DATA="cookieTypePropData";
	static public final String MODULE_DATA_REFERRER="referrerData";
	static public final String MODULE_DATA_PUSH_SCHEME_DATA="pushSchemeData_";
	static public final String MODULE_DATA_HIVE_COUNTRY = "hive_country";
	static public final String MODULE_DATA_TIMEZONE = "timezone";
	
	static private Properties moduleDataProp=new Properties();
	static private String moduleDataPropName="moduleData.props";
	static private Context context = null;
	
	/**
	 * Only the first context is kept, converted to the application context so no activity is held;
	 * later calls are ignored.
	 */
	static public void setContext(Context c)
	{
		if(context == null)
			context = c.getApplicationContext();
	}
	
	static public String getProperty(String key)  {
		if(context == null)
			return null;
		
		return moduleDataProp.getProperty(key);
	}
	
	static public void loadProperties(){
		if(context == null)
			return;
		
		FileInputStream fi = null;
		try {
			fi = context.openFileInput(moduleDataPropName);
			moduleDataProp.load(fi);
		} catch (FileNotFoundException e) {
			// create an empty file so later loads find it
			FileOutputStream fos = null;
			try {
				fos  = context.openFileOutput(moduleDataPropName, Context.MODE_PRIVATE);
			} catch (IOException fe) {
				fe.printStackTrace();
			}finally{
				if(fos != null){
					try {
						fos.close();
					} catch (IOException fe) {
					}
				}	
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(fi != null){
				try {
					fi.close();
				} catch (IOException e) {
				}
			}	
		}
	}
	
	static public void storeProperties(){
		if(context == null)
			return;
		
		FileOutputStream fo = null;
		try {
			fo = context.openFileOutput(moduleDataPropName, Context.MODE_PRIVATE);
			// The whole in-memory table is written, replacing the previous file contents.
			moduleDataProp.store(fo, null);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(fo != null) {
				try {
					fo.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Removal changes only memory and works without a context; it reaches the file only at the
	 * next storeProperties call.
	 */
	static public void removeProperties(String key){
		moduleDataProp.remove(key);
	}
}
