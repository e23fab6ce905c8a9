/*
 * Decides which in-app billing target the module uses and checks whether that target has leftover
 * purchase data to restore. The constructor turns the "marketTarget" argument into a target number
 * and records any failure in a private error, which getTarget later copies out. isExistRestoreData
 * uses that number, counted from one, to pick a table entry. Names ending in .BillingDatabase are
 * loaded by reflection and queried, while .properties names are read as files from the recent
 * activity's files directory.
 */
package com.daldavel.module.helper;

import android.content.Context;
import android.text.TextUtils;

import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleError;
import com.galvivo.HiveActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Properties;

public class C2SModuleInappHelper
{
	/**
	 * Indexed by target minus one, so target 15 reads entry 14, the googleplay class; a null entry
	 * means the target has no restore source.
	 */
	private final String[] inappTargetFiles = { 
			null, 
			"com.daldavel.module.inapp.tstore.BillingDatabase", 
			"com.daldavel.module.inapp.ollehmarket.BillingDatabase", 
			"com.daldavel.module.inapp.ozstore.BillingDatabase", 
			"ThirdPartyBilling.properties",
			"com.daldavel.module.inapp.qiip.BillingDatabase", 
			"HamiBilling.properties", 
			"LebiBilling.properties",
			"com.daldavel.module.inapp.plasma.BillingDatabase",
			"com.daldavel.module.inapp.amazon.BillingDatabase",
			"com.daldavel.module.inapp.kddi.BillingDatabase",
			"com.daldavel.module.inapp.mm.BillingDatabase",
			"com.daldavel.module.inapp.mbiz.BillingDatabase",
			null,
			"com.daldavel.module.inapp.googleplay.BillingDatabase",
			"com.daldavel.module.inapp.galaxystore.BillingDatabase" 
	};

	private int inappTarget;
	private final C2SModuleError error = new C2SModuleError();
	
	public C2SModuleInappHelper(C2SModuleArgument c2sModuleArgument)
	{
		inappTarget = initializeTarget(c2sModuleArgument, error);
	}

	public void setInappTarget(int value)
	{
		inappTarget = value;
	}
	
	public boolean isExistRestoreData()
	{
        // -1 has no table entry, so it returns here before the index would become -2.
        if (inappTarget == -1)
            return false;

		String fileName = inappTargetFiles[inappTarget - 1];
		if (fileName == null)
			return false;
		
		if (fileName.endsWith(".BillingDatabase")) {

			try {
	            Class<?> dbClass = Class.forName(fileName);
	            // The database class needs a public constructor taking a Context, plus public
	            // getPurchaseData and close methods; if any of these is missing, an exception is
	            // thrown and the method falls through to false.
	            Object dbInstance = dbClass.getConstructor(new Class[] { Context.class }).newInstance(new Object[] { HiveActivity.INSTANCE.getRecentActivity() });
	            Method getPurchaseDataMethod = dbClass.getMethod("getPurchaseData");
	            Method closeMethod = dbClass.getMethod("close");
	            
	            String[][] data = (String[][])getPurchaseDataMethod.invoke(dbInstance, new Object[] { });
	            closeMethod.invoke(dbInstance, new Object[] { });
	            
	            // Any non-null array with at least one row counts as restorable data.
	            return (data != null && data.length > 0);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
		} else if (fileName.endsWith(".properties")) {
			
			File file = new File(HiveActivity.INSTANCE.getRecentActivity().getFilesDir().getPath() + "/" + fileName);
			Properties properties = new Properties();
			
			if (!file.exists())
				return false;
			
			FileInputStream fs = null;
            try {
            	fs = new FileInputStream(file);
            	properties.load(fs);
            	
            	// Only a non-empty billingNum value counts; an absent key or an empty string
            	// leaves the result false.
            	String value = properties.getProperty("billingNum", null);
            	if (!TextUtils.isEmpty(value))
            		return true;
            	
            } catch (Exception ex) {
            	ex.printStackTrace();
            	
            } finally {
            	try { if (fs != null) { fs.close(); } } catch (IOException ioe) { }
            }			
		}		
		
		return false;		
	}
		
	public int getTarget(C2SModuleError error)
	{
		// The caller's error object is written only on failure, so it keeps whatever it already
		// held when the target is valid.
		if (inappTarget == -1) error.setError(this.error.getMessage(), this.error.getCode());
		return inappTarget;
	}
	
	private int initializeTarget(C2SModuleArgument c2sModuleArgument, C2SModuleError error)
	{
		final String INAPP_TARGET = "marketTarget";				
		
		// Without the key the target defaults to 15, the googleplay entry; with the key, each
		// known market name returns its fixed number and any other value records an error and
		// returns -1.
		if (c2sModuleArgument.containsKey(INAPP_TARGET)) {
			
			final String marketTarget = c2sModuleArgument.getString(INAPP_TARGET);
			if (TextUtils.equals(marketTarget, "amazon")) {
				
				return 10;
				
			} else if (TextUtils.equals(marketTarget, "googleplay")) {
				
				return 15;
				
			} else if (TextUtils.equals(marketTarget, "lebi")) {
				
				return 8;
				
			} else if (TextUtils.equals(marketTarget, "samsungapps")) {
				
				return 9;
				
			} else if (TextUtils.equals(marketTarget, "thirdpartybilling")) {
				
				return 5;
				
			} else if (TextUtils.equals(marketTarget, "tstore")) {
				
				return 2;
				
			} else if (TextUtils.equals(marketTarget, "googleplay_lebi")) {

			    return 99;

			} else if (TextUtils.equals(marketTarget, "galaxystore")) {

				return 16;

			} else {
				
				error.setError("inapp target count is 0", C2SModuleError.Code.FailInitialization);
				return -1;
			}
		}
		
		return 15;
	}	
}
