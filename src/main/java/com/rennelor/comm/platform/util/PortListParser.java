package com.rennelor.comm.platform.util;

import com.rennelor.comm.platform.relay.RelayServerDispatcher;
import com.rennelor.util.LogHelper;

import java.util.Arrays;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 
 * Parses strings like 5001 or 5001,5002 to their integer equivalents 
 */ 
public class PortListParser { 
	
	static Log log=LogFactory.getLog(PortListParser.class); 

	/** 
	 * @param portListString String of one-or-more comma-separated numbers to parse 
	 * @return int array of the parsed numbers; cannot be null or zero-length 
	 */ 
	public static int[] parse(String portListString) { 
		StringTokenizer tokenizer = null; 

		if (portListString == null || portListString.length() == 0) 
			portListString = RelayServerDispatcher.DEFAULT_PORTS; 

		tokenizer = new StringTokenizer(portListString, ","); 	 
		
		int i=0;
		int numPorts = tokenizer.countTokens(); 
		// Sized by token count before parsing and cut to the valid ports after it:
		// "5001,x,5002" gives {5001,5002}.
		int[] ports = new int[numPorts];  
		log.info(numPorts); 
	    
		String t=null;
	    while (tokenizer.hasMoreTokens()) { 
			try { 
	    		t = tokenizer.nextToken(); 
				// parseInt does not trim, so "5001, 5002" rejects " 5002".
				int port = Integer.parseInt(t); 
				
				ports[i++] = port; 
			} 
			catch (java.lang.NumberFormatException e) { 
				LogHelper.fatal("Ignoring the invalid port: " + t); 
				e.printStackTrace(System.err); 
			} 
		} 
		
		ports = Arrays.copyOf(ports, i);

		// In case there were no valid tokens at all ...
		if (ports == null || ports.length == 0) { 
			ports = new int[1]; 
			ports[0] = RelayServerDispatcher.DEFAULT_PORT; 
		} 
		
		return ports; 
	} 
	
}
