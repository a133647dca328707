/*
 * Common state for a channel between a local and a remote name: an active socket for current
 * traffic and a backup socket that can replace it. start2 records the names, calls the subclass's
 * initializeChannel and then starts a BackupSocketMaintainer thread. That thread reads lines from
 * the backup socket and passes each to handleMessage until closed is set. setBackupSocket builds
 * the reader and writer the maintainer reads through, and isReady promotes a connected backup
 * socket to active. The static methods join and parseList convert between a collection of ids and
 * a comma-separated string.
 */
package com.rennelor.comm.platform.channel;

import com.rennelor.comm.platform.CommPlatform;
import com.rennelor.comm.platform.channel.exceptions.ChannelException;
import com.rennelor.comm.platform.session.SessionEndpoint;
import com.rennelor.comm.platform.session.SessionMessage;
import com.rennelor.comm.platform.session.SessionMessageString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseChannel implements Channel {
  static Log logger = LogFactory.getLog(BaseChannel.class);
  protected SessionEndpoint session = null;
  protected Socket activeSocket;
  protected Socket backupSocket;
  protected BufferedReader reader;
  protected PrintWriter writer;
  /**
   * volatile so the maintainer thread sees a close from another thread; it is the only way that
   * loop ends.
   */
  protected volatile boolean closed = false;
  boolean sendDescription;
  Collection peerIds;
  /**
   * Separator for join and parseList; parseList passes it to String.split, which treats it as a
   * regular expression.
   */
  public static String DELIMITER = ",";

  public void setSession(SessionEndpoint endpoint) {
    session = endpoint;
  }

  public abstract String getType();

  public abstract int getTypeId();

  abstract void createBackupSocket();

  public abstract void cancelCall(String reason);

  public void setSendDescription(boolean value) {
    sendDescription = value;
  }

  public void setPeerIds(Collection ids) {
    peerIds = ids;
  }

  /**
   * Trims each item and joins with DELIMITER, then drops the trailing delimiter: {" a", "b "}
   * gives "a,b", and an empty collection gives "". Each item must be a String or the cast fails.
   */
  public static String join(Collection items) {
    String result = "";
    for (Iterator iterator = items.iterator(); iterator.hasNext();) {
      String item = (String) iterator.next();
      result += item.trim() + DELIMITER;
    }
    if (result.length() > 0 && result.substring(result.length() - 1).equals(DELIMITER))
      result = result.substring(0, result.length() - 1);

    return result;
  }

  /**
   * Splits into a TreeSet, so the result is sorted and duplicates collapse: "b,a,b" gives [a, b].
   * Parts are not trimmed, and String.split drops trailing empty parts, so "a,b," also gives [a,
   * b].
   */
  public static Collection parseList(String text) {
    Collection set = new TreeSet();
    String[] parts = text.split(DELIMITER);
    for (int i = 0; i < parts.length; i++)
      set.add(parts[i]);

    return set;
  }

  protected Thread mainThread = null;
  protected Thread maintainerThread = null;
  protected String remoteName;
  protected String localName;
  private CommPlatform platform = null;

  public void setPlatform(CommPlatform commPlatform) {
    platform = commPlatform;
  }

  public CommPlatform getPlatform() {
    return platform;
  }

  public BaseChannel(CommPlatform commPlatform) {
    platform = commPlatform;
  }

  public final Socket getSendSock() {
    return activeSocket;
  }

  public final void closeActiveSocket() {
    if (activeSocket != null)
      try {
        activeSocket.close();
      } catch (IOException e) {
        e.printStackTrace();
      }

  }

  /**
   * The receive side is the backup socket, the one the maintainer reads from.
   */
  public final Socket getRecvSock() {
    return backupSocket;
  }

  /**
   * The reader and writer change along with the socket, and null clears both, which leaves the
   * maintainer idle. If opening a stream fails, the socket is kept but the reader or writer may
   * keep the earlier socket's streams.
   */
  public final void setBackupSocket(Socket socket) {
    backupSocket = socket;
    if (socket != null)
      try {
        reader = new BufferedReader(new InputStreamReader(backupSocket.getInputStream()));
        writer = new PrintWriter(backupSocket.getOutputStream());
      } catch (IOException e) {
        e.printStackTrace();
      }
    else {
      reader = null;
      writer = null;
    }
  }

  /**
   * When the backup socket is connected it becomes the active one and the backup slot empties, so
   * a second call returns false until a new backup is set. The reader and writer still point at
   * the promoted socket's streams.
   */
  public final boolean isReady() {
    if (backupSocket == null || backupSocket.isConnected() == false)
      return false;

    activeSocket = backupSocket;
    backupSocket = null;
    return true;
  }

  /**
   * initializeChannel runs on the caller's thread and may throw before the maintainer thread is
   * started.
   */
  public void start2(String remote, String local) throws InterruptedException, ChannelException {
    remoteName = remote;
    localName = local;

    initializeChannel();

    maintainerThread = new Thread(new BackupSocketMaintainer(), "ChannelBackupSocketMaintainer");
    maintainerThread.start();
  }

  abstract void handleMessage(SessionMessage message);

  public String getRemoteName() {
    return remoteName;
  }

  public String getLocalName() {
    return localName;
  }

  public void setMainThread(Thread thread) {
    mainThread = thread;
  }

  /**
   * Polls: with no connected backup it sleeps 1 s, and with a socket but no reader it sleeps 100
   * ms. A null line, from end of stream or a swallowed read error, also sleeps 100 ms and retries.
   * An interrupt ends the loop only when closed is set.
   */
  class BackupSocketMaintainer implements Runnable {
    public void run() {
      while (closed == false) {
        String line = null;
        if (backupSocket != null && backupSocket.isConnected()) {
          if (reader == null)
            try {
              Thread.sleep(100);
              continue;
            } catch (InterruptedException e) {
              if (closed)
                return;
              continue;
            }
          try {
            line = reader.readLine();
          } catch (IOException e) {
          }
          if (line == null) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              if (closed)
                return;
            }
            continue;
          }

          logger.info("ChannelBackupSocketMaintainer get the message: " + line);

          handleMessage(new SessionMessageString(line));
        } else {
          try {
            Thread.sleep(1000);

          } catch (InterruptedException e) {
            if (closed)
              return;
          }
        }
      }
    }
  }

  public String toString() {
    return getType() + "Channel:" + getLocalName() + "--->" + getRemoteName() + "active:" + activeSocket + " backup:" + backupSocket;

  }
}
