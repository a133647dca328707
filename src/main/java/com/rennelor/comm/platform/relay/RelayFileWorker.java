/*
 * Pairs a sending and a receiving client of the relay server and pumps one file between their
 * sockets. A receiver worker enters itself in the shared file map under its user's name and idles
 * until a sender worker finds it there, takes its socket and sets it closed. The sender then joins
 * the receiver, so READY is written before anything else. Next it forwards the header, the
 * receiver's one-line answer and, when the file is not yet complete there, the raw bytes. The
 * sender's thread owns and closes both sockets once its peer stops sending.
 */
package com.rennelor.comm.platform.relay;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The dispatcher's half of a relayed file. A RECEIVER worker registers its socket in the file
 * receivers under its user's name and tells its client READY once a sender takes it. A SENDER
 * worker takes the receiver's socket and passes on the header (file name, sender, length), the
 * receiver's answer (the length it has already) and then the bytes, until the sender closes.
 */
class RelayFileWorker extends Thread
{
    static Log log = LogFactory.getLog(RelayFileWorker.class);

    String userName;
    /**
     * For a sender, the name of the receiver.
     */
    String receiverName;
    Socket socket;
    Socket peerSocket;
    /**
     * For a sender, the files in transfer, one entry per sending user.
     */
    Vector userMap;
    /**
     * Receiver name to its waiting receiver worker; senders and receivers share the same map and
     * lock on it.
     */
    HashMap fileMap;
    boolean usesUserMap = false;
    /**
     * Volatile because the sender's thread sets it while the receiver's thread polls it.
     */
    volatile boolean closed = false;
    /**
     * The streams the dispatcher read the registration with: lines it has buffered are read here.
     */
    BufferedReader reader;
    PrintWriter writer;

    public void run()
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(RelayServerDispatcher.getBufferSize());
            PrintStream ps = new PrintStream(baos);
            if (usesUserMap)
            {
                // Polls every 100 ms for up to timeoutSeconds * 10 steps; if none appears,
                // receiver stays null, the next call throws and the general handler disconnects
                // the sender.
                RelayFileWorker receiver = (RelayFileWorker) fileMap.get(receiverName);
                // the receiver may register a moment after the sender
                for (int i = 0; receiver == null && i < RelayServerDispatcher.timeoutSeconds * 10; i++)
                {
                    sleep(100);
                    receiver = (RelayFileWorker) fileMap.get(receiverName);
                }
                synchronized (fileMap)
                {
                    // Taken out at once so a second sender to the same user cannot claim the same
                    // receiver socket.
                    fileMap.remove(receiverName);
                }

                peerSocket = receiver.getSocket();
                // Ends the receiver's wait loop; from here on the receiver's socket belongs to
                // this thread.
                receiver.setClosed(true);

                // the receiver's READY goes out before the header
                receiver.join();

                log.info("getting socket for "+receiverName+" socket is "+peerSocket);
                DataOutputStream dout = new DataOutputStream(socket.getOutputStream());

                log.info("here.......in sender");
                byte b[] = new byte[RelayServerDispatcher.getBufferSize()];
                int bytesRead = 0, bytesTot = 0, count = 0;
                log.info("here.......in sender1");

                // the header's lines may already sit in the registration reader
                BufferedReader bInp = reader;
                String line;
                String fileName = (line = bInp.readLine()).trim();
                log.info("file name is "+fileName);
                String fileSender = (line = bInp.readLine()).trim();
                log.info("file sender is "+fileSender);
                String fileLen = (line = bInp.readLine()).trim();
                log.info("file length is "+fileLen);
                // Lines are trimmed and rebuilt with CRLF in UTF-8, the form the client's worker
                // reads back line by line.
                byte header[] = (fileName + "\r\n" + fileSender + "\r\n" + fileLen + "\r\n").getBytes("UTF-8");
                DataOutputStream dos = new DataOutputStream(peerSocket.getOutputStream());
                dos.write(header);
                log.info("writing "+header.length+" bytes");
                dos.flush();

                byte temp[] = new byte[RelayServerDispatcher.getBufferSize()];
                DataInputStream reqDis = new DataInputStream(peerSocket.getInputStream());
                // A single read takes whatever the receiver has answered so far; its first line is
                // the length it already holds, and all bytes read go on to the sender unchanged.
                int replyRead = reqDis.read(temp, 0, RelayServerDispatcher.getBufferSize());
                bInp = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(temp)));
                line = bInp.readLine();
                String currLen = line.trim();
                log.info("file current length at client side is "+currLen);
                dout.write(temp, 0, replyRead);

                // Example: header length 2048 and answer "0" gives 0 < 2048, so the bytes are
                // relayed; an answer of "2048" skips the copy and just closes. A length beyond int
                // range throws and ends in disconnect.
                if (Integer.parseInt(currLen) < Integer.parseInt(fileLen))
                {
                    reqDis = new DataInputStream(socket.getInputStream());
                    // Runs until the sender closes its side or stops sending, since read then
                    // returns -1 or 0.
                    while ((bytesRead = reqDis.read(b, 0, RelayServerDispatcher.getBufferSize())) > 0)
                    {
                        dos.write(b, 0, bytesRead);
                        dos.flush();
                        log.info("writing "+(bytesRead)+" bytes");
                        bytesTot += bytesRead;
                        log.info("#"+count++ +" buf[0]"+b[0]+"read:"+bytesRead+" total:"+bytesTot);
                    }

                    dos.flush();
                }
                synchronized (userMap)
                {
                    userMap.remove(userName);
                }
                peerSocket.close();
                socket.close();
            }

            else
            {
                DataOutputStream dout = new DataOutputStream(socket.getOutputStream());
                PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                // Checks every 200 ms; only the sender that claims this worker can end the wait.
                while (closed == false)
                {
                    log.debug("\n"+userName+" wait in file recv thread......"+socket+" thread is "+this.toString());
                    log.debug(new Boolean(socket.isConnected()));
                    sleep(200);
                }
                // The receiver's thread ends here without closing the socket, because the sender
                // now relays on it and closes it.
                out.println("READY");
                out.flush();

            }
        }
        catch (SocketException e)
        {
            log.info("file recv relay thread Client disconnected..."+userName);
            disconnect();
        }
        catch (Exception et)
        {
            // Any failure, including a missing receiver or an unparsable length, ends in the same
            // cleanup as a lost client.
            et.printStackTrace(System.err);
            disconnect();
        }
    }

    /**
     * A sender from user to the receiver receiverName.
     */
    RelayFileWorker(String user, String receiverName, Socket socket, Vector userMap, HashMap fileMap)
    {
        super("RelayFileWorker");
        this.userName = user;
        this.receiverName = receiverName;
        this.socket = socket;
        this.userMap = userMap;
        this.fileMap = fileMap;
        usesUserMap = true;
        // Marks this user as sending; the entry goes when the transfer ends or the worker
        // disconnects.
        synchronized (userMap)
        {
            userMap.add(user);
        }
    }

    /**
     * A receiver for userName.
     */
    RelayFileWorker(String userName, Socket socket, HashMap fileMap)
    {
        super("RelayFileWorker");
        this.userName = userName;
        this.socket = socket;
        this.fileMap = fileMap;
        synchronized (fileMap)
        {
            // A later receiver of the same user replaces an earlier one that no sender has claimed
            // yet.
            fileMap.put(userName, this);
        }
    }

    void setReceiverStreams(BufferedReader reader, PrintWriter writer)
    {
        this.reader = reader;
        this.writer = writer;
    }

    /**
     * Senders keep their streams in the same fields as receivers; the sender path reads the header
     * through reader.
     */
    void setSenderStreams(BufferedReader reader, PrintWriter writer)
    {
        setReceiverStreams(reader, writer);
    }

    Socket getSocket()
    {
        return socket;
    }

    void setClosed(boolean closed)
    {
        this.closed = closed;
    }

    void disconnect()
    {
        try
        {
            socket.close();
        }
        catch (java.io.IOException e)
        {
        }
        if (userMap != null)
        {
            synchronized (userMap)
            {
                userMap.remove(userName);
            }
        }
        synchronized (fileMap)
        {
            // The two-argument remove drops the entry only while it still maps to this worker, so
            // a newer receiver of the same name stays.
            fileMap.remove(userName, this);
        }
    }
}
