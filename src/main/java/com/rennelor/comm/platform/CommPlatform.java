package com.rennelor.comm.platform;

import com.rennelor.comm.platform.channel.AbstractChannelDaemon;
import com.rennelor.comm.platform.channel.ChannelManager;
import com.rennelor.comm.platform.session.MagicCall;
import com.rennelor.comm.platform.session.MagicSession;
import com.rennelor.comm.platform.session.MagicSessionListener;
import com.rennelor.comm.platform.session.SampleSessionListener;
import com.rennelor.comm.platform.session.SessionManager;
import com.rennelor.comm.platform.session.exceptions.MagicSessionException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the primary class for developer using the Communication Platform.
 *
 */
public class CommPlatform implements CommPlatformListener, CommPlatformPeerStatusListener {

    static Log log = LogFactory.getLog(CommPlatform.class);
    private String userName;
    private String userHome;
    /**
     * Both managers stay null until boot() creates them. Their getters return null before that,
     * and setMagicSessionListener, shutdown, queryPeerStatus and createSession all need boot() to
     * have run first.
     */
    private ChannelManager channelManager = null;
    private SessionManager sessionManager = null;

    private boolean booted = false;
    private String jxtaHome;
    private String rennelorHomeDir = ".rennelor";
    /**
     * Defaults to this platform, whose onPeerStatusChange only logs the message.
     */
    private CommPlatformPeerStatusListener peerStatusListener = this;

    public String getJxtaHome() {
        return jxtaHome;
    }

    /**
     * Returns the directory worked out in the constructor. It is made absolute only when
     * rennelor.home is given; otherwise it is user.home plus ".rennelor".
     */
    public String geteerayHomeAbsoluteDir() {
        return rennelorHomeDir;
    }


    /**
     * Developer should not use "new CommPlatform()" to create object.
     * Use "createCommPlatform()" instead.
     */
    public CommPlatform() throws Exception {
        // Always throws, so the only usable instance comes from the two-argument constructor or
        // from createCommPlatform.
        throw new Exception("should use createCommPlatform(String username, Properties props)!");
    }

    /**
     * Developer should use "createCommPlatform(String username, Properties props)" to create object.
     */
    public CommPlatform(String username, Properties props) {
        if (this.userName == null) {
            this.userName = username;
        }
        //derive the home directories and the system property JXTA_HOME from the given properties
        String prop_rennelorHomeDir = null;
        if (props != null) {
            userHome = props.getProperty("user.home");
            prop_rennelorHomeDir = props.getProperty("rennelor.home");

            // copy selected properties to system properties so that JXTA picks up the configuration
            copyPropertyToSystem(props, com.rennelor.comm.platform.channel.DirectChannelDaemon.PORTS_PROPERTY);

            copyPropertyToSystem(props, com.rennelor.comm.platform.channel.RelayChannelDaemon.portsKey);
            copyPropertyToSystem(props, com.rennelor.comm.platform.channel.RelayChannelDaemon.uriKey);
            copyPropertyToSystem(props, com.rennelor.comm.platform.channel.RelayChannelDaemon.bufferSizeKey);

            copyPropertyToSystem(props, com.rennelor.comm.platform.channel.P2PChannelDaemon.tcpPortKey);
            copyPropertyToSystem(props, com.rennelor.comm.platform.channel.P2PChannelDaemon.httpPortKey);
            copyPropertyToSystem(props, com.rennelor.comm.platform.channel.P2PChannelDaemon.rendezvousUriKey);
            copyPropertyToSystem(props, com.rennelor.comm.platform.channel.P2PChannelDaemon.relayUriKey);
            copyPropertyToSystem(props, com.rennelor.comm.platform.channel.P2PChannelDaemon.peerNameKey);
            copyPropertyToSystem(props, com.rennelor.comm.platform.channel.P2PChannelDaemon.jxtaHomeKey);
            copyPropertyToSystem(props, com.rennelor.comm.platform.channel.P2PChannelDaemon.multicastKey);
            copyPropertyToSystem(props, com.rennelor.comm.platform.channel.P2PChannelDaemon.configModeKey);
            copyPropertyToSystem(props, com.rennelor.comm.platform.channel.P2PChannelDaemon.advertisementExpirationKey);

            // A user.home in props wins over the JVM's own user.home.
            if (userHome == null)
                userHome = System.getProperty("user.home");
            // Example: user.home "/home/u" with no rennelor.home gives "/home/u/.rennelor". A relative
            // rennelor.home is resolved against the working directory.
            if (prop_rennelorHomeDir == null) {
                rennelorHomeDir = userHome + File.separator + rennelorHomeDir;
            } else {
                rennelorHomeDir = new File(prop_rennelorHomeDir).getAbsolutePath();
            }
            // An explicit JXTA home is used as given, not made absolute. Example default:
            // "/home/u/.rennelor/.jxta".
            jxtaHome = props.getProperty(com.rennelor.comm.platform.channel.P2PChannelDaemon.jxtaHomeKey);
            if (jxtaHome == null)
                jxtaHome = rennelorHomeDir + File.separator + ".jxta";
        } else {
            // With null props, the same defaults apply as when every key is missing.
            userHome = System.getProperty("user.home");
            rennelorHomeDir = userHome + File.separator + rennelorHomeDir;
            jxtaHome = rennelorHomeDir + File.separator + ".jxta";
        }

        // Always set, replacing any earlier JXTA_HOME for the whole JVM.
        System.setProperty("JXTA_HOME", jxtaHome);
    }

    /**
     * Return a channel manager of the Communication Platform
     *
     * @return channel manager
     */
    public ChannelManager getChannelManager() {
        return channelManager;
    }

    /**
     * Return a session manager of the Communication Platform
     *
     * @return session manager
     */
    public SessionManager getSessionManager() {
        return sessionManager;
    }

    /**
     * Tell the session manager what the MagicSessionListener is.
     *
     * @param l listener for calls and sessions
     */
    public void setMagicSessionListener(MagicSessionListener l) {
        sessionManager.setSessionListener(l);
    }

    /**
     * A missing key leaves any existing system property of that name unchanged. It does not clear
     * it.
     */
    private void copyPropertyToSystem(Properties props, String key) {
        String val = props.getProperty(key);
        if (val != null) {
            System.setProperty(key, val);
        }
    }

    /**
     * Create an instance of the Communication Platform
     *
     * @param username
     * @return new object of the CommPlatform
     */
    public static CommPlatform createCommPlatform(String username, Properties props) {
        return new CommPlatform(username, props);
    }

    /**
     * Checks the license for the given level, then starts the channel manager and the session manager.
     *
     * @throws Exception if the platform has been booted already
     */
    public void boot(String level) throws Exception {
        // Only one boot per instance. booted is set last, so if the license check or a manager
        // creation throws, boot() can be called again.
        if (booted) {
            throw new Exception("Zentrio Communication Platform has been booted already!");
        }
        log.info("Checking license in the beginning....");
        // This runs before any manager exists, so an exception here leaves nothing started.
        com.rennelor.util.ActionRouter.route(userName, level);
        log.info("Start booting up Zentrio Communication Platform... Buckle up your seat belt and enjoy~~~:");
        channelManager = ChannelManager.create(this);
        // Registers this platform so channel-manager events reach onCommPlatformEvent. That method
        // then forwards them to the static listener.
        channelManager.setListener(this);
        sessionManager = SessionManager.create(this);
        booted = true;
    }

    public void shutdown() {
        // booted is left true, so this instance cannot be booted again after shutdown.
        channelManager.stopDaemons();
    }

    /**
     * Return the user name
     *
     * @return userName
     */
    public String getUserName() {
        // A null name only prints a stack trace. The caller still gets null back.
        if (userName == null) {
            try {
                throw new Exception("Zentrio Communication Platform not booted yet!");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this.userName;
    }

    void setUserName(String un) {
        this.userName = un;
    }

    /**
     * Send status query message to the designated peer through every channel daemon.
     *
     * @param peerName peer user name
     */
    public void queryPeerStatus(String peerName) {
        // The request goes out once per registered daemon. Null daemon entries are skipped.
        Collection<AbstractChannelDaemon> daemons = channelManager.getDaemons().values();
        //request peer status for all daemons
        for (AbstractChannelDaemon d : daemons) {
            if (d != null)
                d.handleRequest(peerName);
        }
    }

    /**
     * Collection version of queryPeerStatus(String peerName)
     *
     * @param userNames
     */
    public void queryPeerStatus(Collection userNames) {
        // The collection is raw. Any element that is not a String fails the cast with
        // ClassCastException.
        for (Iterator it = userNames.iterator(); it.hasNext();) {
            String name = (String) it.next();
            queryPeerStatus(name);
        }
    }

    /**
     * Create a session for the given call.
     *
     * @param call MagicCall
     * @return MagicSession
     * @throws MagicSessionException
     */
    public MagicSession createSession(MagicCall call) throws MagicSessionException {
        // A session listener must be set first. Without one, no session is created.
        if (sessionManager.getSessionListener() == null) {
            throw new MagicSessionException("Must call CommPlatform.setMagicSessionListener() before calling createSession()...");
        }
        // The call's own participant collection is changed in place. The local user is added once,
        // without duplicates, so the collection must support add.
        Collection users = call.getParticipants();
        //put myself in the participnat list
        if (!users.contains(userName))
            users.add(userName);
        return sessionManager.createSession(userName, call, true, userName);
    }

    /**
     * Created a session with specified id.
     * @param call MagicCall
     * @param sessionId String
     * @return MagicSession
     * @throws MagicSessionException
     */
    public MagicSession createSession(MagicCall call, String sessionId) throws MagicSessionException {
        // Same rules as createSession(MagicCall), but the session id comes from the caller.
        if (sessionManager.getSessionListener() == null) {
            throw new MagicSessionException("Must call CommPlatform.setMagicSessionListener() before calling createSession()...");
        }
        Collection users = call.getParticipants();
        //put myself in the participnat list
        if (!users.contains(userName))
            users.add(userName);
        return sessionManager.createSessionWithId(userName, call, true, userName, sessionId);
    }

    public void onCommPlatformEvent(int eventCode) {
        // This runs for every event code. The code is passed on only if a static listener has been
        // set; otherwise the event is dropped.
        log.info("Zentrio Communication Platform is booted!!!");
        if (commPlatformListener != null)
            commPlatformListener.onCommPlatformEvent(eventCode);
    }

    public void setPeerStatusListener(CommPlatformPeerStatusListener peerStatusListener) {
        this.peerStatusListener = peerStatusListener;
    }

    public CommPlatformPeerStatusListener getPeerStatusListener() {
        return peerStatusListener;
    }

    /**
     * Static, so one listener is shared by every CommPlatform in the JVM.
     */
    static CommPlatformListener commPlatformListener = null;

    public static void setCommPlatformListener(CommPlatformListener commPlatformListener) {
        CommPlatform.commPlatformListener = commPlatformListener;
    }

    public static CommPlatformListener getCommPlatformListener() {
        return commPlatformListener;
    }

    /**
     * args[0] is the local user name and is required. "user_alpha" places a call to "user_beta",
     * and every other name only waits for calls.
     */
    public static void main(String[] args) {


        final CommPlatform platform = CommPlatform.createCommPlatform(args[0], null);
        log.debug("aaaaaaaaaaaa");
        // Shared monitor between the callbacks and the main thread. notify wakes a single waiter.
        final String lock = "lock";

        platform.setCommPlatformListener(new CommPlatformListener() {

            public void onCommPlatformEvent(int eventCode) {
                log.debug("in onCommPlatformEvent:" + eventCode);
                if (eventCode == CommPlatformEvent.CommPlatformBootedEvent) {
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            }
        });
        //block here to wait for the eventCode CommPlatformBootedEvent
        try {
            synchronized (lock) {
                // Booting under the lock: the booted event's notify waits until this thread waits.
                platform.boot("P");
                // Blocks until the booted event arrives. If interrupted, it carries on silently.
                lock.wait();
            }
        } catch (InterruptedException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }

        ;


        SampleSessionListener listener = new SampleSessionListener() {

            @Override
            public void onIncomingCall(MagicCall call) {
                log.debug("getting incoming call:" + call);
            }

            ;

            @Override
            public void afterSessionOpen(final MagicSession s) {
                // Wakes the user_alpha main thread waiting for its session to open.
                synchronized (lock) {
                    lock.notify();
                }
                log.debug("session is open");
                // Sends one message every 10 s until the session closes.
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        int i = 0;
                        while (!s.isSessionClosed()) {
                            s.sendMessage("periodic test message from " + s.getMyName() + " #" + i++);
                            try {
                                Thread.sleep(10 * 1000);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                };
                t.start();
                if (s.getMyName().equals("user_gamma")) {
                    s.sendMessage("this is a test from user_gamma");

                    synchronized (lock) {
                        try {
                            // Waits up to 3 s, or until notified, before sending the file.
                            lock.wait(3000);
                        } catch (InterruptedException e) {
                        }
                    }
                    ;

                    try {
                        s.sendSingleFile("yummybay001.jpg", true);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (s.getMyName().equals("user_beta")) {
                    s.sendMessage("this is a test from user_beta");
                    synchronized (lock) {
                        try {
                            // Waits up to 10 s before sending the file, then about 10 s more
                            // before closing the session.
                            lock.wait(10000);
                        } catch (InterruptedException e) {
                        }
                    }
                    ;

                    try {
                        s.sendSingleFile("aa.JPG", " paste the picture");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                    }
                    ;
                    s.closeSession();
                }
            }
        };
        platform.setMagicSessionListener(listener);

        if (args[0].equals("user_alpha")) {
            Vector participants = new Vector();
            participants.add("user_beta");
            MagicCall call = new MagicCall("user_alpha", participants, "calling test......");
            MagicSession session = null;
            try {
                synchronized (lock) {
                    // Opening under the lock: afterSessionOpen's notify waits until this thread waits.
                    try {
                        session = platform.createSession(call);
                        session.openSession();
                    } catch (MagicSessionException e) {
                        e.printStackTrace();
                        return;
                    }
                    // Waits for afterSessionOpen to signal that the first session is open.
                    lock.wait();
                }
            } catch (InterruptedException e) {
            }
            ;
            log.debug("here sending messages.................");
            session.sendMessage("this is a test from user_alpha");
            synchronized (lock) {
                try {
                    lock.wait(3000);
                } catch (InterruptedException e) {
                }
            }
            ;

            try {
                session.sendSingleFile("friend.JPG", true);
            } catch (IOException e) {
                e.printStackTrace();
            }
            log.debug("~~~~~~~~~~creating new session~~~~~~~~");
            try {
                // A 20 s pause before the second call.
                Thread.sleep(20 * 1000);
            } catch (InterruptedException e) {
            }

            // The replacement listener only logs incoming calls. It does not signal the lock or
            // send anything.
            platform.setMagicSessionListener(new SampleSessionListener() {

                @Override
                public void onIncomingCall(MagicCall call) {
                    log.debug("getting incoming call:" + call);
                }

                ;
            });
            participants = new Vector();
            participants.add("user_beta");
            MagicCall call2 = new MagicCall("user_alpha", participants, "calling test #2......");
            session = null;
            try {
                session = platform.createSession(call2);
                session.openSession();
            } catch (MagicSessionException e) {
                e.printStackTrace();
            }

        } else if (args[0].equals("user_beta")) {
        }
    }

    /**
     * Default handler used until setPeerStatusListener replaces it.
     */
    public void onPeerStatusChange(String msg) {
        log.debug("CommPlatform default PeerStatusListener.onPeerStatusChange:" + msg);
    }


}
