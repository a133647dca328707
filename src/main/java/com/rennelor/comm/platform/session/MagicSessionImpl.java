/*
 * Runs one multi-party messaging session over per-peer network channels. The `peers` map ties
 * every participant name to a `SessionPeer`, or to null for the local name and for any participant
 * this side does not connect to directly. A host connects to every other participant, and a
 * non-host connects only to the host. Each `SessionPeer` runs its own send and receive threads and
 * starts channel workers per priority level; received lines are decoded onto the incoming queue. A
 * dispatch thread handles control payloads there and moves the rest to the outgoing queue, whose
 * thread feeds them to the registered handlers. A Swing timer drives health checks; `setPlatform`
 * must precede `openSession`, and `closeSession` stops the peers, the timer and both threads.
 */
package com.rennelor.comm.platform.session;

import com.rennelor.comm.platform.CommPlatform;
import com.rennelor.comm.platform.channel.BaseChannel;
import com.rennelor.comm.platform.channel.ChannelManager;
import com.rennelor.comm.platform.channel.RelayChannelDaemon;
import com.rennelor.comm.platform.channel.exceptions.ChannelException;
import com.rennelor.comm.platform.files.BaseFileWorker;
import com.rennelor.comm.platform.files.FileTask;
import com.rennelor.comm.platform.session.exceptions.MagicSessionException;
import com.rennelor.comm.platform.util.Base64;
import com.rennelor.comm.platform.util.MD5ID;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import javax.swing.Timer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * A session is a group of users defined by a session ID.
 *
 */
public class MagicSessionImpl implements ActionListener , MagicSession  {
	static Log log = LogFactory.getLog(MagicSessionImpl.class);
	/**
	 * Must be set before `openSession`, because `openSession` and every `PeerChannelWorker` read
	 * the channel manager from it.
	 */
	private CommPlatform platform;

	public void setPlatform(CommPlatform cp) {
		platform = cp;
	}

	public CommPlatform getPlatform() {
		return platform;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Returns the live map itself; `SessionPeer.sendFile` fills it under keys made of the file
	 * name followed directly by the target peer name.
	 */
	public HashMap getSendingFileList() {
		return sendingFiles;
	}

	public HashMap getReceivedFiles() {
		return receivedFiles;
	}

	/**
	 * The path is stored before the directory check, so it is kept whatever `mkdirs` returns;
	 * missing parent folders are created as well.
	 */
	public void setIncomingFolder(String folder) {
		incomingFolder = folder;
		File file = new File(incomingFolder);
		if (!file.isDirectory()) {
			file.mkdirs();
		}
	}

	public String getIncomingFolder() {
		return incomingFolder;
	}

	/**
	 * Gives null both for unknown names and for names mapped to null, such as the local name or,
	 * on a non-host, participants other than the host.
	 */
	public String getPeerChannelName( String peer) {
		SessionPeer sp = findPeer(peer);
		return sp != null ? sp.getChannelName() : null;
	}

	public void setPeerChannelName( String peer, String channel) {
		SessionPeer sp = findPeer(peer);
		if (sp != null)
			sp.setChannelName(channel);
	}

	private String incomingFolder = null;

	/**
	 * Starts true; `openSession` clears it and `closeSession` sets it again, and the dispatch
	 * loops and every peer loop exit once it is true.
	 */
	private boolean stopped = true;
	private Thread dispatchThread = null;
	private Thread handlerThread = null;

	/**
	 * Walked front to back by `OutgoingMessageDispatcher`; a handler returning false ends the walk
	 * for that message.
	 */
	private LinkedList sessionMessageHandlers = new LinkedList();

	private MagicSessionListener sessionListener = null;
	private PeerListener peerListener = null;

	/**
	 * This is a live view of the synchronized map's keys, so it changes as peers are added or
	 * removed and includes the local name.
	 */
	public Collection getAllParticipantsNames() {
		return peers.keySet();
	}

	/**
	 * Works on a copy, so callers may iterate it while peers change; for example, keys {alice,
	 * bob, carol} with myName alice give {bob, carol} and log a count of 2.
	 */
	public Collection getOtherPeerNames() {
		Collection otherPeerNames = new HashSet( peers.keySet());
		otherPeerNames.remove(myName);
		log.info("I have " + otherPeerNames.size() + " peers");
		int count = 0;
		for ( String name : (Collection<String>) otherPeerNames) {
			log.info("peer #" + (++count) + ": " + name);
		}
		return otherPeerNames;
	}

	/**
	 * The host sends to all other peers, a non-host only to the host.
	 */
	public Collection getTargetPeerNames() {
		// For example, a host with keys {h, a, b} gets {a, b}; a non-host always gets just
		// {hostName}, even if that name has no entry.
		HashSet targets;
		if (host) {
			targets = new HashSet( peers.keySet());
			targets.remove( myName);
		} else {
			targets = new HashSet();
			targets.add( hostName);
		}
		return targets;
	}

	public MagicCall getCall() {
		return call;
	}

	public boolean isHost() {
		return host;
	}

	private String  myName;
	/**
	 * Values are `SessionPeer` objects or null; null entries still count as participants in name
	 * lists but are skipped when sending.
	 */
	private Map peers;
	private boolean host;
	private String  hostName;
	private String sessionID;
	private String desc;
	private MagicCall call;

	/**
	 * Moves from MS_STATUS_NA to MS_STATUS_INIT in the constructor, to MS_STATUS_ESTABLISHED on
	 * the first ready handshake, then to MS_STATUS_CLOSING and MS_STATUS_CLOSED in `closeSession`.
	 */
	private String status = "MS_STATUS_NA";
	/**
	 * `checkHealth` counts each keepalive it sends and removes the peer once the count exceeds
	 * this limit. With 3 and the 30000 ms timer, the fourth unanswered tick makes the count 4, so
	 * the peer goes after about two minutes of silence.
	 */
	private int healthCheckIntervalUpperLimit = 3;
	public void setHealthCheckIntervalUpperLimit( int limit) {
		healthCheckIntervalUpperLimit = limit;
	}

	public int getHealthCheckIntervalUpperLimit() {
		return healthCheckIntervalUpperLimit;
	}

	/**
	 * in millisecond
	 */
	private int timeout = 30000;

	/**
	 * Defaults until `openSession` copies the channel manager's range; `tryChannelsFromLevel` uses
	 * levels as indexes into four-slot arrays, so they must stay within 0 to 3.
	 */
	private int minLevel = 0;
	private int maxLevel = 2;

	/**
	 * Created in the constructor, started at the end of `openSession` and stopped in
	 * `closeSession`; each tick calls `actionPerformed`.
	 */
	private Timer keepAliveTimer = null;

	/**
	 * Both queues use their own monitor for add, remove, wait and notifyAll; the incoming one is
	 * drained by `IncomingMessageProcessor` and the outgoing one by `OutgoingMessageDispatcher`.
	 */
	private Vector incomingMessages = null;
	private Vector outgoingMessages = null;
	private HashMap sendingFiles = null;

	private HashMap receivedFiles = null;

	/**
	 * Producer-consumer queue of file workers: `addFileTransfer` appends and wakes a taker,
	 * `takeFileTransfer` blocks, and `cancelPendingTransfers` drains and cancels what is left.
	 */
	private LinkedList fileTransfers = null;

	/**
	 * Becomes true after the first ready message arrives over a connected channel, so
	 * `afterSessionOpen` fires only once per session.
	 */
	private boolean sessionReady = false;


	/**
	 * Every tag starts with FILE_TAG; SEND_TAG, for example, is "RENNELOR_FILE SEND " with a
	 * trailing space, while LAUNCH_PROGRAM_TAG and SILENT_TAG join with an underscore instead.
	 */
	public static String FILE_TAG = "RENNELOR_FILE";
	public static String SEND_TAG = FILE_TAG + " SEND ";
	public static String SENDING_TAG = FILE_TAG + " SENDING ";
	public static String SENT_TAG = FILE_TAG + " SENT ";
	public static String RECEIVE_TAG = FILE_TAG + " RECEIVE ";
	public static String RECEIVING_TAG = FILE_TAG + " RECEIVING ";
	public static String RECEIVED_TAG = FILE_TAG + " RECEIVED ";
	public static String LAUNCH_PROGRAM_TAG = FILE_TAG + "_LAUNCH_PROGRAM";
	public static String SILENT_TAG = FILE_TAG + "_SILENT ";

	/**
	 * Passed to `setEnabled` on each file worker created in `SessionPeer.sendFile`.
	 */
	boolean fileTransferRequireAck = true;
	//Map   from fileTransferID to a list of local FileTask in process   
	HashMap transfersById = new HashMap();

	/**
	 * Only `SessionPeer` objects are built here; no thread or channel starts until `openSession`.
	 * A host gets a peer object for every other participant, and a non-host gets one only for
	 * host_peer_name. Only the host derives `sessionID`, so a non-host has none until
	 * `setSessionID` is called.
	 */
	public MagicSessionImpl( String ourName, MagicCall call, boolean host, String host_peer_name) {
		incomingFolder = ".";
		// the keep-alive timer reads it while the dispatch thread adds and removes peers
		peers = Collections.synchronizedMap( new HashMap());

		// Puts the local name in the key set even when the call's participant list leaves it out,
		// so later name lists and `getOtherPeerNames` can rely on it being there.
		peers.put( ourName, null);

		myName = ourName;

		this.call = call;

		this.host = host;
		hostName = host_peer_name;

		Collection peerNames = call.getParticipants();

		if (this.host) {
			//I am the host
			for ( String pName : (Collection<String>) peerNames) {
				if (pName.equals( ourName)) {
					peers.put( pName, null);
				} else {
					peers.put( pName, new SessionPeer( pName, this));
				}
			}
			// Built from the peer keys that were just filled in, so every participant name,
			// including the local one, feeds the ID.
			sessionID = generateSessionIdFromPeers();
		} else {
			for ( String pName : (Collection<String>) peerNames) {
				if (pName.equals( host_peer_name))
					peers.put( pName, new SessionPeer( pName, this));
				else
					peers.put( pName, null);
			}
			// Both results are discarded; the second call is kept for its log of the peer count
			// and names.
			getAllParticipantsNames();
			getOtherPeerNames();
		}

		incomingMessages = new Vector();
		outgoingMessages = new Vector();

		// A javax.swing.Timer repeats by default, so `actionPerformed` runs every `timeout` ms
		// (30000) on the Swing event thread once the timer is started.
		keepAliveTimer = new Timer( timeout, this);

		sendingFiles = new HashMap();

		receivedFiles = new HashMap();

		fileTransfers = new LinkedList();

		status = "MS_STATUS_INIT";

	}

	/**
	 * Messages are handled in the order the handlers are added
	 */
	public void addSessionMessageHandler( SessionMessageHandler handler) {
		// Handlers are kept for the whole session; nothing in the shown code removes them.
		sessionMessageHandlers.addLast( handler);
	}

	public void setSessionListener( MagicSessionListener listener) {
		sessionListener = listener;
	}

	public MagicSessionListener getSessionListener() {
		return sessionListener ;
	}

	public void setPeerListener( PeerListener listener) {
		peerListener = listener;
	}

	/**
	 * A single notify is enough, because each add puts in one element and one waiting taker can
	 * remove it.
	 */
	public void addFileTransfer( BaseFileWorker newFile) {
		synchronized ( fileTransfers) {
			fileTransfers.addLast( newFile);
			fileTransfers.notify();
		}
	}

	/**
	 * Interrupts are swallowed and the wait resumes, so this returns only after an element
	 * arrives; elements come out in the order they were added.
	 */
	public BaseFileWorker takeFileTransfer() {
		BaseFileWorker file = null;
		synchronized ( fileTransfers) {

			while ( fileTransfers.isEmpty()) {
				try {
					fileTransfers.wait();
				} catch ( InterruptedException ex) {}
			}

			file = (BaseFileWorker) fileTransfers.removeFirst();
		}

		return file;
	}

	public String getSessionType() {
		return "";
	}

	/**
	 * `isConnected` is appended right after the names with no separator, so the text ends in
	 * "true" or "false".
	 */
	public String toString() {
		return "MagicSession: " + myName + "---->" + getPeernames() +  isConnected();
	};

	public Collection getPeernames() {
		return peers.keySet();
	}

	public Map getPeers() {
		return peers;
	}

	public String getMyName() {
		return myName;
	}

	/**
	 * Returns null for the local name and for participants without a direct connection.
	 */
	public SessionEndpoint getPeer( String peer) {
		return (SessionEndpoint) peers.get( peer);
	}

	private SessionPeer findPeer( String peer) {
		return (SessionPeer) peers.get( peer);
	}

	/**
	 * A null channel or peer name is ignored; the name must map to a `SessionPeer`, because the
	 * lookup result is used directly. `setChannel` also opens the streams on the new channel's
	 * socket.
	 */
	public void setPeerChannel( String peer, BaseChannel chan) {

		if (chan == null)
			return;

		if (peer == null ) {
			return;
		}

		SessionPeer sp = findPeer( peer);

		sp.setChannel(chan);
	}

	/**
	 * True as soon as any peer has a connected channel, so on a host one live peer is enough; null
	 * entries are skipped.
	 */
	public boolean isConnected() {

		for ( SessionPeer sp : (Collection<SessionPeer>) peers.values()) {
			if (sp != null) {
				BaseChannel currentChannel = sp.getChannel();

				if (currentChannel != null && currentChannel.isConnected()) {
					return true;
				}

			}
		}
		return false;
	}

	/**
	 * Sent on the direct path rather than the queue. The tag and suffix are joined without a
	 * space, so the receiver's tokenizer sees one token and takes the "no peer channel info"
	 * branch.
	 */
	public void notifyPeerMagicBoardReady( String peerName) {

		sendStringToPeer( peerName, "MAGICBOARDREADY"+"from" + "MagicBoard.notifyPeerMBReady()");
		log.info( "~~~~~~~~~~~~"+ "tell " + peerName + " that I am ready ~~~~~~~~~~");

	}

	/**
	 * Logging only; `dispatchMessage` then returns false, so unknown types still reach the
	 * handlers.
	 */
	private void dispatchUnknownMessage( SessionMessage message) {
		log.debug("in dispatchUnknownMessage" + message);
	}

	/**
	 * Object messages return false and go on to the handlers untouched; anything else reaching
	 * here counts as consumed and is dropped.
	 */
	private boolean dispatchObjectMessage( SessionMessage message) {
		if ( ! (message instanceof SessionMessageObject)) {
			return true;
		}
		log.debug("in dispatchObjectMessage" + message);
		return false;
	}

	/**
	 * Branches are tried in order with substring matches on the trimmed body, so the first tag
	 * found anywhere in the text decides the branch. True means the message stops here, and false
	 * means the dispatch thread passes it on to the handlers.
	 */
	private boolean dispatchStringMessage( SessionMessage message) {

		boolean consumed = true;

		if ( ! (message instanceof SessionMessageString)) {
			return true;
		}

		SessionMessageString msgImpl = (SessionMessageString) message;

		// The sender is the name set by the receive loop or by a channel worker; `sp` is null when
		// that name has no `SessionPeer`.
		String payload = msgImpl.getBody().trim();
		String peer = msgImpl.getSender();

		SessionPeer sp = findPeer( peer);

		// The reply goes onto the sender's send queue, and the sender's `checkHealth` counter is
		// reset when that reply comes back.
		if (payload.indexOf( "MS_HLTHCHK_KEEPALIVE") >= 0 ) {

			//Reply to the alive message
			sendMessageToPeer( peer, "MS_HLTHCHK_REPLY");

			consumed = true;
		} else if (payload.indexOf( "MS_HLTHCHK_REPLY") >= 0 ) {

			//Update alive time
			if (sp != null)
				sp.resetMissedHealthChecks();

			consumed = true;
		} else if (payload.indexOf( "RENNELOR_PEER_REMOVED") >= 0 ) {
			// The removed name is everything after the first space: "RENNELOR_PEER_REMOVED bob"
			// gives "bob". With no space, nothing happens and `consumed` stays true.
			int peer_pos = payload.indexOf( " ");
			if (peer_pos >= 0) {
				String peerName = payload.substring( peer_pos + 1);
				//I was removed: close the session
				if (peerName.equalsIgnoreCase( myName)) {
					// This side is the one removed, so the peer that sent the notice is stopped
					// before the whole session closes.
					sp.stopPeer();

					closeSession();
					consumed = false;
				} else {
					// Only the host keeps `SessionPeer` objects for other participants, so a
					// non-host leaves its null entry in place.
					if (host) {
						SessionPeer removed = findPeer( peerName);
						if (removed != null)
							removed.stopPeer();
						peers.remove( peerName);
					}

					consumed = false;
				}
			}
		} else if (payload.indexOf( "RENNELOR_PEER_LEFT") >= 0 ) {
			// The host stops and drops the leaver, closes if nobody else is left, then relays the
			// original text to the rest with the leaver named as sender.
			if (peerListener != null)
				peerListener.onSessionFailed(sp);
			if (host) {
				sp.stopPeer();
				peers.remove( peer);
				closeIfNoPeers();

				//send the message to other peers.
				forwardToPeers( getOtherPeerNames(), payload, peer);
			}
			consumed = false;
		} else if (payload.indexOf( "RENNELOR_PEER_JOINED") >= 0 ) {
			log.debug("~~~~~~~~ received ..." + payload);
			if (peerListener != null)
				peerListener.onSessionEstablished(sp);		
			// Only non-hosts learn membership this way. Each listed name other than self and host
			// is added with a null entry, because non-hosts never connect to each other.
			if (!host) {
				int peer_pos = payload.indexOf( " ");
				if (peer_pos >= 0) {
					String peerNames = payload.substring( peer_pos + 1).trim();
					Collection joinedPeers = BaseChannel.parseList( peerNames);
					log.debug("~~~~~~~~ joined peers:" + joinedPeers);
					for ( String peerName : (Collection<String>) joinedPeers) {
						if (!peerName.equalsIgnoreCase( myName)  && !peerName.equalsIgnoreCase( hostName) ) {
							peers.put( peerName, null);
							log.debug("adding joined peer:" + peerName);
						}
					}
				}
				// pass the message to application level
				log.debug(" passing the message to app level:" + payload);
				// A fresh copy keeps the original sender, so application handlers see who
				// triggered the join.
				SessionMessageString outgoingMsg = new SessionMessageString( payload);
				outgoingMsg.setSender( peer);
				addOutgoingMessage( outgoingMsg);
			}
			consumed = false;
		} else if (payload.indexOf( MagicCall.Rejected) >= 0 ||
				payload.indexOf( MagicCall.TimedOut) >= 0 ||
				payload.indexOf( MagicCall.Unknown) >= 0 ||
				payload.indexOf( MagicCall.ConnectFail) >= 0
		) {
			// These call failures come from `PeerChannelWorker` as "<reason> <peer>" text and are
			// handled like a peer leaving: the host stops and drops the peer, closes if none
			// remain, and forwards the notice.
			if (peerListener != null)
				peerListener.onSessionClosing(sp);
			if (host) {
				//Remove the peer from the peer list
				sp.stopPeer();

				peers.remove( peer);

				closeIfNoPeers();

				//send the message to other peers.
				forwardToPeers( getOtherPeerNames(), payload, peer);
			}
			consumed = false;
		} else if (payload.indexOf( "RENNELOR_PEER_CONNECTFAILED") >= 0 ) {
			// Unlike the branches above, this removal runs on hosts and non-hosts alike;
			// `removePeer` broadcasts the removal only when this side is the host.
			if (peerListener != null)
				peerListener.onSessionClosing(sp);
			removePeerAndCloseIfEmpty( peer);

			consumed = false;
		} else if (payload.indexOf( "RENNELOR_PEER_DISAPPEARED") >= 0 ) {
			if (peerListener != null)
				peerListener.onSessionTerminated(sp);
			removePeerAndCloseIfEmpty( peer);

			consumed = false;
		} else if (payload.indexOf( "MAGICBOARDREADY") >= 0) {
			// The ready handshake: it records the remote channel type, answers once, marks the
			// peer relayed once its channel is up, and opens the session on the first connected
			// peer.
			log.info( "@@@@@@@@@@@ " + payload   +
					" received---- set peerMagicBoardReady to true by " + getChannel( peer));

			//first identify the channel used by remote side

			StringTokenizer st = new StringTokenizer( payload);

			// For "MAGICBOARDREADY Relay 1" there are three tokens; the first is skipped and
			// "Relay" becomes the remote channel type.
			if (st.countTokens() > 1) {
				//skip the message tag
				st.nextToken();
				String remoteChannelType = st.nextToken();

				String existingChannel = getPeerChannelName( peer);

				// The relay daemon's reference count rises only the first time a peer reports
				// Relay. Recording the name afterwards makes later Relay reports from the same
				// peer skip this block.
				if (remoteChannelType.equalsIgnoreCase( "Relay") &&
						(
								(existingChannel == null || !existingChannel.equalsIgnoreCase( "Relay"))
						)
				) {
					((RelayChannelDaemon) platform.getChannelManager().getDaemon( "RelayChannelDaemon")).incRefCount();

					setPeerChannelName( peer, remoteChannelType);

					log.info( "First time know Peer channle is relay...." + remoteChannelType);
				} else {
					log.info( "Otherwise peer channle is " + remoteChannelType);
				}
			} else {
				log.info( "got magicboardready" + ".....No peer channle info........");
			}

			if (sp != null) {
				// The post-increment means only the first ready from a peer (count 0, then 1)
				// triggers a reply, which stops the two sides from answering each other forever.
				if (sp.magicBoardReadyCount++ < 1) {

					//tell the remote site that I am ready for it.
					notifyPeerMagicBoardReady( peer);

				}
			}

			log.debug( "before setting setPeerMagicBoardReady...");

			BaseChannel channel = getChannel( peer);

			// `sp` is used without a null check here, so ready messages are expected only from
			// names with a `SessionPeer`. Once relayed is set, `sendOrQueueMessage` stops holding
			// back ordinary messages for this peer.
			if (!sp.isRelayed()  && channel != null && channel.isConnected()) {
				sp.setRelayed(true);

				log.debug( "before broadcasting peerjoin message...");
				//tell other peers that there is a new peer
				if (host) {
					// The host lists every participant, sends the list to the other peers, and
					// hands a copy to its own handlers with the new peer as sender.
					String peerJoinedMsgBody =
							"RENNELOR_PEER_JOINED" +
							" " + BaseChannel.join( getAllParticipantsNames());
					//broadcast to all the peers
					sendMessage( peerJoinedMsgBody);

					//pass the message to platform
					SessionMessageString peerJoinedMsg =
							new SessionMessageString(
									peerJoinedMsgBody);
					peerJoinedMsg.setSender( peer);
					addOutgoingMessage( peerJoinedMsg);


					log.debug( "before calling _magicPeerListener.onPeerJoined...");
					if (peerListener != null)
						peerListener.onSessionEstablished(sp);
				}
				log.debug( "after broadcasting peerjoin message...");
			}

			//the first connected peer opens the session
			if (!getSessionReady()  && channel != null && channel.isConnected()) {

				log.debug( "before calling _magicSessionListener.afterSessionOpen...");

				//notifies App 
				this.status = "MS_STATUS_ESTABLISHED";

				if (sessionListener != null) {
					sessionListener.afterSessionOpen( this);
				}
				// Set after the listener returns; that is safe here because only the single
				// dispatch thread runs this method.
				setSessionReady( true);

			}
			consumed = true;
		} else {

			// For example, host keys {h, a, b} and a message from a give destinations {h, b}; h
			// maps to null, so only b actually receives it.
			if (host) {

				//send this message to all the other peers
				Set peersToBroadcast = new HashSet();
				Set allPeers = peers.keySet();
				for ( String pName : (Set<String>) allPeers) {
					if ( !pName.equals( peer)) {
						peersToBroadcast.add( pName);

						log.debug("adding to dest :" + pName + " sender is:" + peer);
					}
				}
				log.debug("dest has " + peersToBroadcast.size() + " endpoints for message:" + payload);
				relayMessageToPeers( peersToBroadcast, payload, peer);
			}

			// Non-control messages always reach the application handlers, on hosts and non-hosts
			// alike.
			consumed = false;
		}

		return consumed;
	}

	public boolean getSessionReady() {
		return sessionReady;
	}

	void setSessionReady( boolean flag) {
		sessionReady = flag;
	}

	/**
	 * do the work of dispatching a message and if necessary, return true if the session message was consumed, and false if
	 * it should continue to be delivered through the processing chain.
	 */

	public boolean dispatchMessage( SessionMessage message) {

		// The result comes from the type-specific handler; the default case forwards unknown
		// types.
		boolean consumed = true;

		// A null message counts as consumed, so nothing is forwarded.
		if (message == null) {
			return true;
		}

		switch ( message.getType()) {
		case SessionMessage.TYPE_STRING: // string message
			consumed = dispatchStringMessage( message);
			break;
		case SessionMessage.TYPE_OBJECT: // object message
			consumed = dispatchObjectMessage( message);
			break;
		default:
			dispatchUnknownMessage( message);
			consumed = false;
			break;
		}

		return consumed;
	}

	/**
	 * Dropped without notice when the message is null or the name has no `SessionPeer`; otherwise
	 * the peer's send thread delivers it.
	 */
	public void queueMessageToPeer( String peer, SessionMessage message) {

		if (message == null) {
			return;
		}

		SessionPeer sp = findPeer( peer);

		if (sp == null) {
			return;
		}

		sp.addMessage( message);
	}

	/**
	 * To send to other peers
	 */
	public void sendMessage( String msg) {
		// A host sends to every other name and a non-host sends only to the host, which relays the
		// text through the catch-all branch of `dispatchStringMessage`.
		log.debug( "before sending...");
		if (host) {
			//Only send messages to other peers
			sendMessageToPeers( getOtherPeerNames(), msg);
			// The logged count is the full key set, including the local name, not the number of
			// peers actually sent to.
			Set dests = peers.keySet();
			log.debug("sending message to " + dests.size() + " peers for message:" + msg);
		} else {
			//if I am not host sendIT to the host
			sendMessageToPeer( hostName, msg);
		}
		log.debug( "after sending...");
	}

	/**
	 * Skips the send queue and calls `sendOrQueueMessage` on the caller's thread, which may sleep
	 * one second for each message it has to hold back.
	 */
	private void sendToPeers( Collection peerNames, String message) {
		for ( String peer : (Collection<String>) peerNames) {
			SessionPeer sp = findPeer( peer);
			if (sp != null) {
				sp.sendMessageString( message);
			}
		}
	}

	/**
	 * Direct path like `sendToPeers`, but the sender is stamped so the receiving side reports the
	 * original author.
	 */
	private void forwardToPeers( Collection peerNames, String message, String sender) {
		for ( String peer : (Collection<String>) peerNames) {
			SessionPeer sp = findPeer( peer);
			if (sp != null) {
				sp.sendMessageFrom( message, sender);
			}
		}
	}

	/**
	 * Queued with the sender set; the peer's send thread delivers it later, and `writeMessage`
	 * writes that sender in front of the text.
	 */
	protected void sendMessageFrom( String dest, String message, String sender) {
		SessionMessageString msgImpl = new SessionMessageString( message);
		msgImpl.setSender( sender);
		SessionPeer sp = findPeer( dest);
		if (sp != null) {
			sp.addMessage( msgImpl);
		}
	}

	/**
	 * No sender is set, so `writeMessage` fills in the local name.
	 */
	protected void sendMessageToPeer( String dest, String message) {
		SessionMessageString msgImpl = new SessionMessageString( message);

		SessionPeer sp = findPeer( dest);
		if (sp != null) {
			sp.addMessage( msgImpl);
		}
	}

	protected void sendMessageToPeers( Collection dests, String message) {
		for ( String d : (Collection<String>) dests) {
			log.debug( "~~~~~~~~~before sending to " + d + "msg:" + message);
			sendMessageToPeer( d, message);
			log.debug( "~~~~~~~~~~after sending to " + d + "msg:" + message);
		}
	}

	protected void relayMessageToPeers( Collection dests, String message, String sender)
	{
		for ( String d : (Collection<String>) dests) {
			sendMessageFrom( d, message, sender);
		}
	}

	/**
	 * Public direct path used for the ready handshake; held messages are put back at the front of
	 * the peer's queue.
	 */
	public void sendStringToPeer( String dest, String message)
	{
		SessionMessageString msgImpl = new SessionMessageString( message);

		SessionPeer sp = findPeer( dest);
		if (sp != null) {
			sp.sendOrQueueMessage( msgImpl);
		}
	}

	public String sendSingleFile( String filename) throws IOException
	{
		return sendSingleFile( new File( filename));
	}

	public String sendSingleFile( String filename, boolean pause) throws IOException
	{
		return sendSingleFile( new File( filename), pause);
	}

	/**
	 * Not paused by default.
	 */
	public String sendSingleFile( File file) throws IOException
	{
		return sendSingleFile( file, false);
	}

	private String generateFileTransferId( String filename, Collection peerNames)
	{
		// The result is "FTID-" followed by a hash of the file name and the current `Date`'s text.
		return "FTID-" + MD5ID.generateHash( filename + new Date());
	}

	public void setFileTransferRequireACK( boolean b)
	{
		fileTransferRequireAck = b;
	}

	public boolean getFileTransferRequireACK()
	{
		return fileTransferRequireAck;
	}

	private Socket pendingSocket = null;
	/**
	 * `takePendingSocket` reads and clears the field under the lock, so one caller gets each
	 * socket; this setter does not take the lock.
	 */
	public void setPendingSocket( Socket sock) {
		pendingSocket = sock;
	}

	public synchronized Socket takePendingSocket() {
		Socket s = pendingSocket;
		pendingSocket = null;
		return s;
	}

	private static final int MAX_AVAILABLE = 1;

	/**
	 * One fair permit, so holders of the semaphore send one at a time in arrival order;
	 * `closeSession` sets the field to null, after which the getter returns null.
	 */
	private Semaphore sendSemaphore = new Semaphore( MAX_AVAILABLE, true);

	public Semaphore getSendSemaphore() {
		return sendSemaphore;
	}

	/**
	 * Fails with `IOException` if the file is missing or there is no target. The first target
	 * carries the file: for a host, whichever other peer the `HashSet` yields first; for a
	 * non-host, the host.
	 */
	public String sendSingleFile( File file, boolean pause)
			throws IOException
	{
		if ( !file.exists()) {
			throw new IOException( "File doesn't exist!");
		}

		Iterator iter = getTargetPeerNames().iterator();

		if ( !iter.hasNext()) {
			throw new IOException( "No channel to send");
		}

		String sendTo = (String) iter.next();
		String transferId = generateFileTransferId( file.getName(),
				getOtherPeerNames());

		SessionPeer peer = findPeer( sendTo);

		// That one peer's channel gets a file worker for every other participant name, and the
		// returned collection is stored under the new ID for `cancelFileTransfer`.
		Collection fts = peer.sendFile( getOtherPeerNames(), file, pause);

		transfersById.put( transferId, fts);

		return transferId;
	}

	public void cancelFileTransfer( String transferId)
	{
		// An unknown ID is ignored; otherwise every non-null task is cancelled and the list and
		// its ID are removed.
		Collection fts = (Collection) transfersById.get( transferId);

		if (fts == null) {
			return;
		}

		for ( FileTask ft : (Collection<FileTask>) fts) {
			if (ft != null) {
				ft.cancel();
			}
		}

		fts.clear();

		transfersById.remove( transferId);
	}

	/**
	 * Same path as the pause variant, but each worker carries the custom message instead of a
	 * pause flag.
	 */
	public String sendSingleFile( File file, String customMsg) throws IOException {
		if ( !file.exists()) {
			throw new IOException( "File doesn't exist!");
		}

		Iterator iter = getTargetPeerNames().iterator();

		if ( !iter.hasNext()) {
			throw new IOException( "No channel to send");
		}

		String sendTo = (String) iter.next();
		String transferId = generateFileTransferId( file.getName(),
				getOtherPeerNames());

		SessionPeer peer = findPeer( sendTo);

		Collection fts = peer.sendFile( getOtherPeerNames(), file, customMsg);

		transfersById.put( transferId, fts);

		return transferId;
	}

	public String sendSingleFile( String filename, String customMsg) throws IOException
	{
		return sendSingleFile( new File( filename), customMsg);
	}

	/**
	 * Order matters: `stopped` is cleared before the threads start because their loops test it.
	 * Both dispatch threads run before any peer starts, so messages from new channels are drained.
	 * On a non-host, the host's entry must hold a `SessionPeer`.
	 */
	public void openSession() throws MagicSessionException
	{
		if (sessionListener != null) {
			sessionListener.preSessionOpen( this);
		}

		stopped = false;

		minLevel = platform.getChannelManager().getMinLevel();
		maxLevel = platform.getChannelManager().getMaxLevel();

		dispatchThread = new Thread( new IncomingMessageProcessor(), "MagicSessionMessageDispatchThread");

		dispatchThread.start();

		handlerThread = new Thread( new OutgoingMessageDispatcher(), "MagicSessionMessageHandlerThread");

		handlerThread.start();

		if (host) {
			for ( SessionPeer sp : (Collection<SessionPeer>) peers.values()) {
				if (sp != null) {
					sp.startPeer();
				}
			}
		} else {
			//only keep one with host
			SessionPeer sp = (SessionPeer) peers.get( hostName);
			sp.startPeer();
		}

		// Started last, so the first health check comes one full interval after the peers begin
		// connecting.
		keepAliveTimer.start();
	}

	/**
	 * The size test is made outside the lock; each worker is cancelled after the lock is released.
	 */
	private void cancelPendingTransfers() {
		while ( fileTransfers.size() > 0) {
			BaseFileWorker fw = null;

			synchronized ( fileTransfers) {
				fw = (BaseFileWorker) fileTransfers.removeFirst();
			}
			fw.cancel();
		}
	}

	Boolean closed = new Boolean( false);

	public boolean isSessionClosed() {
		return closed.booleanValue();
	}

	/**
	 * Only the first call runs the body. The listener is called inside try blocks, so a missing
	 * listener is only logged. Peers are told and stopped before `stopped` is set, and the threads
	 * are interrupted after it, so their interrupt handlers see true and exit.
	 */
	public void closeSession() {

		if (closed.booleanValue()) {
			log.info( "closeSession() is already called....");
			return;
		} else {
			synchronized ( closed) {
				closed = new Boolean( true);
			}
		}
		status = "MS_STATUS_CLOSING";
		try {
			sessionListener.preSessionClose( this);
		} catch ( Exception ex) {
			log.debug( ex);
			ex.printStackTrace();
		}

		log.debug( "quiting from ...........");

		// Puts the quit notice straight on the outgoing queue, so local handlers see it even
		// though no peer sent it.
		addOutgoingMessage( new SessionMessageString( "MAGICBOARDQUIT"));

		// A non-host tells the host it left, naming itself; the host handles that in its
		// RENNELOR_PEER_LEFT branch and tells the others.
		if (host) {
			sendToPeers( getTargetPeerNames(), "MAGICBOARDQUIT");
		} else {
			sendToPeers( getTargetPeerNames(), "RENNELOR_PEER_LEFT" + " " + myName);
		}

		Iterator iter = peers.values().iterator();

		while ( iter.hasNext()) {
			SessionPeer sp = (SessionPeer) iter.next();
			if (sp != null) {
				sp.stopPeer();
			}
		}

		keepAliveTimer.stop();

		stopped = true;

		cancelPendingTransfers();

		dispatchThread.interrupt();
		handlerThread.interrupt();

		if (sendSemaphore != null) {
			sendSemaphore = null;
		}

		status = "MS_STATUS_CLOSED";

		try {
			sessionListener.afterSessionClose( this);
		} catch ( Exception ex) {
			log.debug( ex);
		}
	}

	/**
	 * The name must map to a `SessionPeer`; the lookup result is used directly.
	 */
	public void interruptPeerSendThread( String peer) {
		findPeer( peer).sendThread.interrupt();
	}

	public void interruptPeerReceiveThread( String peer) {
		findPeer( peer).receiveThread.interrupt();
	}

	/**
	 * `notifyAll` wakes the dispatcher thread if it is waiting on the empty queue.
	 */
	public void addOutgoingMessage( SessionMessage msg) {
		synchronized ( outgoingMessages) {
			outgoingMessages.add( msg);
			outgoingMessages.notifyAll();
		}
	}

	public void addIncomingMessage( SessionMessage msg) {
		synchronized ( incomingMessages) {
			incomingMessages.add( msg);
			incomingMessages.notifyAll();
		}
	}

	/**
	 * Runs on each timer tick. A copy of the peer values is iterated, so a peer removed by a
	 * health check does not disturb the loop.
	 */
	public void actionPerformed( ActionEvent e) {
		// Each check runs on its own new thread, off the Swing event thread that fires the timer.
		Iterator iter = new ArrayList( peers.values()).iterator();
		while ( iter.hasNext())
		{

			final SessionPeer sp = (SessionPeer) iter.next();
			if (sp != null) {
				//start a seperated thread to perform the health check for each peer.                
				Thread t = new Thread() {
					public void run() {
						sp.checkHealth();
					} ;
				} ;
				t.start();
			}
		}
	}

	public BaseChannel getChannel( String peerName) {

		SessionPeer sp = findPeer( peerName);

		if (sp != null) {
			return sp.getChannel();
		} else {
			return null;
		}
	}

	/**
	 * The `TreeSet` sorts the names and drops duplicates before they are joined without a
	 * separator; {bob, alice} gives the key "alicebob", combined with a prefix stamped with the
	 * current time.
	 */
	public static String generateSessionID( Collection coll) {

		Set allPeerSet = new TreeSet( coll);
		Iterator iter = allPeerSet.iterator();
		String key = "";
		while ( iter.hasNext())
			key += iter.next();

		return MD5ID.createSessionID( "SESSIONID" + System.currentTimeMillis(), key);
	}

	public String generateSessionIdFromPeers() {
		return generateSessionID( peers.keySet());
	}

	public void setSessionID( String id) {
		sessionID = id;
	}

	public String getSessionID() {
		return sessionID;
	}

	public String getHostName() {
		return hostName;
	}

	/**
	 * On a host, the notice goes to the other names while the removed peer is still in the map, so
	 * it receives the notice too and closes its own session in `dispatchStringMessage`.
	 */
	private void removePeer( String peer) {
		SessionPeer sp = findPeer( peer);

		if (sp != null) {
			log.info( "Ready to remove peer " + peer);
			if (host) {
				sendToPeers( getOtherPeerNames(), "RENNELOR_PEER_REMOVED" + " " + peer);
			}

			peers.remove( peer);
			sp.stopPeer();
		}
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc( String d) {
		desc = d;
	}

	/**
	 * This method is called usually when a peer has been removed from the session or when a peer has quit the session...
	 */
	private void closeIfNoPeers() {
		// Null-mapped names count too, so on a non-host the session stays open while any other
		// participant name remains.
		Collection others = getOtherPeerNames();

		if (others.size() == 0) { // No peers remaining  

			log.info( "All peers are gone, ready to close this session!");
			closeSession();
		}
	}

	private void removePeerAndCloseIfEmpty( String peer) {
		removePeer( peer);
		closeIfNoPeers();
	}

	/**
	 * Only host can add peers
	 */
	private void addPeer( String peer) {
		// Only the host adds peers. A null name or the local name is refused, and an existing
		// entry with the same name is replaced.
		if (host) {
			if (peer == null || myName.equals( peer)) {
				log.info( "Cannot add this peer:" + peer);
				return;
			}
			SessionPeer sp = new SessionPeer( peer, this);
			peers.put( peer, sp);

			if (sp != null) {
				sp.startPeer();
			}
		} else {
			log.info( "I am not a host, cannot add peers!");
		}
	}

	public void addPeers( Collection peersToAdd)
	{
		for ( String peer : (Collection<String>) peersToAdd) {
			addPeer( peer);
		}
	}

	/**
	 * Ignored on non-hosts; the empty-session check runs once, after all removals.
	 */
	public void removePeers( Collection peersToRemove)
	{
		if ( !host) {
			return;
		}

		for ( String peer : (Collection<String>) peersToRemove) {
			removePeer( peer);
		}

		closeIfNoPeers();
	}

	public void setPeerIPs( Collection ips)
	{}

	/**
	 * Every peer's channel workers are cancelled with the TimedOut reason before the session
	 * closes.
	 */
	public void timeoutCall() {
		log.debug( "In magicSessionImpl.timeoutCall()...");
		for ( SessionPeer sp : (Collection<SessionPeer>) peers.values()) {
			if (sp != null) {
				sp.cancelCall( MagicCall.TimedOut);
			}
		}

		log.debug( "calling magicSessionImpl.closeSession()...");

		closeSession();
	}

	/**
	 * Same as `timeoutCall`, but with the Cancelled reason.
	 */
	public void cancelCall() {

		log.debug("In magicSessionImpl.cancelCall()...");
		for ( SessionPeer sp : (Collection<SessionPeer>) peers.values()) {
			log.debug( "before calling peer.cancelCall()...");
			log.debug("peer is " + sp);
			if (sp != null) {
				sp.cancelCall( MagicCall.Cancelled);
			}
		}

		log.debug( "calling magicSessionImpl.closeSession()...");
		closeSession();
	}

	/**
	 * One remote participant. It owns the send queue, one send thread and one receive thread, a
	 * channel worker per level, the channels they opened keyed by type, the active channel and the
	 * stream pair opened on it.
	 */
	public class SessionPeer implements SessionEndpoint 
	{
		private MagicSessionImpl session = null;
		/**
		 * The peer's own run flag; its loops run only while both this flag and the session's flag
		 * are false.
		 */
		private boolean stopped = true;
		private String peerName;
		private String peerIp;
		private String peerHost;
		private BaseChannel channel;
		private String channelLock = "lock";
		/**
		 * Guarded by its own monitor; `addMessage` appends and notifies, and `insertMessageFirst`
		 * puts held messages back at the head.
		 */
		private Vector messageQueue = null;
		/**
		 * Created once per peer and started in `startPeer`; a Java thread can start only once, so
		 * calling `startPeer` twice on the same peer throws `IllegalThreadStateException`.
		 */
		private Thread sendThread = null;
		private Thread receiveThread = null;

		/**
		 * Holds each channel that connected, keyed by `getType()`, and filled by
		 * `PeerChannelWorker` inside the peer's monitor.
		 */
		private HashMap channels;
		/**
		 * Indexed by level, so only levels 0 to 3 fit.
		 */
		private Thread[] channelWorkerThreads;
		private PeerChannelWorker[] channelWorkers;

		private String channelName = null;

		/**
		 * Before this becomes true, `sendOrQueueMessage` lets only ready messages through.
		 */
		private boolean relayed = false;

		/**
		 * Raised per keepalive sent by `checkHealth` and reset to zero when a reply arrives in
		 * `dispatchStringMessage`.
		 */
		private int missedHealthChecks = 0;

		public void incrementMissedHealthChecks() {
			++missedHealthChecks;
		}

		public void resetMissedHealthChecks() {
			missedHealthChecks = 0;
		}

		protected void setSession( MagicSessionImpl sess) {
			session = sess;
		}

		public MagicSessionImpl getSession() {
			return session;
		}

		public boolean isRelayed() {
			return relayed;
		}

		public void setRelayed( boolean state) {
			relayed = state;
		}

		public String getChannelName() {
			return channelName;
		}

		public void setChannelName( String name) {
			channelName = name;
		}

		public SessionPeer( String name, MagicSessionImpl session) {
			this.session = session;
			peerName = name;
			messageQueue = new Vector();

			sendThread = new Thread( new PeerSendLoop(), "MagicPeerMessageSendThread");
			receiveThread = new Thread( new PeerReceiveLoop(), "MagicPeerMessageRecvThread");

			channels = new HashMap();

			channelWorkerThreads = new Thread[ 4];

			channelWorkers = new PeerChannelWorker[ 4];
		}

		public HashMap getChannels() {
			return channels;
		}

		/**
		 * Counts ready messages received; only the first one triggers a reply.
		 */
		public int magicBoardReadyCount = 0;

		/**
		 * A null or blank reason becomes Cancelled. Marking each worker done makes its interrupt
		 * handler return instead of registering the channel.
		 */
		public void cancelCall( String reason) {
			if (reason == null || reason.trim().length() == 0) {
				reason = MagicCall.Cancelled;
			}
			log.debug( "here in MagicPeer.CancelCall........");
			for ( int i = 0; i < channelWorkerThreads.length; i++) {
				PeerChannelWorker pcw = channelWorkers[ i];
				if (pcw != null) {
					pcw.cancelWithReason( reason);
					pcw.done = true;
				}
			}
		}

		/**
		 * Only workers still connecting get the Closed reason; finished or cancelled ones are left
		 * alone.
		 */
		public void closeCall() {
			log.debug( "here in closeCall........");
			for ( int i = 0; i < channelWorkerThreads.length; i++) {
				PeerChannelWorker pcw = channelWorkers[ i];
				if (pcw != null) {
					if (!pcw.done) {
						pcw.cancelWithReason( MagicCall.Closed);
					}
				}
			}
		}

		//Tries the channel levels asynchronously, one worker thread per level
		public BaseChannel tryChannels( String peerNickName) {

			// Uses the session's level range, copied from the channel manager in `openSession`.
			return tryChannelsFromLevel( peerNickName, minLevel, maxLevel);
		}

		/**
		 * Starts workers from maxLevel down to minLevel. With 0 to 2 and level 1 disabled, workers
		 * run for levels 2 and 0. The method returns the field as it stands right after the
		 * workers start; connected channels arrive later through a worker's `setChannel` call.
		 */
		public BaseChannel tryChannelsFromLevel( String peerNickName,
				int minLevel, int maxLevel) {

			// Clears the active channel so senders hold their messages until a worker installs a
			// new one.
			channel = null;

			synchronized ( channelLock) {
				channelLock = "lock";
			}

			//Should start from highest
			for ( int levelId = maxLevel; levelId >= minLevel; levelId--) {
				// Read on every pass, so a change to the disabled level takes effect on the next
				// attempt.
				int disabledLevel = platform.getChannelManager().getDisabledLevel();
				if (levelId == disabledLevel) {
					log.info( "in MagicPeer.tryChannelsFromLevel():level of " + disabledLevel + 
							" specified by rennelor.disabled.channel.level is disabled!");
					continue;
				}

				// A level whose worker thread is still alive is left alone, so repeated health
				// checks do not stack workers for the same level.
				if (channelWorkerThreads[ levelId] == null
						|| !channelWorkerThreads[ levelId].isAlive()) {
					//Renew the thread for creating the channels
					PeerChannelWorker pcw = new PeerChannelWorker( peerNickName,
							MagicSessionImpl.this.getMyName(), levelId, channels);

					Thread t = new Thread( pcw, "PeerChannelWorker");

					pcw.setThread( t);

					channelWorkerThreads[ levelId] = t;

					channelWorkers[ levelId] = pcw;

					t.start();
				} else {
					log.info( "PeerChannelWorker " + levelId + " already exists"
							+ channelWorkerThreads[ levelId]);
				}
			}
			return channel;
		}

		/**
		 * With a connected channel, it queues a keepalive and counts it; a peer past the limit is
		 * removed and the session may close. Without one, it starts new connection attempts.
		 */
		protected void checkHealth() {
			//check if activeChannel are connected
			if (channel != null && channel.isConnected()) {
				sendMessageToPeer( peerName, "MS_HLTHCHK_KEEPALIVE");

				//check if need to destroy the session
				++missedHealthChecks;
				if (missedHealthChecks > MagicSessionImpl.this.healthCheckIntervalUpperLimit) {

					log.info( "Haven't received reply for past " + healthCheckIntervalUpperLimit +
							" health check messages, about to close this session!");

					log.debug( "removing peer:" + getMyName2());

					session.removePeerAndCloseIfEmpty( getMyName2());
				}
			} else {//no channel, or channel disconnected.
				log.info( "Inside MagicPeer healthcheck routine....channel is disconnected, try to re-establish the connection...."
						+ "activeChannel is " + channel);
				channel = tryChannelsFromLevel( peerName, minLevel, maxLevel);
			}

		}

		/**
		 * Picks the first connected channel in the map's iteration order, which for a `HashMap` is
		 * not a priority order.
		 */
		public boolean selectConnectedChannel() {
			BaseChannel chan = null;
			Iterator chans = channels.values().iterator();
			while ( chans.hasNext()) {
				chan = (BaseChannel) chans.next();
				if (chan.isConnected()) {
					channel = chan;
					return true;// one connected channel is selected
				}
			}
			return false;

		}

		/**
		 * `stopped` is cleared before the loops start because they test it straight away.
		 */
		public void startPeer() {

			stopped = false;
			sendThread.start();
			receiveThread.start();

			//Start the channels
			channel =   tryChannels( peerName); 

		}

		public void stopPeer() {
			// Only a host cancels workers that are still connecting; on a non-host these workers
			// are simply interrupted further down.
			if (host) {
				closeCall();
			}

			stopped = true;

			sendThread.interrupt();
			receiveThread.interrupt();

			BaseChannel chan;
			Iterator chanIter = channels.values().iterator();

			while ( chanIter.hasNext()) {
				chan = (BaseChannel) chanIter.next();
				if (chan != null)
					chan.close();
			}

			//stop all the channel workers
			for ( int i = 0; i < channelWorkerThreads.length; i++) {
				// Closes each worker's own channel, whether or not it was stored in `channels`,
				// then interrupts any worker thread that is still running.
				PeerChannelWorker pcw = channelWorkers[ i];
				if (pcw != null) {
					pcw.closeChannel();
				}

				Thread ct = channelWorkerThreads[ i];
				if (ct != null && ct.isAlive()) {
					ct.interrupt();
				}
			}

			if (channel != null) {
				channel.close();
			}
			log.info( "Stopping the peer ........and closing the channel" + channel);
		}

		// opens the writer and reader on the channel's socket
		public void close() {
			// The channel must have a send socket. Any failure is printed, and writer and reader
			// keep their previous values.
			try {
				Socket sock = channel.getSendSock();
				writer = new PrintWriter( sock.getOutputStream());
				reader = new BufferedReader( new InputStreamReader( sock.getInputStream()));
			} catch ( Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * Synchronized on the peer, which is the same monitor `PeerChannelWorker` already holds
		 * when it calls this, so the lock is re-entered. The new channel's streams are opened at
		 * once.
		 */
		public synchronized void setChannel( BaseChannel chan) {
			channel = chan;
			close();
			channelLock = channel.getType();

			log.info( "for " + peerName + ":channel is set to " +    channel + " now lock is " + channelLock);
		}

		public BaseChannel getChannel() {
			return channel;
		}

		public void setPeerName( String peerName) {
			this.peerName = peerName;
		}

		public void setPeerHost( String peerHost) {
			this.peerHost = peerHost;
		}

		public void setPeerIp( String peerIp) {
			this.peerIp = peerIp;
		}

		/**
		 * Despite its name, this returns the remote peer's name, the same value as `getPeerName`.
		 */
		public String getMyName2() {
			return peerName;
		}

		public String getPeerName() {
			return peerName;
		}

		public String getPeerIp() {
			return peerIp;
		}

		/**
		 * Returns the value stored by `setPeerHost`.
		 */
		public String getHostName2() {
			return peerHost;
		}

		/**
		 * The insert runs on a new thread and does not notify, so the message may land after the
		 * caller returns; a send thread waiting on an empty queue is not woken by it.
		 */
		public void insertMessageFirst( final SessionMessage msg) {

			if (msg == null) {
				return;
			}

			Thread t = new Thread() {
				public void run() {
					synchronized ( messageQueue) {
						messageQueue.insertElementAt( msg, 0);
					}
				}
			} ;

			t.start();
		}

		public void addMessage( SessionMessage msg) {

			if (msg == null) {
				return;
			}

			synchronized ( messageQueue) {
				messageQueue.add( msg);
				messageQueue.notifyAll();
			}
		}

		/**
		 * One file worker per target, all carried over the current channel. Each worker gets the
		 * pause flag and the session's ack setting, is registered under file name plus target, and
		 * is started.
		 */
		public Collection sendFile( Collection deliverTo, File file, boolean pause)
				throws IOException {
			Collection fts = new Vector();
			for ( String target : (Collection<String>) deliverTo) {

				BaseFileWorker ft = (BaseFileWorker) channel.sendFile( target, file);
				ft.setPaused( pause);

				ft.setEnabled( fileTransferRequireAck);

				sendingFiles.put( file.getName() + target, ft);

				if (ft != null) {
					ft.start();
				}

				fts.add( ft);
			}
			return fts;
		}

		public Collection sendFile( Collection deliverTo, File file, String customMsg)
				throws IOException {
			Collection fts = new Vector();
			for ( String target : (Collection<String>) deliverTo) {

				BaseFileWorker ft = (BaseFileWorker) channel.sendFile( target, file);
				ft.setCustomMessage( customMsg);

				ft.setEnabled( fileTransferRequireAck);

				sendingFiles.put( file.getName() + target, ft);

				if (ft != null) {
					ft.start();
				}

				fts.add( ft);
			}
			return fts;
		}

		/**
		 * Direct path, as with `sendMessageFrom` below.
		 */
		private void sendMessageString( String message) {
			sendOrQueueMessage( new SessionMessageString( message));
		}

		private void sendMessageFrom( String message, String sender) {
			SessionMessageString msgImpl = new SessionMessageString( message);
			msgImpl.setSender( sender);
			sendOrQueueMessage( msgImpl);
		}

		/**
		 * A message is held back when there is no connected channel, or when the peer is not yet
		 * relayed and the text is not a ready message.
		 */
		private void sendOrQueueMessage( SessionMessage msg) {

			if (msg == null) {
				return;
			}

			// For example, before the handshake a plain chat string is held, while
			// "MAGICBOARDREADY Relay 1" is written at once.
			if (channel == null || !channel.isConnected()
					|| 
					(
							!relayed && (msg instanceof SessionMessageString) &&
							//MAGICBOARDREADY message needs to be send over the estabilsh
							//channel even if it is not relayed
							((SessionMessageString) msg).getBody().indexOf( "MAGICBOARDREADY") < 0)
							) {
				// A held message goes back to the head of the queue, and the one-second sleep
				// spaces out the send thread's retries.
				insertMessageFirst( msg);
				try {
					Thread.sleep( 1000);
				} catch ( InterruptedException ex) {

				}
			} else {

				writeMessage( msg);
			}
		}
		/**
		 * Opened by `close()` on the active channel's send socket; `writeMessage` writes through
		 * `writer` and `PeerReceiveLoop` reads through `reader`.
		 */
		PrintWriter  writer;
		BufferedReader reader;

		/**
		 * Channels without a send socket get the raw text through `sendMessage2`. Otherwise one
		 * line "sender encoded-text" is written; the receiver splits it on spaces and keeps only
		 * the first two chunks.
		 */
		private void writeMessage( SessionMessage message) {

			Socket s = channel.getSendSock();

			//relay and direct channels have no socket of their own: they carry the text
			if (s == null) {
				channel.sendMessage2( (String) message.getPayload());
				return;
			}

			String msg = null;
			try {
				// Two encoding steps, UTF-8 bytes then `encodeBytes` then `encodeObject`, matched
				// by `decodeString` then `decode` in `PeerReceiveLoop`.
				msg = Base64.encodeObject( Base64.encodeBytes( ((String) message.getPayload()).getBytes( "utf8")));
			} catch ( UnsupportedEncodingException ex) {
				ex.printStackTrace();
				msg = (String) message.getPayload();
			}

			String sendFrom = message.getSender();

			// Messages queued without a sender go out under the local name.
			if (sendFrom == null || sendFrom.length() == 0) {
				sendFrom = myName;
			}

			if (writer !=  null)
				writer.println( sendFrom + " " + msg);
			else {
				// the channel's streams are not open yet: the message waits for them
				if (!stopped && !MagicSessionImpl.this.stopped)
					insertMessageFirst( message);
				return;
			}
			// The writer has no autoflush, and `checkError` flushes it, so this call also sends
			// the line out.
			if (writer.checkError()) {
				//this is the place to dectect the network disconnect
				session.removePeerAndCloseIfEmpty( sendFrom);
				return;
			}
		}

		/**
		 * Opens a fresh writer for each call; it returns false when the socket is null,
		 * unconnected or fails, and closes the socket on failure.
		 */
		private boolean writeToSocket( Socket s, SessionMessage message) {
			if (s != null && s.isConnected()) {
				try {
					PrintWriter out = new PrintWriter( s.getOutputStream());
					out.println( message.getPayload());
					out.flush();
					return true;
				} catch ( IOException ex) {
					log.debug( "error writing message in sendObjectInStream(Socket s, SessionMessage message:"
							+ message.getPayload());
					ex.printStackTrace();
					try {
						s.close();
					} catch ( IOException iex) {}
					;
					return false;
				}
			}

			return false;
		}

		/**
		 * One connection attempt at one priority level. On success it stores the channel and, if
		 * that channel ranks higher than the current one, makes it active.
		 */
		class PeerChannelWorker implements Runnable 
		{

			String peerName;
			String localName;
			int level;

			/**
			 * The owning peer's channel map, shared with the other workers of that peer.
			 */
			HashMap channels;

			BaseChannel channel = null;
			Thread thread = null;
			/**
			 * True after a successful `start2` or after `cancelCall`; the interrupt handler
			 * returns only when it is set.
			 */
			public boolean done = false;

			public PeerChannelWorker( String peerName, String localName, int priority, HashMap channels) {
				this.peerName = peerName;
				this.localName = localName;
				level = priority;
				this.channels = channels;
			}

			/**
			 * The channel is told the reason before the thread is interrupted.
			 */
			protected void cancelWithReason( String reason) {
				if (channel != null) {
					channel.cancelCall( reason);
				}
				if (thread != null) {
					thread.interrupt();
				}
			}

			protected void closeChannel() {
				if (channel != null) {
					log.info( "in PeerChannelWorker:" + level +
							" trying to close the channel:" +
							channel);
					channel.close();
				}

			}

			public void setThread( Thread thread) {
				this.thread = thread;
			}

			/**
			 * it stops when:
			 * 1. it finishes successfully
			 * 2. it catches ChannelException
			 * 3. it is interrupted after the work is done
			 */
			public void run() {
				log.info( "Entering SessionChannelWorker:" + level);

				try {

					// The worker's own thread is passed along, presumably so the manager can tie
					// the channel to it; `start2` then connects to the remote name.
					channel = platform.getChannelManager().createChannelAt( level, thread);
					channel.setSendDescription( host);
					channel.setPeerIds( peers.keySet());

					channel.setSession( findPeer( peerName));
					channel.start2( peerName, localName);//will throw ChannelException if channel is failed.

					done = true;
				} catch ( ChannelException ex) {
					log.debug( "failed to create channel:" + channel + " reason:" + ex.getReason());

					// The text "<reason> <peer>" goes back through the incoming queue, so
					// `dispatchStringMessage` matches it against its failure tags with this peer
					// as sender.
					SessionMessageString failedMsg = new
							SessionMessageString( ex.getReason() + " " + peerName);
					failedMsg.setSender( peerName);

					//to be taken from the queue and handled in dispatchStringMessage()
					addIncomingMessage( failedMsg);
					String reason = ex.getReason();

					//pass the failure on to the session message handlers
					if (reason != null &&
							(reason.equals( MagicCall.Rejected)
									|| reason.equals( MagicCall.TimedOut)
									|| reason.equals( MagicCall.Unknown)
									|| reason.equals( MagicCall.ConnectFail)
									)
							) {
						addOutgoingMessage( failedMsg);
					}
					// A failed worker ends here and never touches `channels`.
					return;

				} catch ( InterruptedException ex) {
					// An interrupt before the work is done falls through, and the connected check
					// below then decides whether the channel is kept.
					log.debug( "interrupted in PeerChannelWorker.run()... done is " + done);
					if (done) {
						return;
					}
				}

				//one worker at a time compares its channel with the current one and switches
				if (channel != null && channel.isConnected()) synchronized (SessionPeer.this) {
					// Stored even when it ends up closed below.
					channels.put( channel.getType(), channel);

					log.info( "insert the channel into the available channels list_________ list members:" + channels.size());

					log.info( "current channel is " + SessionPeer.this.channel);
					if (SessionPeer.this.channel != null) {
						log.info( "current channel level is " + SessionPeer.this.channel.getTypeId()
								+ " and my level is " + level
								);
					}

					// Lower level numbers rank higher. If the current channel is level 0 and this
					// one is level 1, 0 <= 1 keeps the current channel and closes the new one. If
					// the current one is level 2 and this one is level 0, it switches.
					if (SessionPeer.this.channel != null && (SessionPeer.this.channel == null
							|| SessionPeer.this.channel.getTypeId() <= level
							)) {
						//the current channel has the same or a higher priority: close the new one unless it is the relay channel (level 2)
						if (channel.getTypeId() != 2) {
							log.info( "close the newly established lowever level channel: " + channel);
							channel.close();
						} else {
							log.info( "keep the newly established channel: " + channel);
						}
					} else {
						//no current channel, or one with a lower priority: switch to the new channel
						BaseChannel oldActiveChannel = SessionPeer.this.channel;
						log.info( "need to switch the channel to new one: " + channel);
						// Switching opens the streams on the new socket, and the following ready
						// message tells the remote side the type in use.
						SessionPeer.this.setChannel( channel);

						//tell the remote side about the switch of channel
						sendMessageString( "MAGICBOARDREADY" + " " + channel.getType() + " 1");

						if (oldActiveChannel != null) {
							if (oldActiveChannel.getTypeId() != 2) {
								log.info( "don't forget to close the old channel: " + oldActiveChannel);
								oldActiveChannel.close();
							} else {      //keep the relay channel around
								log.info( "don't close the old channel since it's relay channel.");
							}

						}

						//cancel the workers of the lower priority levels
						for ( int i = level + 1; i < channelWorkerThreads.length; i++) {
							// Level 2 is the relay, and its worker and channel are kept even when
							// a higher-ranking channel wins; so winning at level 0 closes levels 1
							// and 3 only.
							if (i == 2) {
								log.info( "keep the relay channel threads");
								continue;// keep relay channel's thread.
							}
							// `ChannelManager.channelTypes` maps a level index to the type key
							// under which that level's channel is stored in `channels`.
							BaseChannel lowchan = (BaseChannel) channels.get( ChannelManager.channelTypes[ i]);
							if (lowchan != null) {
								log.info( "Shutting down the lower level channel threads with priority " +
										i + " lower than:" + level);
								lowchan.close();

							}
							Thread ct = channelWorkerThreads[ i];
							if (ct != null) {
								log.info( "shutting down the lower level channel threads with priority " +
										i + " lower than:" + level);
								ct.interrupt();
							}
						}
					}
				}
			}
		}

		/**
		 * Polls every 100 ms until the active channel has a send socket, reads lines, and after a
		 * null read sleeps 10 ms and retries. Each good line is decoded and queued as incoming
		 * with its sender.
		 */
		class PeerReceiveLoop implements Runnable
		{
			public PeerReceiveLoop() {};

			public void run() {

				while (!stopped && !MagicSessionImpl.this.stopped) {

					if ( channel == null || channel.getSendSock() == null) {
						try {
							Thread.sleep( 100);
						} catch ( InterruptedException ex) {
							if (stopped || MagicSessionImpl.this.stopped) {
								break;
							}
						}
						continue;
					}

					String msg =  null;

					try {
						// A null reader while the peer is running leaves `msg` null, so the loop
						// takes the 10 ms retry below.
						if ( reader !=  null)
							msg = reader.readLine();
						else if (stopped || MagicSessionImpl.this.stopped) {
							break;
						}

					} catch ( IOException ex) {
						if (stopped || MagicSessionImpl.this.stopped) {
							break;
						}

						log.debug( "error reading message in MagicSessionMessageRecvThread");
						continue;
					}

					// Interrupts here end the loop only when a stop flag is set; otherwise reading
					// resumes.
					if (msg == null) {//channel disconnected
						try {
							Thread.sleep( 10);
						} catch ( InterruptedException ex) {
							if (stopped || MagicSessionImpl.this.stopped) {
								break;
							}

						}
						continue;
					}

					// With two or more chunks, "carol X" gives the text "X". On a non-host the
					// sender is carol; on a host it is this peer's name. A single-chunk line is
					// all text, sent by this peer.
					String[] msgChunks = msg.split( " ");
					String sendFrom = null;
					if (msgChunks.length > 1) {
						//the host knows each peer by its own connection; other peers
						//only talk to the host, which names the original sender
						sendFrom = host ? peerName : msgChunks[ 0];
						msg = msgChunks[ 1];
					} else
						sendFrom = peerName;

					//handling "Base64" encoding
					String dec64 = Base64.decodeString( msg);
					// A line that does not decode to bytes is logged and dropped.
					byte[] utf8bytes = Base64.decode( dec64);
					if (utf8bytes == null) {
						log.debug( "the decoded byte array is null, original messages is:" + dec64);
						continue;
					}

					try {
						msg = new String( utf8bytes, "utf-8");
					} catch ( UnsupportedEncodingException ex) {
						ex.printStackTrace();
					}

					SessionMessageString incoming =
							new SessionMessageString();

					incoming.setSender( sendFrom);

					incoming.setPayload( msg);

					addIncomingMessage( incoming);

				} //while
			}
		}//PeerReceiveLoop
		/**
		 * Waits on the queue, removes the head under the lock, and hands it to
		 * `sendOrQueueMessage`, which may put it back at the head and sleep.
		 */
		class PeerSendLoop implements Runnable
		{
			public PeerSendLoop() 
			{};

			public void run() {

				while (!stopped && !MagicSessionImpl.this.stopped) {
					//Send the cached message
					while (messageQueue.isEmpty())//no message
					{
						// The emptiness check is repeated under the lock, so a notify arriving
						// between the outer check and the wait is not lost.
						try {
							synchronized ( messageQueue) {
								if (messageQueue.isEmpty())
									messageQueue.wait();
							}
						} catch ( InterruptedException ex) {
							if (stopped || MagicSessionImpl.this.stopped) {
								return;
							}
						}
						;
					}

					SessionMessage msg = null;
					// The send thread is the only thread that removes from this queue, so the head
					// is still present after the wait.
					synchronized ( messageQueue) {
						msg = (SessionMessage) messageQueue.remove( 0);
					}
					sendOrQueueMessage( msg);
				}

			}

		}//PeerSendLoop   
	}//SessionPeer ends

	/**
	 * One thread drains the incoming queue in order, so `dispatchStringMessage` never runs twice
	 * at once. Unconsumed messages go to the outgoing queue, and exceptions are printed without
	 * stopping the loop unless the session is closing.
	 */
	class IncomingMessageProcessor implements Runnable {
		public void run() {
			while ( !stopped) {
				if ( incomingMessages.isEmpty()) {
					try {
						synchronized ( incomingMessages) {
							if ( incomingMessages.isEmpty())
								incomingMessages.wait();
						}
					} catch ( InterruptedException ex) {
						if (stopped) {
							break;
						}
					}
				}

				SessionMessage message = null;
				boolean consumed = false;

				// Rechecked under the lock, because an interrupt or wake-up can arrive with the
				// queue still empty.
				synchronized ( incomingMessages) {
					if ( incomingMessages.isEmpty())
						continue;
					message = (SessionMessage) incomingMessages.remove( 0);
				}

				try {
					consumed = dispatchMessage( message);
				} catch ( Exception ex) {
					ex.printStackTrace();
					if (stopped) {
						break;
					}
				}
				// A message that threw counts as unconsumed and still reaches the handlers.
				if ( !consumed) {
					addOutgoingMessage( message);
				}
			}
		}
	}

	/**
	 * One thread drains the outgoing queue and passes each message through the handlers in the
	 * order they were added.
	 */
	class OutgoingMessageDispatcher implements Runnable {
		public void run() {
			while ( !stopped) {
				if ( outgoingMessages.isEmpty()) {
					try {
						synchronized ( outgoingMessages) {
							if ( outgoingMessages.isEmpty())
								outgoingMessages.wait();
						}
					} catch ( InterruptedException ex) {
						if (stopped) {
							break;
						}
					}
				}

				SessionMessage message = null;

				synchronized ( outgoingMessages) {
					if ( outgoingMessages.isEmpty())
						continue;
					message = (SessionMessage) outgoingMessages.remove( 0);
				}

				SessionMessageHandler handler = null;

				Iterator iter = sessionMessageHandlers.iterator();

				while ( iter.hasNext()) {
					handler = (SessionMessageHandler) iter.next();
					try {
						// A handler returning false ends the chain for this message; one that
						// throws is skipped, and the next handler still runs unless the session
						// has stopped.
						if ( !handler.onSessionMessage( message)) {
							break;
						}
					} catch ( Exception ex) {
						ex.printStackTrace();
						if (stopped) {
							return;
						}
					}
				}
			}
		}
	}
}
