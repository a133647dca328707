/*
 * Checked exception with an optional description, which stays null when the no-argument
 * constructor is used.
 */
package com.rennelor.comm.platform.session.exceptions;

public class MagicSessionException extends Exception {
	
	String desc;
	public MagicSessionException(){
	}
	public MagicSessionException(String desc){
		this.desc=desc;
	}
	public String getDesc() {
		return desc;
	}
}
