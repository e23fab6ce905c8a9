/*
 * Exposes one eagerly created ModuleManager instance and a SERVER_STATE enum in which each
 * constant carries an integer, -1 for NON_SETTING, readable as an int or as a decimal string.
 */
package com.daldavel.module.manager;

public class ModuleManager {

	public static enum SERVER_STATE {
		NON_SETTING(-1),
		LIVE_SERVER(0),
		STAGING_SERVER(1),
		SANDBOX_SERVER(2),
		DEV_SERVER(3);

		private SERVER_STATE(int value){
			setValue(value);
		}

		private void setValue(int value){
			this.number = value;
		}
		public int getValue(){
			return number;
		}
		public String getStringValue(){
			return String.valueOf(number);
		}
		int number;


	}

	static private ModuleManager manager = new ModuleManager();

	public static ModuleManager getInstance(){
		return manager;
	}

	private ModuleManager(){
	}

}
