/*
 * Base for a background daemon that holds named channels and keeps a connection alive. start3 sets
 * the running and active flags, starts a worker thread on run and schedules a timer that calls
 * healthCheck every CHECK_INTERVAL × TIME_UNIT_MS milliseconds, 300 × 1000 = 300 000 ms by
 * default. run calls the subclass's initialize once, tells the listener, then loops over
 * processChannel while running. stop cancels the timer, clears the flags, calls cleanup and
 * interrupts the worker, and restart is stop followed by start3. Per-user socket groups live in a
 * map guarded by the daemon's lock, and acceptPeer hands each accepted socket to serve, which is
 * empty in this class, on its own thread.
 */
package com.rennelor.comm.platform.channel;

import com.rennelor.comm.platform.CommPlatform;
import com.rennelor.comm.platform.CommPlatformListener;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractChannelDaemon implements Runnable {
  static Log logger = LogFactory.getLog(AbstractChannelDaemon.class);
  private CommPlatform platform;
  private String name;
  private String label;
  private int retryCount = 0;
  private Timer healthTimer = null;
  private Thread worker = null;
  /**
   * volatile so the loop in run, on the worker thread, sees stop clear it.
   */
  protected volatile boolean running = false;
  protected boolean ready = false;
  protected boolean healthy = false;
  /**
   * Channels keyed by the caller's string; putting an existing key replaces the earlier channel.
   */
  HashMap channels = new HashMap();
  /**
   * Consecutive failed health checks allowed before healthCheck marks the daemon inactive.
   */
  public static int MAX_RETRY_COUNT = 5000;
  /**
   * Seconds between health checks; times TIME_UNIT_MS it gives the timer delay and period.
   */
  public static int CHECK_INTERVAL = 300;
  public static int TIME_UNIT_MS = 1000;
  /**
   * Gates both processChannel in run and healthCheck in HealthCheckTask; markInactive clears it.
   */
  protected boolean active = false;
  ChannelDaemonListener listener = null;

  public void setPlatform(CommPlatform commPlatform) {
    platform = commPlatform;
  }

  public CommPlatform getPlatform() {
    return platform;
  }

  public abstract void handleRequest(String request);

  public void registerChannel(String key, BaseChannel channel) {
    channels.put(key, channel);
    logger.debug("channel:" + channel + " is registered");
  }

  public BaseChannel getChannel(String key) {
    return (BaseChannel) channels.get(key);
  }

  public void removeChannel(String key) {
    channels.remove(key);
  }

  public AbstractChannelDaemon(CommPlatform commPlatform) {
    setPlatform(commPlatform);
    retryCount = 0;
  }

  public String getName() {
    return name;
  }

  public String getLabel() {
    return label;
  }

  public AbstractChannelDaemon getSelf() {
    return this;
  }

  public void setLabel(String newLabel) {
    label = newLabel;
  }

  public abstract int getCheckInterval();

  public final void setName(String newName) {
    name = newName;
  }

  public final void markActive() {
    active = true;
  }

  public final void markInactive() {
    active = false;
    logger.info(name + " is inactive now! retry counter=" + retryCount);
  }

  abstract void cleanup();

  /**
   * The timer is cancelled first so no further health check re-initializes during shutdown. Next
   * come the flags, then cleanup, then an interrupt and a join capped at 500 ms, so stop does not
   * block on a worker stuck in processChannel.
   */
  public final void stop() {
    healthTimer.cancel();
    markInactive();
    synchronized (this) {
      running = false;
    }
    cleanup();
    if (worker != null) {
      worker.interrupt();
      try {
        worker.join(500);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      worker = null;
    }
  }

  public void setListener(ChannelDaemonListener daemonListener) {
    listener = daemonListener;
  }

  /**
   * running and active are set before the worker starts so run's loop does not exit at once; the
   * first health check fires one full period after start, not immediately.
   */
  public final void start3() {
    running = true;
    markActive();
    worker = new Thread(this, name);
    worker.start();
    healthTimer = new Timer();
    healthTimer.schedule(new HealthCheckTask(this), CHECK_INTERVAL * TIME_UNIT_MS, CHECK_INTERVAL * TIME_UNIT_MS);
  }

  /**
   * Runs on the worker thread. If initialize fails the thread ends with ready and active false and
   * the listener is not called. An InterruptedException from processChannel, such as stop's
   * interrupt, is logged and the loop re-checks running, so the thread ends only once running is
   * false.
   */
  public final void run() {
    if (initialize()) {
      ready = true;
      listener.onDaemonStarted(this);
      while (running)
        try {
          if (active)
            processChannel();
        } catch (InterruptedException e) {
          logger.debug(getName() + " is interrupted!!!!!");
          e.printStackTrace(System.err);
        }
    } else {
      logger.debug(getName() + " failed to start!!!");
      ready = false;
      active = false;
    }
  }

  abstract void connect() throws InterruptedException;

  abstract void refreshStatus();

  /**
   * Each failed check counts one retry, and a reconnect resets the count. After 5000 failures in a
   * row, about 5000 × 5 min, or 17 days, the daemon goes inactive and the timer task stops
   * checking. Until then a failed attempt leaves it active, so the next check tries again.
   */
  public final void healthCheck() {
    refreshStatus();
    if (!isConnected())
      logger.info("in HealthCheck TimerTask - healthcheck:" + getName() + " connected:" + isConnected());
    if (!isConnected()) {
      retryCount++;
      if (initialize()) {
        active = true;
        ready = true;
      } else {
        ready = false;
      }
      // Connection state is read again after initialize, so an initialize that succeeds but leaves
      // the daemon unconnected still counts towards MAX_RETRY_COUNT.
      if (isConnected())
        retryCount = 0;
      else if (retryCount >= MAX_RETRY_COUNT)
        markInactive();
    }
  }

  abstract void processChannel() throws InterruptedException;

  abstract boolean initialize();

  public final void restart() {
    stop();
    start3();
  }

  public abstract boolean isConnected();

  public abstract Socket getSocket(String peerId);

  /**
   * Socket groups per remote-user key; both accessors synchronize on the daemon.
   */
  private HashMap userSocks = new HashMap();

  /**
   * The sockets of one remote user, made on first use.
   */
  synchronized UserSocks userSocks(String key) {
    // Lookup and insert happen under one lock, so two threads asking for the same key get the same
    // object.
    UserSocks us = (UserSocks) userSocks.get(key);
    if (us == null) {
      us = new UserSocks(key);
      userSocks.put(key, us);
    }
    return us;
  }

  /**
   * Forgets one remote user's sockets and closes them.
   */
  synchronized void dropUserSocks(String key) {
    // Removing the entry first means a later userSocks(key) builds a fresh group. An IOException
    // from closing the backup socket is ignored.
    UserSocks us = (UserSocks) userSocks.remove(key);
    if (us != null) {
      us.closeActiveSock();
      try {
        if (us.getBackupSock() != null)
          us.getBackupSock().close();
      } catch (IOException e) {
      }
    }
  }

  /**
   * Forwards an event code to the platform-wide listener if one is registered, and does nothing
   * otherwise.
   */
  static void fire(int eventCode) {
    CommPlatformListener cpl = CommPlatform.getCommPlatformListener();
    if (cpl != null)
      cpl.onCommPlatformEvent(eventCode);
  }

  /**
   * Waits for one peer's socket and serves it on a thread of its own.
   */
  void acceptPeer(ServerSocket server) throws InterruptedException {
    final Socket sock;
    try {
      // If accept fails while running, the method pauses 1 s before returning, so a caller looping
      // on acceptPeer does not spin on a broken server socket; after stop it returns at once.
      sock = server.accept();
    } catch (IOException e) {
      if (running)
        Thread.sleep(1000);
      return;
    }
    // A thread per accepted socket, named after the daemon plus "Peer", keeps a slow peer from
    // holding up the next accept.
    new Thread(getName() + "Peer") {
      public void run() {
        serve(sock);
      }
    }.start();
  }

  /**
   * What a daemon that listens does with a peer's socket.
   */
  void serve(Socket sock) {
  }

  /**
   * Runs on the timer's thread and calls healthCheck only while the daemon is active; after
   * markInactive later ticks do nothing, though the timer keeps firing until stop cancels it.
   */
  class HealthCheckTask extends TimerTask {
    AbstractChannelDaemon daemon;

    public HealthCheckTask(AbstractChannelDaemon target) {
      daemon = target;
    }

    public void run() {
      if (daemon.active)
        daemon.healthCheck();
    }
  }

}
