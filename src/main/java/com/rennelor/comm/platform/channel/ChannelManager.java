/*
 * Starts and tracks one channel daemon per level, where a level is an index into channelTypes. The
 * constructor reads an optional disabled level from a system property and seeds the shared daemon
 * map with a null entry for every type. create sets the platform and listener before startDaemons,
 * whose level range is chosen by the static mode. Each daemon is stored in the map and then
 * started, and it reports back through onDaemonStarted. Once every enabled level in the range has
 * a ready daemon, the listener receives the booted event. The daemon map and mode are static, so
 * they are shared by every ChannelManager.
 */
package com.rennelor.comm.platform.channel;

import com.rennelor.comm.platform.CommPlatform;
import com.rennelor.comm.platform.CommPlatformEvent;
import com.rennelor.comm.platform.CommPlatformListener;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ChannelManager
implements ChannelDaemonListener
{
    static Log log = LogFactory.getLog(ChannelManager.class);

	/**
	 * The array index is the channel level: 0 Direct, 1 P2P, 2 Relay, 3 Skype. A daemon's name is
	 * the type plus "ChannelDaemon", so level 2 gives "RelayChannelDaemon".
	 */
	public static String[] channelTypes={"Direct", "P2P", "Relay", "Skype"};
    /**
     * -1 matches no level, so no level is skipped unless the system property names one.
     */
    private int disabledLevel = -1;

	private int minLevel=1;
	private int maxLevel = 1;
	
	/**
	 * Static, so all instances share one map; each constructor replaces it, which drops the
	 * daemons a previous manager registered.
	 */
	private static HashMap daemons = null;
    
	/**
	 * Read by startDaemons: 0 runs only level 1, 1 runs levels 0 through 2, and any other value
	 * keeps the range already set.
	 */
	private static int mode = 0;


	CommPlatform platform;
	CommPlatformListener listener=null;

	public int getDisabledLevel() {
		return disabledLevel;
	}

	public int getMinLevel() {
		return minLevel;
	}

	public int getMaxLevel() {
		return maxLevel;
	}

	public static void setMode(int aMode) {
		mode = aMode;
	}

	public static void resetMode() {
		mode = 0;
	}

	public static void enableMode() {
		mode = 1;
	}

	public ChannelManager() {
		disabledLevel = -1;
		// An absent property gives null, which parseInt rejects with NumberFormatException, so
		// disabledLevel stays -1 and only a log line results.
		String slevel = System.getProperty("rennelor.disabled.channel.level");
		try {
			disabledLevel = Integer.parseInt(slevel);
		}catch(NumberFormatException e) {
			log.info("value of rennelor.disabled.channel.level:"+slevel+
					" is not a valid number!");
		}
		daemons = new HashMap();
		String daemonName = null;
		for (int count = 0, n = channelTypes.length; count < n; count++) {
			daemonName = channelTypes[count]+"ChannelDaemon";
			// Every daemon name gets a key with a null value before any daemon starts.
			daemons.put(daemonName, null); 
		}
	}
    
	public String[] getChannelTypes() { 
		return channelTypes;
	}

	void setPlatform(CommPlatform aCommPlatform) {

		platform = aCommPlatform;
	}

	public static ChannelManager create(CommPlatform aCommPlatform) {

		ChannelManager cm = new ChannelManager();
		cm.setPlatform(aCommPlatform);
		// the booted event may come from a daemon thread before create returns
		cm.setListener(aCommPlatform);
		cm.startDaemons();
		return cm;
	}

	/**
	 * Names are matched ignoring case; "SkypeChannelDaemon" and unknown names yield null, which
	 * startDaemons skips.
	 */
	private AbstractChannelDaemon createDaemon(String aDaemonName) {
		AbstractChannelDaemon daemon = null;
		if (aDaemonName.equalsIgnoreCase("DirectChannelDaemon")) {
			daemon = new DirectChannelDaemon(platform);
		}
		else if (aDaemonName.equalsIgnoreCase("P2PChannelDaemon")) {
			daemon = new P2PChannelDaemon(platform);
		}
		else if (aDaemonName.equalsIgnoreCase("RelayChannelDaemon")) {
			daemon = new RelayChannelDaemon(platform);
		}
		else if (aDaemonName.equalsIgnoreCase("SkypeChannelDaemon")) {
		}
		if (daemon!=null)
		    daemon.setName(aDaemonName);
		return daemon;
	}

	public void startDaemons() { 
		AbstractChannelDaemon daemon = null;
		String dName = null;
		switch(mode) {
			case 0: // default
				maxLevel = 1;
				minLevel =1;
				break;
			
			case 1:
				minLevel = 0;
				maxLevel = 2;
				break;

			default:
				break;
		}

		// In mode 0 only level 1 runs, producing "P2PChannelDaemon". If disabledLevel is also 1,
		// nothing starts, and onDaemonStarted never sends the booted event.
		for (int count = minLevel, n=maxLevel; count <= n; count++) {
			if (count==disabledLevel) {
				log.info("in ChannelManager.startChannelDaemons(): "+
						 "level of "+disabledLevel+" specified by rennelor.disabled.channel.level is disabled!");
				continue;
			}
			dName = channelTypeName(count);
			daemon = createDaemon(dName);
			if (daemon != null) {
				daemon.setListener(this);
				daemon.setPlatform(platform);
				// in the map before it starts, so onDaemonStarted finds it
				putDaemon(dName, daemon);
				daemon.start3();
			}
		}
	}

	String channelTypeName(int aLevel) {
		return channelTypes[aLevel]+"ChannelDaemon";
	}

	/**
	 * Stops each non-null daemon but leaves its map entry in place; a later startDaemons
	 * overwrites the entry through putDaemon.
	 */
	public void stopDaemons() {
		String daemonName = null;
		AbstractChannelDaemon daemon = null;
		for (int count =0, n=channelTypes.length; count < n ; count ++ ) {
			daemonName = channelTypes[count]+"ChannelDaemon";
			daemon = (AbstractChannelDaemon) daemons.get(daemonName);
			if (daemon!=null) {
				daemon.stop();
				daemon = null;
			}
		}
	}

	/**
	 * startDaemons reads mode again, so a mode changed in between takes effect on restart.
	 */
	public void restartDaemons() {
		stopDaemons();
		startDaemons();
	}
    
	public HashMap getDaemons() {

		return daemons;
	}

	public AbstractChannelDaemon getDaemon(String aName) {
		
		return (AbstractChannelDaemon) daemons.get(aName);
	}
    
	private void putDaemon(String aName, AbstractChannelDaemon aDaemon) {

		daemons.put(aName, aDaemon);
	}

	private BaseChannel createChannel(String aChannelType) {
		BaseChannel channel=null;
		if(aChannelType.equalsIgnoreCase("Direct"))
			channel = new DirectChannelImpl(platform);
		else if (aChannelType.equalsIgnoreCase("P2P")) {
			channel = new P2PChannel(platform);
		} 
		else if (aChannelType.equalsIgnoreCase("Relay")) 
			channel = new RelayChannelImpl(platform);
		else if (aChannelType.equalsIgnoreCase("Skype")) {
			channel = new SkypeChannel(platform);
		}
			
		return channel;

	}
	/**
	 * aLevel must be 0 to 3. createChannel returns a channel for each of the four types, and an
	 * index outside that range throws ArrayIndexOutOfBoundsException.
	 */
	public BaseChannel createChannelAt(int aLevel, Thread aMainThread) {
		String ctype = channelTypes[aLevel];
		BaseChannel channel = createChannel(ctype);
		channel.setMainThread(aMainThread);
		return channel;
	}
	
	public void onDaemonStarted(AbstractChannelDaemon aDaemon) {
	    
	    log.info(aDaemon.getName()+" has successfully started" );
		
		String daemonName = "";
		AbstractChannelDaemon daemon=null;
        int count=0;
		// Walks the same level range startDaemons used and returns at the first enabled level
		// whose daemon is missing or not ready. The booted event goes out only from a call that
		// finds every one of them ready.
		for (count = minLevel; count <= maxLevel; count++) {
			// the disabled level is never started
			if (count==disabledLevel)
				continue;
			daemonName =channelTypeName(count);
			
           daemon=(AbstractChannelDaemon)daemons.get(daemonName);
           if (daemon != null && daemon.ready)
    			continue;
           else 
           	return;
           
		}
		
		listener.onCommPlatformEvent(CommPlatformEvent.CommPlatformBootedEvent);
	    
	}

    public void setListener(CommPlatformListener aListener) {

        listener = aListener;
    }
}
