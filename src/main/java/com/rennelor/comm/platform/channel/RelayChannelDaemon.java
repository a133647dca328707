/*
 * Keeps two connections to a relay server, one registered as SENDER and one as RECEIVER. Both
 * begin with the same handshake: read the server id and version, send this daemon's id, version,
 * "OP", label and role, then read an acknowledgement. Outgoing lines of the form "peerName
 * encryptedPayload" wait in sendQueue until the send thread writes them one at a time. That thread
 * waits for "relayReceived" after each line and puts the message back at the head of the queue on
 * any other non-blank reply. The receive thread queues each incoming line and acknowledges it.
 * processChannel takes one queued line per call and handles a ping, a pong or a file tag itself,
 * or else delivers the payload to the peer's session. A reference count closes both connections
 * when it drops to zero.
 */
package com.rennelor.comm.platform.channel;

import com.rennelor.comm.platform.CommPlatform;
import com.rennelor.comm.platform.CommPlatformEvent;
import com.rennelor.comm.platform.CommPlatformListener;
import com.rennelor.comm.platform.files.FileReceiver;
import com.rennelor.comm.platform.relay.RelayServerDispatcher;
import com.rennelor.comm.platform.session.MagicSessionImpl;
import com.rennelor.comm.platform.session.SessionMessageString;
import com.rennelor.comm.platform.util.ConnectionInfo;
import com.rennelor.util.LogHelper;
import com.rennelor.util.Tools;
import com.rennelor.util.ports.PortEntry;
import com.rennelor.util.ports.PortList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

public class RelayChannelDaemon extends AbstractChannelDaemon {

	public static String daemonId = "RENNELOR.SKYSEA.RELAY_DAEMON";
	public static String protocolVersion = "1.0";
	public static String receivedTag = "relayReceived";
	public static String fileSendRequestTag = "relayFileSendRequest";
	public static String fileRecvReadyTag = "relayFileRecvReady";
    public static String pingTag="relayPing";
    public static String pongTag="relayPong";
    public static String junkTag="relayJUNK";
    public static String quitTag="relayQuit";

	/**
	 * Initialised from the dispatcher default and overwritten by getBufferSize whenever the system
	 * property holds a valid number.
	 */
	private static int bufferSize = RelayServerDispatcher.DEFAULT_BUFFER_SIZE;

	/**
	 * Maps a peer name to its RelayChannelImpl; getSession and the pong handling look channels up
	 * here by the name prefix of each message.
	 */
	HashMap channelMap =null;

	LinkedList sendQueue;
	LinkedList recvQueue;

	Socket sendSocket;
	Socket recvSocket;

	RelayMessageSendThread sendThread;
	RelayMessageRecvThread recvThread;

	PrintWriter sendWriter;
	PrintWriter recvWriter;

	BufferedReader sendReader;
	BufferedReader recvReader;

	/**
	 * Replaced with a new Integer on every change, always while holding the lock on this.
	 */
	Integer refCounter = new Integer(0);

   // counts the wakeups while waiting on the receive queue
   private int waitCount=0;

	public final int maxAttempts=50;

	/**
	 * Static, so every instance shares one port; each constructor sets it again through
	 * setupRelayPort.
	 */
	static int relayPort = 0;
    
	// keys into system properties
    public static String uriKey = "rennelor.channels.relay.uri";
    public static String portsKey = "rennelor.channels.relay.ports";
    public static String bufferSizeKey = "rennelor.channels.relay.buffersize";

	public void addReceived(String aMessage) {
		synchronized(recvQueue) {
			// Unlike the receive thread, this adds no notify, so processChannel, which may be
			// waiting on the queue, is not woken by this call.
			recvQueue.addLast(aMessage);
		}
	}

	public void enqueueSend(String aMessage) {
		synchronized(sendQueue) {
			sendQueue.addLast(aMessage);
			// Wakes the send thread if it is waiting on an empty queue.
			sendQueue.notify();
		}
	}

	public void enqueueSendFirst(String aMessage) {
		synchronized(sendQueue) {
			// Retries go to the head, so a message the relay did not accept is resent before any
			// message queued later.
			sendQueue.addFirst(aMessage);
			sendQueue.notify();
		}
	}

	void initQueues() {
		sendQueue = new LinkedList();
		recvQueue = new LinkedList();
		channelMap = new HashMap();
		// Both constructors run this, so the queues and channel map exist before any thread can
		// use them.
		setupRelayPort();
	}

	public RelayChannelDaemon(CommPlatform platform) {
		super(platform);
		initQueues();
		try {
            // If the user name cannot be read, the stack trace is printed and the label stays
            // unset, which the handshake in connectSockets then sends.
            setLabel(getPlatform().getUserName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
	}

	public RelayChannelDaemon(CommPlatform platform, String label) {
		super(platform);
		initQueues();
		setLabel(label);
	}
	
	public void registerChannel(String aPeerName, RelayChannelImpl aChannel) {
		channelMap.put(aPeerName, aChannel);
	}

	public RelayChannelImpl getChannel2(String aPeerName) {
		return (RelayChannelImpl) channelMap.get(aPeerName);
	}

	/**
	 * Sessions are stored by session id; a relay message names only its peer, whose channel knows
	 * the session.
	 */
	MagicSessionImpl getSession(String aPeerName) {
		RelayChannelImpl ch = getChannel2(aPeerName);
		return ch == null ? null : ch.session.getSession();
	}

	public Socket getSocket(String aPeerName) {
		return null;
	}

    // relay port
	private void setupRelayPort() {
		int port = findPort();
		logger.debug("port is "+port);
		if (port!=0) {
			logger.info("Setting the relay port to "+port);
			// A result of 0 means no port was found, so the port keeps its previous value.
			setPort(port);
		}
		else {
			LogHelper.warn("Couldn't find a working relay port!");
		}
	}

	public static void setPort(int aPort) {
		relayPort = aPort;
	}

	public static int getPort() {
		return relayPort;
	}

	public static String getHost() {
		String host = System.getProperty(uriKey);
		// With the system property unset, a built-in default host is used.
		if (host==null)
			host = "relay.example";
		return host;
	}

	public static int getBufferSize() {
		String lsize = System.getProperty(bufferSizeKey);
		if (lsize!=null) {
			try {
				// The property is read again on each call. A valid value is stored in the static
				// field and stays there, and an invalid one keeps the previous value.
				bufferSize = Integer.parseInt(lsize);
			} catch(NumberFormatException e) {
				logger.debug("Number specified by "+bufferSizeKey+" is not correct!");
			}
		}
		return bufferSize;
	}

	private int findPort() {
        String portChoices = System.getProperty(portsKey);
        if (portChoices==null)
            portChoices = RelayServerDispatcher.DEFAULT_PORTS;
        // The property holds a comma-separated list; each token becomes a PortEntry. The method
        // returns PortList's getFirst value, or 0 when that is null.
        StringTokenizer st = new StringTokenizer(portChoices, ",");
        PortList portList = new PortList();
        while(st.hasMoreTokens()) {
            String port = st.nextToken();
            portList.add(new PortEntry(port));
        }
        Integer first = portList.getFirst();
        if (first!=null)
            return first.intValue();
        return 0;
	}
    
    public boolean initialize() {
		// Returns true and notifies the global listener even when startThreads gave up because the
		// connection failed.
		startThreads();
		CommPlatformListener cpl = CommPlatform.getCommPlatformListener();
		if (cpl!=null)
			cpl.onCommPlatformEvent(CommPlatformEvent.CommPlatformRelayDaemonStartedEvent);
        return true;
    }

    public void handleRequest(String request) {
    }

	/**
	 * Without a connection to the relay the daemon is not marked active and no thread starts, so
	 * queued messages wait for a later call. Threads are created only when absent, so a repeated
	 * call does not duplicate them.
	 */
	public void startThreads() {
		try {
			connectSockets();
		} catch (UnknownHostException e) {
			return;
		} catch (IOException e) {
			return;
		}
		markActive(); 
		if (sendThread==null) {
			sendThread = new RelayMessageSendThread(this);
			sendThread.start();
			logger.debug("RelayMessageSendThread started");
		}
		else {
			logger.debug("RelayMessageSendThread already exists........."+sendThread);
		}

		if(recvThread==null) {
			recvThread = new RelayMessageRecvThread(this);
			recvThread.start();
			logger.debug("RelayMessageRecvThread started");
		}
		else {
			logger.debug("RelayMessageRecvThread already exists........."+recvThread);
		}
	}

	public void incRefCount() {
		synchronized(this) {
			refCounter = new Integer(refCounter.intValue() + 1);
			logger.info("RelayChannelDaemon.refCounter is "+refCounter);
		}	
	}

	public int decRefCount() {
		synchronized(this) {
			refCounter = new Integer(refCounter.intValue() - 1);
			logger.info("RelayChannelDaemon.refCounter is " + refCounter);
		}
		// The check runs after the lock is released. Example: from 1, a decrement gives 0, so both
		// connections close and 0 is returned.
		return checkRefCount();
	}

	public int checkRefCount() {
		int refCount = refCounter.intValue();
		if (refCount<=0) {
			logger.info("Got non-positive reference counter, shutting down relay conn...");
			closeConnections();
		}
		return refCount;
	}
	
	/**
	 * Writes directly to the send connection rather than through the queue. Returns true only if
	 * the reply equals receivedTag, ignoring case; a missing reply makes the comparison throw, and
	 * the catch turns that and any other exception into false.
	 */
	public boolean sendChecked(String aMessage) {
		String res = null;
		if (sendWriter!=null) {
			sendWriter.println(aMessage);
			sendWriter.flush();
		}
		try {
			if (sendReader!=null)
				res = sendReader.readLine();
			if (!(res.equalsIgnoreCase(receivedTag)))
				return false;
		} catch(Exception e) {
			return false;
		}
		return true;
	}
	
	void connectSockets() throws UnknownHostException, IOException {
		String host = getHost();
		int port = getPort();
		String res = null;
		String id = null;
		String version =null;
		// Each socket is reopened only when it is null or closed, so a reconnect replaces only the
		// connection that was lost.
		if (sendSocket==null||sendSocket.isClosed()) {
			sendSocket = new Socket(host, port);
			sendReader = new BufferedReader(new InputStreamReader(sendSocket.getInputStream()));
			sendWriter = new PrintWriter(sendSocket.getOutputStream(), true);
            id = sendReader.readLine();
            version = sendReader.readLine();
            logger.debug("For sendSock-"+sendSocket+"---------Relay Server id:"+id+" version:"+version);
            sendWriter.println(daemonId);
            sendWriter.println(protocolVersion);
            sendWriter.flush();
            logger.debug("Send to dispatcher my id and version: "+daemonId+" version:"+protocolVersion);
            sendWriter.println("OP");
            sendWriter.println(getLabel());
            sendWriter.println("SENDER");
            sendWriter.flush();
			res = sendReader.readLine();
            // A missing or different acknowledgement is only logged; the socket stays open and
            // nothing is thrown.
            if (res!=null&&res.equalsIgnoreCase(receivedTag))
                logger.info("sendSock established, initial info sent successfully!");
            else logger.debug("send intial info send failed");
		}
		if (recvSocket==null||recvSocket.isClosed()) {
			recvSocket = new Socket(host, port);
			recvReader = new BufferedReader(new InputStreamReader(recvSocket.getInputStream()));
			recvWriter = new PrintWriter(recvSocket.getOutputStream(), true);
            id = recvReader.readLine();
            version = recvReader.readLine();
            logger.debug("For recvSock----"+recvSocket+"------Relay Server id:"+id+" version:"+version);
            recvWriter.println(daemonId);
            recvWriter.println(protocolVersion);
            recvWriter.flush();
            recvWriter.println("OP");
            recvWriter.println(getLabel());
            recvWriter.println("RECEIVER");
            recvWriter.flush();
			res = recvReader.readLine();
            if (res!=null&&res.equalsIgnoreCase(receivedTag))
                logger.info("recvSock established, initial info sent successfully!");
            else logger.debug("recv intial info send failed");   
		}
	}
	
	// if the sockets being connected
	public boolean isConnected() {
		// Socket.isConnected stays true after a close, so this becomes false only once
		// closeConnections or resetConnections sets the fields to null.
		if (sendSocket!=null&&sendSocket.isConnected()&&recvSocket!=null && recvSocket.isConnected()) {
			return true;
		}
		else
		return false;
	}

	void cleanup() {
		// Runs closeConnections first, which interrupts the threads and sets their fields to null
		// before the flags are cleared.
		closeConnections();
		active = false;
		running = false;
		if (sendThread!=null)
			sendThread.interrupt();
		if (recvThread!=null)
			recvThread.interrupt();

			logger.info("Shutting down RelayChannelDaemon......");
	}

	// get the head msg from
	// sendQueue, then send it to sendSocket.
	public class RelayMessageSendThread extends Thread {

		RelayChannelDaemon daemon;

		public RelayMessageSendThread(RelayChannelDaemon aDaemon) {
			daemon = aDaemon;
		}

		public void run() {
			String aMessage = null;
			String res = null;
			while(active) {
				while (active&&sendQueue.isEmpty()) {
					synchronized(sendQueue) {
						try {
							if (sendQueue.isEmpty())
								sendQueue.wait();
						} catch (InterruptedException e) {
							// When interrupted on an empty queue, break leaves the wait loop.
							// removeFirst then throws, aMessage stays null, and the outer loop
							// checks active again.
							aMessage = null;
							if (sendQueue.isEmpty())
							    break;
							else 
							    continue;
						}
					}
                    
				}
				aMessage = null;
				synchronized(sendQueue) {
					try {
						aMessage = (String) sendQueue.removeFirst();
					} catch(Exception e) { }
				}
				if (aMessage==null) {
					continue;
				}
				if (daemon.sendWriter!=null) {
					daemon.sendWriter.println(aMessage);
					daemon.sendWriter.flush();
				}		

				try {
					res = null;
					if (daemon.sendReader!=null)
						res = daemon.sendReader.readLine();
					// A null or blank reply counts as accepted. Any other text, such as an error
					// reply, puts the message back at the head of the queue.
					if (res!=null && !res.trim().equals("") && !res.equalsIgnoreCase(receivedTag)) {
						logger.info("Reply is "+res+", schedule to send the message again");
						enqueueSendFirst(aMessage);
					}
				} catch (IOException e) {
					// error in socket
					int index = aMessage.indexOf(" ");
					if (index>0) {
						logger.info("Failed to send "+e+", schedule to send the message again:"+aMessage);
						String peerName = aMessage.substring(0,index);
						String msgData = aMessage.substring(index +1);
						msgData = msgData.trim();
						msgData=Tools.decryptString(msgData);
						if (daemon.getChannel2(peerName)!=null)
							daemon.getChannel2(peerName).setConnected(false);
						getSession(peerName).sendMessage(msgData);
					}
					// Drops every channel and closes both sockets, so the next connectSockets
					// opens fresh ones.
					resetConnections();
					continue;
				}
			}
			// Clearing the field lets startThreads create a fresh thread, unless one already has.
			if (sendThread == this)
				sendThread = null;
		}
	}

	// get message from recvReader,then addLast(received)
	public class RelayMessageRecvThread extends Thread {


		RelayChannelDaemon daemon;

		public RelayMessageRecvThread(RelayChannelDaemon aDaemon) {
			daemon = aDaemon;
		}

		public void run() {
			String aMessage = null;
			while(active) {
				aMessage = null;
				// Polls every 10 ms until a reader exists; readLine returning null at end of
				// stream also falls through to the same 10 ms sleep.
				if (daemon.recvReader==null) {
					try {
						sleep(10);
					} catch(InterruptedException e) {
					    
					}
					continue;
				}
                
				try {
					aMessage = daemon.recvReader.readLine();
				} catch (IOException e) {
				}
				
				if (aMessage!=null && !aMessage.trim().equals("")) {
					synchronized(recvQueue) {
						recvQueue.addLast(aMessage);
						recvQueue.notifyAll();
					}
					if (daemon.recvWriter!=null) {
						// Each non-blank line is acknowledged on the receive connection after it
						// is queued.
						daemon.recvWriter.println(receivedTag);
						daemon.recvWriter.flush();
					}
				}
				else {
					try {
						sleep(10);
					} catch(InterruptedException e) {
					}
				}
			}
			if (recvThread == this)
				recvThread = null;
		}
	}

	// get the msg from recvQueue, 
	// creating a new sessionMessage in the peer,then dispatch the message.
	void processChannel() {
	
		// Blocks until a line is queued; the emptiness check is repeated inside the lock so a
		// notify that came before the wait is not missed.
		while(recvQueue.isEmpty()) {
			synchronized(recvQueue) {
				try {
					if (recvQueue.isEmpty())
						recvQueue.wait();
					waitCount++;
				} catch (InterruptedException e) {
				}
			}
		}
		
		String aMessage = null;
		synchronized(recvQueue) {
			try {
				aMessage = (String) recvQueue.removeFirst();
			} catch(Exception e) { }
		}
		if (aMessage==null|| aMessage.trim().equals("")) {
			return;
		}
		if (aMessage.equalsIgnoreCase(junkTag)) {
			return;
		}
	
		int index = aMessage.indexOf(" ");
		// A line with no space, or one starting with a space, has no peer name and is dropped.
		if (index <=0) {
			return;
		}
		String peerName = aMessage.substring(0,index);
		String msgData = aMessage.substring(index +1);
		msgData = msgData.trim();
		msgData = Tools.decryptString(msgData);

        if (msgData.equalsIgnoreCase(pingTag)) {
        	// The pong is encrypted like any payload, with the peer name in clear text. It goes
        	// through the queue: only the send thread reads the relay's replies.
        	enqueueSend(peerName+" "+Tools.encryptString(pongTag));
        }
        else if (msgData.equalsIgnoreCase(pongTag)) { 
         // A pong from a known peer marks its channel connected; unknown peers and channels
         // already connected are ignored.
         RelayChannelImpl relayChannel=getChannel2(peerName);
            	if (relayChannel!=null && !relayChannel.isConnected()) {
              		relayChannel.setConnected(true);
              		logger.info("@@@@@@@@@@@@@@@@channel is "+relayChannel);
              		logger.info("#############RelayDaemon notify the relaychannel to be connected~~~~~~~~~~~~~~");
                }
         }
		else {
			MagicSessionImpl session = getSession(peerName);
			// Payloads other than ping and pong need the peer's session; without a registered
			// channel the message is dropped.
			if (session == null) {
				return;
			}

			if (msgData.equalsIgnoreCase(fileSendRequestTag)) {
				// Starts a receiver that writes into the session's incoming folder, then tells the
				// peer it is ready.
				FileReceiver ft = new FileReceiver(getLabel(), session);
				ft.setPeerName(peerName);
				ft.setIncomingFolder(session.getIncomingFolder());
				ft.start();
				enqueueSend(peerName+" "+Tools.encryptString(fileRecvReadyTag));
			}
			else if (msgData.equalsIgnoreCase(fileRecvReadyTag)) {
				// The session's pending transfer is taken and marked ready when the peer confirms
				// it can receive.
				FileReceiver ft = (FileReceiver) session.takeFileTransfer();
				ft.setReady(true);
			}
			else {
				// Any other payload is delivered to the session as an incoming message with the
				// peer as sender.
				SessionMessageString sm = new SessionMessageString();
				sm.setSender(peerName);
				sm.setPayload(msgData);
				session.addIncomingMessage(sm);
			}
		}
	}
    
	void removeChannel2(String peerName) {
		RelayChannelImpl ch = (RelayChannelImpl) channelMap.remove(peerName);
		if (ch != null)
			ch.setConnected(false);
	}

	void removeAllChannels() {
		// Removing through the iterator allows entries to be dropped while iterating; each removed
		// channel is marked disconnected.
		Iterator iter = channelMap.keySet().iterator();
		while(iter.hasNext()){
			String peerName = (String)iter.next();
			RelayChannelImpl ch = (RelayChannelImpl) channelMap.get(peerName);
			iter.remove();
			if (ch != null)
				ch.setConnected(false);
		}

	}

	void resetConnections() {
		// iterate over a copy, removeChannel2 modifies the map
		Iterator iter = new ArrayList(channelMap.keySet()).iterator();
		while(iter.hasNext()) {
			String pname = (String) iter.next();
			removeChannel2(pname);
		}
		try {
			// Only the sockets are closed here; the readers, writers and threads stay in place.
			if (sendSocket != null)
				sendSocket.close();
			if (recvSocket != null)
				recvSocket.close();
		} catch (IOException e) {
		}
		sendSocket = null;
		recvSocket = null;
	}

	void refreshStatus() {
		// Probes the link by sending junkTag and reading one reply line; an exception drops all
		// channels but leaves the sockets open.
		if (!isConnected()) {
			return;			
		}
		String res=null;
		try {			
			sendWriter.println(junkTag);
			sendWriter.flush();
			res = sendReader.readLine();
			logger.info("in checkConnectivity:"+res);
			
		}
		catch(Exception e) {
			logger.info("closing connection!"+e);
			removeAllChannels();
		}
	
	}

	private void closeConnections() {
		try {
		    // Both queues are emptied before the quit line is sent, so pending messages are
		    // discarded. This and the quit line happen only when a send writer exists.
		    if(sendWriter!=null){
                synchronized(sendQueue){
                    sendQueue.clear();
                }
                synchronized(recvQueue){
                    recvQueue.clear();
                }
                sendWriter.println(quitTag);
                sendWriter.flush();
                logger.info("I just reported to relay server that I am quiting...");
            
            }
            
			if (sendSocket != null) {			
				sendSocket.close();
				sendSocket = null;
			}
			if (recvSocket != null) {
				recvSocket.close();
				recvSocket = null;
			}
		} catch (IOException e) {
		}
		markInactive();
		// Setting the thread fields to null lets a later startThreads create new threads.
		if (sendThread!=null) {
			sendThread.interrupt();
			sendThread = null;
		}
		if (recvThread!=null) {
			recvThread.interrupt();
			recvThread = null;
		}
	}

	void connect() throws InterruptedException { 
	}

    public int getCheckInterval() {
        return 2;
    }

	 /**
	  * Opens a plain socket without the SENDER or RECEIVER handshake; any failure is logged and
	  * null is returned.
	  */
	 public static Socket openReceiverSocket() {
		String host = getHost();
		int port = getPort();
		Socket sock = null;
		try {
			sock = new Socket(host, port);
		}catch(Exception e){
			logger.info("recveiver socket connection error:"+e.getMessage());
		}
			
		return sock;
	}

	/**
	 * Sends "QUERY", the peer name and this user's name, then reads the host and port as two
	 * lines. Both stay empty strings if the socket cannot be opened or the exchange fails. The
	 * socket is closed either way.
	 */
	public ConnectionInfo queryRelay(String peerName) {
		String host = "";
		String port = "";
		Socket sock = openReceiverSocket();
		if (sock == null) {
			
		} else {
			try {
				PrintWriter writer = new PrintWriter(sock.getOutputStream(),true);
				BufferedReader reader = new BufferedReader(new InputStreamReader(sock.getInputStream()));
				writer.println("QUERY");
				writer.println(peerName);
				writer.println(getPlatform().getUserName());
	            writer.flush();
				// the dispatcher's id and version come first
				reader.readLine();
				reader.readLine();
				
				// If the server closes the stream before sending these lines, readLine returns
				// null, so host and port can be null rather than empty.
				host = reader.readLine();
				port= reader.readLine();
				writer.close();				
				reader.close();
				
			} catch (IOException e) {				
				e.printStackTrace(System.err);
			}catch(Exception e){
				
			} finally {
				try {
					sock.close();
				} catch (IOException e) {
				}
			}
			
			
		}
		return new ConnectionInfo(host,port);
		
	
	}

}
