/*
 * Checked exception carrying a description string, readable through getDesc.
 */
package com.rennelor.comm.platform.session.exceptions;

public class MagicCallException extends Exception{
	String desc;
	public MagicCallException(String s){
		desc=s;
	}
	
	public String getDesc(){
		return desc;
	}

}
