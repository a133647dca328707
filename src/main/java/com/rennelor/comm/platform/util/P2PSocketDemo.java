/*
 * Sets up and exercises peer-to-peer sockets and IDs in the rennelor global peer group.
 * runSocketDemo signs in, opens a server socket on serverAddress and a client socket to
 * clientAddress, both on the shared port field, and then closes them. printIdAndExit signs in,
 * logs a newly made module spec ID and a digest-derived peer group ID as URIs, and then stops the
 * process. createPeerGroupAdvertisement fills a group advertisement from the values it is given.
 */
package com.rennelor.comm.platform.util;

import com.rennelor.util.LogHelper;

import java.io.IOException;
import java.net.UnknownHostException;

import net.jxta.document.AdvertisementFactory;
import net.jxta.id.IDFactory;
import net.jxta.impl.id.binaryID.DigestTool;
import net.jxta.impl.id.binaryID.PeerGroupBinaryID;
import net.jxta.peergroup.PeerGroup;
import net.jxta.peergroup.PeerGroupID;
import net.jxta.platform.ModuleClassID;
import net.jxta.platform.ModuleSpecID;
import net.jxta.protocol.PeerGroupAdvertisement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.p2psockets.P2PNetwork;
import org.p2psockets.P2PServerSocket;
import org.p2psockets.P2PSocket;

public class P2PSocketDemo {

	static Log log = LogFactory.getLog(P2PSocketDemo.class);
	/**
	 * Used both as the sign-in name in runSocketDemo and as the last part of serverAddress.
	 */
	public static String latiLong = "latilong";
	public static String dineLong = "dinelong";
	public static String serverAddress = "www.rennelor." + latiLong;
	/**
	 * The client dials this address, not serverAddress, so it reaches a different peer name than
	 * the one this process serves.
	 */
	public static String clientAddress = "www.rennelor." + dineLong;
	public static int port = 99;

	/**
	 * Signs in as latiLong and serves on serverAddress, then connects to the dinelong address on
	 * the same port; each failure is only printed, so later steps run with null sockets. Both
	 * sockets are closed at the end.
	 */
	public static void runSocketDemo(String[] args) {
		try {
			P2PNetwork.autoSigninRennelorGobalPeerGroup(
				latiLong,
				"renneLorMagicBoardApp",
				"renneLorGlobalPeerGroup");
		} catch (Exception e1) {
			e1.printStackTrace(System.err);

		}
		P2PServerSocket daemonSocket = null;
		try {
			daemonSocket = new P2PServerSocket(serverAddress, port);
		} catch (IOException e) {
			e.printStackTrace(System.err);
		}
		log.info("Created p2p-based daemonSocket ..." + daemonSocket);
		log.info(P2PNetwork.getPeerGroup().getPeerID());

		log.info(
			"try to create p2psocket with peer:"
				+ clientAddress
				+ ":"
				+ port);

		P2PSocket dineLongSocket = null;

		try {
			dineLongSocket = new P2PSocket(clientAddress, port);
		} catch (UnknownHostException e) {
			LogHelper.error("P2PSocket creation failed...Unknown host!!" + e);
		} catch (IOException e) {
			LogHelper.error("P2PSocket creation failed...IOException!!" + e);
		}
		log.debug("p2psocket established as " + dineLongSocket);
		// Either socket can still be null here because each creation failure was only logged.
		try {
			if (dineLongSocket != null)
				dineLongSocket.close();
			if (daemonSocket != null)
				daemonSocket.close();
		} catch (IOException e) {
			e.printStackTrace(System.err);
		}

	}

	 public static void printIdAndExit(String[] args) throws Exception { 
	  

	  log.info("To use this ID in the application do the following:"); 
	  log.info( 
	   "ModuleSpecID moduleSpecID = (ModuleSpecID) IDFactory.fromURI( new "
		+ "java.net.URI(\"id listed below as a string\") );" 
	  ); 
	  // Sign-in must come first, because createPeerGroupBinaryId reads the current peer group from
	  // P2PNetwork.
	  P2PNetwork.autoSignin("test", "rennelor");
	  log.info( createModuleSpecId().toURI().toString() ); 
	  log.info( createPeerGroupBinaryId().getPeerGroupID().toURI().toString() ); 
	  
	  // Ends the whole process once both IDs are logged.
	  System.exit(0); 
	 } 
	 private static PeerGroupBinaryID createPeerGroupBinaryId() {
	 	DigestTool digester = new DigestTool();
	 	
	 	// The group ID is derived from the current group's ID plus the two text strings, so the
	 	// same inputs give the same ID.
	 	return digester.createPeerGroupID(
	 		P2PNetwork.getPeerGroup().getPeerGroupID(), "renneLorGlobalPeerGroup", "instantGraphics");
	 }
	 
	 private static ModuleSpecID createModuleSpecId() {
	  
	  // A fresh class ID is made on each call, so every run prints a different spec ID.
	  ModuleClassID classId = IDFactory.newModuleClassID();
	  return IDFactory.newModuleSpecID( classId ); 
	 } 
	 
	 public static PeerGroupAdvertisement createPeerGroupAdvertisement( 
	  	String name, String description, 
	  	PeerGroup parentGroup, 
	  	PeerGroupID pgid, ModuleSpecID specId) { 
	  
	  try { 
	   PeerGroupAdvertisement advertisement = (PeerGroupAdvertisement) 
	    AdvertisementFactory.newAdvertisement( 
	     PeerGroupAdvertisement.getAdvertisementType() ); 
	    advertisement.setName( name ); 
	    advertisement.setDescription(description); 
	    advertisement.setModuleSpecID( specId ); 
	    advertisement.setPeerGroupID( pgid ); 
	   return advertisement; 
	  } 
	  catch ( Exception e ) { 
	   log.debug( "Failed to create group " + e ); 
	  } 
	  
	  return null; 
	 } 
}
