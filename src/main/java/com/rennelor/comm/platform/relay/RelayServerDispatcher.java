/*
 * Runs a relay service that opens one listening socket per configured port, each watched by its
 * own dispatcher thread that hands every accepted connection to a new ClientHandler thread.
 * Settings come from system properties read in loadConfig, and the static collections built by
 * initMaps are shared by all dispatchers and handlers, so initMaps has to run before any
 * dispatcher starts. A handler first writes the dispatcher id and version, then reads a line
 * protocol: either a QUERY request, or a client id line holding the daemon id, a version line, an
 * operation and, for OP and FILE, a peer name and a role. OP attaches the socket to a per-session
 * RelayServerInstance keyed by peer name, FILE hands it to a RelayFileWorker, and PRINTSTATS
 * writes counters back. The stats command of main plays that client role against the first port.
 */
package com.rennelor.comm.platform.relay;

import com.rennelor.comm.platform.channel.RelayChannelDaemon;
import com.rennelor.comm.platform.util.PortListParser;
import com.rennelor.util.LogHelper;
import com.rennelor.util.net.SocketConnector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RelayServerDispatcher implements Runnable
{
    static Log log = LogFactory.getLog(RelayServerDispatcher.class);

    /**
     * Fallback used whenever the BufferSize property is missing or not an integer.
     */
    public static int DEFAULT_BUFFER_SIZE = 16384;
    public static int DEFAULT_PORT = 6666;
    public static String DEFAULT_PORTS = "80,443,25,143,7001,"
            + "6666,5555,9090,1234,3210";
    public static String DISPATCHER_ID = "RENNELOR.SKYSEA.RELAY_DISPATCHER";

    public static String version = "1.0";
    /**
     * Used by the stats client in main as a connect timeout, multiplied by 1000 into milliseconds.
     */
    public static int timeoutSeconds = 10;
    /**
     * Shared by every dispatcher and handler; created by initMaps and passed to each
     * RelayFileWorker, and only their sizes are read here, in printStats.
     */
    static Vector transferringFiles = null;
    static HashMap fileReceivers = null;
    /**
     * Maps a session (peer) name to its RelayServerInstance; access in this class is synchronized
     * on the map itself.
     */
    static HashMap serverInstances = null;

    /**
     * Filled by loadConfig from the ServerPort property; main starts one dispatcher per entry, and
     * the stats command only uses entry 0.
     */
    private static int[] ports;
    private static int bufferSize = DEFAULT_BUFFER_SIZE;
    /**
     * Four octets of a dotted IPv4 ListenAddress, rebuilt on every loadConfig call.
     */
    private static byte[] listenAddressBytes;
    static String listenAddress;

    ServerSocket serverSocket;
    private Thread thread = null;
    /**
     * Indexed like ports; a slot stays null when its port could not be bound.
     */
    static ServerSocket serverSockets[];
    private static RelayServerDispatcher[] dispatchers;
    /**
     * Static, so one stop call clears it for all dispatchers; each other loop only notices after
     * its next accept returns or fails.
     */
    private static boolean running = false;
    /**
     * Stays null when ListenAddress is unset, and a ServerSocket given a null address listens on
     * all local addresses.
     */
    private static InetAddress bindAddress = null;

    private static void loadConfig()
    {
        ports = PortListParser.parse(System.getProperty("ServerPort"));
        // Builds a space-separated list for the log, e.g. ports {80, 443} give " 80 443 ".
        String portStr = " ";
        for (int i = 0; i < ports.length; i++)
        {
            portStr = portStr + ports[i] + " ";
        }
        log.info("There are "+ports.length +" ports specified:"+portStr );
        try
        {
            // Integer.parseInt throws NumberFormatException for a null value too, so a missing
            // property also lands in the fallback.
            bufferSize = Integer.parseInt(System.getProperty("BufferSize"));
        }
        catch (Exception e1)
        {
            bufferSize = DEFAULT_BUFFER_SIZE;
        }
        listenAddressBytes = new byte[4];
        listenAddress = System.getProperty("ListenAddress");

        if (listenAddress != null && listenAddress.length() != 0)
        {
            // Each dotted token is cast to a byte, so 192 is stored as -64, which getByAddress
            // reads back as the same unsigned octet.
            StringTokenizer st = new StringTokenizer(listenAddress, ".");
            int i = 0;
            while (st.hasMoreTokens())
            {
                try
                {
                    listenAddressBytes[i++] = (byte) Integer.parseInt(st.nextToken());
                }
                catch (NumberFormatException e1)
                {
                    // A non-numeric token ends the whole process with exit code -1.
                    LogHelper.fatal("ListenAddress "+listenAddress+" is not valid!");
                    e1.printStackTrace(System.err);
                    System.exit(-1);
                }
            }
            try
            {
                // getByAddress builds the address from the raw bytes without any name lookup.
                bindAddress = InetAddress.getByAddress(listenAddressBytes);
            }
            catch (UnknownHostException e1)
            {
                LogHelper.fatal("Unknown Host: "+listenAddress+" please verify!");
                e1.printStackTrace(System.err);
                System.exit(-1);
            }
        }

    }

    /**
     * Null until main handles "start"; entries for ports that failed to bind are null.
     */
    public static RelayServerDispatcher[] getDispatchers()
    {
        return dispatchers;
    }

    /**
     * @param ss 所用的server socket，通过其产生连接
     */
    public RelayServerDispatcher(ServerSocket ss)
    {
        serverSocket = ss;
    }

    /**
     * Sets running to true as well, which every accept loop in run depends on, so this must come
     * before start is called on any dispatcher.
     */
    static void initMaps()
    {
        serverInstances = new HashMap();
        transferringFiles = new Vector();
        fileReceivers = new HashMap();
        running = true;
    }

    void start()
    {
        // The accept loop in run executes on this named thread.
        thread = new Thread(this, "RennelorRelayServerDispatcher");

        thread.start();
        log.info("RennelorRelayServerDispatcher v"+version+" is listening at "+serverSocket.getInetAddress()+":"+serverSocket.getLocalPort()+
                " and ready for accepting client connection...");
    }

    public static int getBufferSize()
    {
        return bufferSize;
    }

    /**
     * Returns null for an unknown session; the OP path calls this while already holding the same
     * monitor, which Java locks allow re-entering.
     */
    public RelayServerInstance getServerInstance(String sessionName)
    {
        synchronized (serverInstances)
        {
            return (RelayServerInstance) serverInstances.get(sessionName);
        }
    }

    public void run()
    {
        // Each connection gets its own unpooled thread; an IOException is only printed and the
        // loop goes on, so after stop closes the socket the failed accept lets the loop re-check
        // running.
        while (running)
        {
            try
            {
                Socket s = serverSocket.accept();

                new Thread(new ClientHandler(s, this)).start();
            }
            catch (IOException e1)
            {
                e1.printStackTrace(System.err);
            }
        }
    }
    
    public void onEvent(String info)
    {
        
    }

    /**
     * Builds a report of the session count, the session names and the two file counters, writes it
     * to out when out is not null, and always logs it.
     */
    public void printStats(PrintWriter out)
    {
        String stats = "\n" + "PRINTSTATS requested...\n"
                + "Connected clients: " + serverInstances.size() + "\n";

        String tmp = "";
        synchronized (serverInstances)
        {
            Iterator iter = serverInstances.keySet().iterator();
            while (iter.hasNext())
            {
                Object sessionName = iter.next();
                // Names are space-prefixed, e.g. sessions "a" and "b" give " a b".
                tmp = tmp + " " + sessionName;
            }
        }
        stats = stats + tmp + "\n";

        stats = stats + "# of transfering files: " + transferringFiles.size()
                + "\n";
        stats = stats + "# of file receivers registered: " + fileReceivers.size()
                + "\n";
        if (out != null) out.print(stats);

        log.info(stats);

    }

    private static void printUsage()
    {
        log.info("Usage: ");
        log.info("        RennelorRelayServerDispatcher <start|stop|stats> ");
    }

    /**
     * Clears the shared running flag and closes only this dispatcher's socket, ignoring close
     * errors.
     */
    public void stop()
    {
        running = false;
        try
        {
            serverSocket.close();
        }
        catch (IOException e1)
        {
        }
    }

    public static void main(String[] args)
    {
        // Configuration is read before any command is checked, since the stats command needs ports
        // and listenAddress too.
        loadConfig();
        if (args.length <= 0)
        {
            printUsage();
        }
        else
        {
            if (args.length == 1 && args[0].equalsIgnoreCase("start"))
            {
                loadConfig();
                dispatchers = new RelayServerDispatcher[ports.length];
                serverSockets = new ServerSocket[ports.length];
                initMaps();
                for (int i = 0; i < ports.length; i++)
                {
                    RelayServerDispatcher dispatcher = null;
                    dispatchers[i] = null;

                    ServerSocket ss = null;
                    serverSockets[i] = null;

                    try
                    {
                        // A backlog of -1 makes ServerSocket use its default queue length.
                        ss = new ServerSocket(ports[i], -1, bindAddress);
                    }
                    catch (BindException e1)
                    {
                        // A port already in use is skipped; the remaining ports still get
                        // dispatchers, and this slot stays null.
                        LogHelper.fatal("Ignoring the address already in use: "+bindAddress+" port:"+ports[i]);
                        continue;
                    }
                    catch (IOException e1)
                    {
                        e1.printStackTrace(System.err);
                        continue;
                    }
                    dispatcher = new RelayServerDispatcher(ss);
                    dispatcher.start();
                    dispatchers[i] = dispatcher;
                    serverSockets[i] = ss;
                }
            }
            // Only logs; nothing is contacted or closed here.
            if (args.length == 1 && args[0].equalsIgnoreCase("stop"))
            {
                log.info("RennelorRelayServerDispatcher instance is stopped successfully.");
            }
            if (args.length == 1 && args[0].equalsIgnoreCase("stats"))
            {
                //only read the first port for stats from dispatcher
                try
                {
                    Socket socket = SocketConnector.connect(listenAddress, ports[0], timeoutSeconds * 1000);
                    // The first two lines are the dispatcher id and version that every
                    // ClientHandler writes before reading anything.
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    String tmp = in.readLine();
                    log.info("Read value:"+tmp);
                    tmp = in.readLine();
                    log.info("Read value:"+tmp);
                    PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                    // The id line must contain the daemon id and a non-blank version must follow,
                    // or the handler drops the connection; PRINTSTATS then selects the stats
                    // reply.
                    out.println(RelayChannelDaemon.daemonId + " RelayServerStatus Requestor");
                    out.println("0.0");
                    out.println("PRINTSTATS");
                    out.flush();
                    log.info("PRINTSTATS request sent...");
                    String statsStr = null;
                    // Reads until end of stream, which comes when the handler closes the socket
                    // after printing the stats.
                    while ((statsStr = in.readLine()) != null)
                    {
                        log.info(statsStr);
                    }
                    out.close();
                    in.close();
                }
                catch (UnknownHostException e1)
                {
                    e1.printStackTrace(System.err);
                }
                catch (IOException e1)
                {
                    e1.printStackTrace(System.err);
                }
            }
        }
    }


    /**
     * 用于处理socket请求的内部类。
     * 
     */
    class ClientHandler implements Runnable
    {
        String peerName = null;
        String opType = null;
        String sender = null;

        Socket sock = null;
        RelayServerDispatcher dispatcher = null;

        public ClientHandler(Socket s, RelayServerDispatcher p)
        {
            sock = s;
            dispatcher = p;
        }

        public void run()
        {
            PrintWriter pw = null;

            try
            {
                // Auto-flush makes every println reach the peer at once, which matters because the
                // client waits on these lines.
                pw = new PrintWriter(sock.getOutputStream(), true);
                pw.println(DISPATCHER_ID);
                pw.println(version);
                
                //Protocol with the Client

                // a file's header comes in UTF-8 (BaseFileWorker)
                BufferedReader br = new BufferedReader(new InputStreamReader(sock.getInputStream(), "UTF-8"));
                String str = br.readLine();

                //QUERY, the peer and the asking user: answer the peer's address as seen here
                if ("QUERY".equalsIgnoreCase(str))
                {
                    // A QUERY carries two more lines: the session name being asked for, then the
                    // asking user, which is only logged.
                    RelayServerInstance queried = getServerInstance(br.readLine());
                    log.info("QUERY from " + br.readLine() + " answered for " + queried);
                    Socket peerSock = queried == null ? null : queried.getRecvSocket();
                    // Replies with the host address and port of the session's receive socket, or
                    // two empty lines when the session or socket is unknown.
                    pw.println(peerSock == null ? "" : peerSock.getInetAddress().getHostAddress());
                    pw.println(peerSock == null ? "" : String.valueOf(peerSock.getPort()));
                    sock.close();
                    return;
                }

                int c = 0;
                // Skips non-matching lines until one contains the daemon id, reading at most ten
                // more; e.g. a first line that already matches reads nothing extra.
                while (str != null && (str.indexOf(RelayChannelDaemon.daemonId) < 0) && c++ < 10) { str = br.readLine(); }

                // The version line must directly follow the id line found above.
                String versionStr = br.readLine();

                log.info("New client connected from "+sock+" client id:"+str+" version:"+versionStr);

                // Rejects the client when no id line was found within the skipped lines or the
                // version is blank.
                if (str == null || str.trim().equals("") || str.indexOf(RelayChannelDaemon.daemonId) < 0 || versionStr == null
                        || versionStr.trim().equals(""))
                {
                    log.info("Ignore the invalid client from "+sock);
                    sock.close();
                    return;
                }

                opType = br.readLine();
                if (opType == null || opType.trim().equals(""))
                {
                    sock.close();
                    return;
                }

                // PRINTSTATS needs no peer or role lines; the report is written and the socket
                // closed.
                if (opType.equalsIgnoreCase("PRINTSTATS"))
                {
                    printStats(pw);
                    pw.flush();
                    sock.close();
                    return;
                }

                peerName = br.readLine().trim();

                // Role line; SENDER and RECEIVER are the values acted on below.
                sender = br.readLine();

                log.info("opType:"+opType+" peername:"+peerName+" sender:"+sender);
                
                if (peerName == null || peerName.trim().equals("")) { sock.close(); return; }

                if (opType.equalsIgnoreCase("OP"))
                {
                    RelayServerInstance serverInstance;
                    // one user's SENDER and RECEIVER may register at once: one instance for both
                    synchronized (serverInstances)
                    {
                        serverInstance = getServerInstance(peerName);
                        // An instance that reports isConnected is shut down and replaced;
                        // otherwise the existing one is reused so the other role's socket can join
                        // it.
                        if (serverInstance != null && serverInstance.isConnected())
                        {
                            log.info("There is existing relay server instance "+serverInstance+" with both send/recv socks, trying to stop it!");
                            serverInstance.shutdown();
                            serverInstance = null;
                        }
                        if (serverInstance == null)
                        {
                            // The new instance is bound to this dispatcher, named after the peer
                            // and started before it is stored, so lookups only ever see a running
                            // instance.
                            serverInstance = new RelayServerInstance(dispatcher);
                            serverInstance.setSessionName(peerName);
                            serverInstance.startRunning();
                            serverInstance.start();

                            synchronized (serverInstances)
                            {
                                serverInstances.put(peerName, serverInstance);
                            }
                            log.info("Created new relay server instance "+serverInstance);
                        }
                        else
                        {
                            log.info("Using existing relay server instance "+serverInstance);
                        }
                    }

                    // Roles are crossed: a SENDER connection becomes the instance's receive socket
                    // and a RECEIVER's becomes its send socket; any other role attaches nothing
                    // but still gets the acknowledgement.
                    if (sender.equalsIgnoreCase("SENDER"))
                    {
                        serverInstance.setRecvSocket(sock);
                    }
                    else if (sender.equalsIgnoreCase("RECEIVER"))
                    {
                        serverInstance.setSendSocket(sock);
                        log.info(peerName+" is added into serverInstances "+serverInstance);
                    }

                    //确认收到对方的请求并告知对方连接当前已经被认可
                    pw.println(RelayChannelDaemon.receivedTag);
                    pw.flush();

                }
                else if (opType.equalsIgnoreCase("FILE"))
                {
                    RelayFileWorker worker = null;

                    if (sender.equalsIgnoreCase("SENDER"))
                    {
                        // A file sender sends one more line naming the intended receiver.
                        String receiver = br.readLine().trim();

                        // The sender's worker gets both shared collections, the receiver's only
                        // fileReceivers; the sender's streams are set with setReceiverStreams and
                        // the receiver's with setSenderStreams.
                        worker = new RelayFileWorker(peerName, receiver, sock, transferringFiles, fileReceivers);
                        worker.setReceiverStreams(br, pw);
                        log.info("Registered as file sender:"+peerName+" ---> "+receiver);
                    }
                    else if (sender.equalsIgnoreCase("RECEIVER"))
                    {

                        worker = new RelayFileWorker(peerName, sock, fileReceivers);
                        worker.setSenderStreams(br, pw);
                        log.info("Registered as file receiver:"+peerName);
                    }

                    // From here the worker owns the socket; this handler returns without closing
                    // it.
                    worker.start();

                }

            }
            catch (Exception e1)
            {
                // an I/O error, or a registration cut short: the socket goes with the handler
                e1.printStackTrace(System.err);
                // Close errors are ignored, since the handler is ending anyway.
                try
                {
                    sock.close();
                }
                catch (IOException e2)
                {
                }
            }
        }
    }
}
