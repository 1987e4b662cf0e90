/*
 * Runs one background thread that finds servers over SLP. It broadcasts a service request to port
 * 8181 on the limited broadcast and loopback addresses, adds the URLs from service replies to a
 * shared ServerList, and removes entries that have expired. Static methods forward to a single
 * instance, which getInstance creates; until then they do nothing. The enabled flag is stored in
 * user Preferences. run() repeats a cycle of send, listen until receive fails, expire, back off
 * and wait. restartServiceDiscovery wakes the thread early with notifyAll, and close() makes it
 * leave its loop.
 */
package com.dalteren.slp;

import com.dalteren.CDebug;
import com.dalteren.intermapper.ServerList;
import com.dalteren.util.ThreadPool;

import java.io.IOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.prefs.Preferences;

/**
 * ServiceLocator is designed to find servers of a given type using
 * Service Location Protocol (SLP). Entries in the server list are
 * removed once they have expired.
 *
 * @see ServerList
 **/
public class ServiceLocator implements Runnable {

    public static boolean DEBUG = false;

    /** Globals **/
    private static final InetAddress LOOP_BACK;
    /**
     * Null when the lookup fails in the static initializer.
     */
    private static final InetAddress ILP_BROADCAST_ADDRESS;
    private static final int ILP_PORT = 8181;//ILP == 8181 intermapper slp
    public static final int CONFIG_MC_MAX = 15000; //15 seconds
    public static final int CONFIG_RETRY = 2000; //2 seconds
    /**
     * Ceiling for the doubling back-off in run(); once reached, the loop also stops broadcasting.
     */
    public static final int MAX_RETRY_DELAY = 32000;//32 seconds (for mcast delay)
    public static final int GIVE_UP = 30000;//give up after 30 secs
    private static final int IN_BUFFER_SIZE = 4096;
    private static final byte[] IN_BUFFER = new byte[IN_BUFFER_SIZE];
    private static final String ENABLED_PREFS_KEY = "serverdiscovery";

    /**
     * Scope list placed in every service request.
     */
    private static String[] scopes = new String[] { "DEFAULT" };
    private static boolean enabled;
    private static ServiceLocator instance;
    /**
     * Set only by finish(); after that, startServiceDiscovery and restartServiceDiscovery do
     * nothing.
     */
    private static volatile boolean allDone;

    static {
      InetAddress address;
      try {
          address = InetAddress.getByName("255.255.255.255");
      } catch (UnknownHostException hoste) {
          CDebug.handleError("ServiceLocator", hoste);
          address = null;//won't broadcast
      }
      ILP_BROADCAST_ADDRESS = address;
      try {
          address = InetAddress.getByName("127.0.0.1");
      } catch (UnknownHostException hoste) {
          CDebug.handleError("ServiceLocator", hoste);
          address = null;//won't specify the loopback
      }
      LOOP_BACK = address;
      // Same node that setEnabled writes; discovery is enabled when the key is absent.
      Preferences prefs = Preferences.userRoot().node("/com/dalteren");
      enabled = prefs.getBoolean(ENABLED_PREFS_KEY, true);
    }

    /** IVars **/
    private final DatagramPacket incoming =
        new DatagramPacket(IN_BUFFER, 0, IN_BUFFER_SIZE);
    private final ServerList servers;
    private final String service;
    /**
     * Opened by open(), closed and set to null by close(); run() keeps its own copy so it can tell
     * whether the socket was replaced while it ran.
     */
    private DatagramSocket skt;
    /**
     * Back-off in milliseconds; run() doubles it on every cycle and restartServiceDiscovery resets
     * it to 1000.
     */
    private int delay;
    /**
     * Cleared by a successful send; noBufferSpace() stops discovery when it passes five.
     */
    private int noBufferSpace;// count of "no buffer space" errors seen
    /**
     * True while run() should keep looping; close() clears it to end the thread.
     */
    private volatile boolean updating;
    /**
     * Whether the next cycle of run() sends the probe; when false, the cycle only listens.
     */
    private volatile boolean ILPupdating;
    /**
     * Lets only one thread run the discovery loop at a time.
     */
    private volatile boolean isAlive;
    /**
     * Set by a second run() that finds a thread already alive; the finally block of run() launches
     * a new thread when it is set.
     */
    private volatile boolean runAgain;


    /**
     * Private; the instance comes from getInstance.
     */
    private ServiceLocator(String serv, ServerList list) {
      service = serv;
      servers = list;
    }


    /**
     * Check to see if the service locator is still running.
     */
    public synchronized boolean isAlive() {
      return isAlive;
    }


    /**
     * Private method that verifies the existence of skt.
     */
    private boolean isOpen() {
        return skt != null;
    }


    /**
     * Private method that creates the socket.
     */
    private synchronized void open() {
        // When disabled, skt stays null, so run() returns at once.
        if (enabled) {
            try {
                skt = new DatagramSocket();
                // A 15 second receive timeout ends each listening phase of run().
                skt.setSoTimeout(CONFIG_MC_MAX);
            } catch (SocketException ioe) {
                // On failure close() leaves skt null, so run() stops at its second isOpen() check.
                ILPupdating = false;
                close();
                CDebug.error("ServiceLocator",
                             "Error occurred whilst trying to open a DatagramSocket.");
            	if (canIgnore(ioe)) {
            		CDebug.warn("ServiceLocator","Cannot broadcast: "+ioe.getMessage());
            	} else {
            		CDebug.handleError("ServiceLocator", ioe);
            	}
            }
        } else {
            skt = null;
        }
    }


    /** terminates the socket. **/
    private synchronized void close() {
      updating = false;
      if (skt != null) {
        skt.close();
        skt = null;
      }
      // Wakes run() from wait(delay) so it sees updating is false and leaves its loop.
      notifyAll();
    }


    @Override
    protected void finalize() throws Throwable {
      close();
      super.finalize();
    }


    /**
     * Call this method once you've created the ServiceLocator instance.
     * 
     * @see #restartServiceDiscovery
     */
    private synchronized void startServiceDiscovery() {
      // Starts a thread only when none is updating; run() also returns early if one is already
      // alive.
      if (enabled) {
        if (!updating && !allDone) {
            ThreadPool.runDaemon(this, "InterMapper service locator");
        }
      } else if (DEBUG) {
        CDebug.out("ServiceLocator not started because enabled == "+enabled);
      }
    }
    
    
    /**
     * Use a datagram to find running services on the local network.
     * This method is called internally. Use
     * {@link #startServiceDiscovery} to begin searching for network
     * services.
     */
    @Override
    public void run() {
    DatagramSocket datagramSkt;
    
      synchronized (this) {
        if (!isOpen()) open();
        if (!isOpen()) return;
        updating = enabled && isOpen();
        ILPupdating = updating;// ILP service is preferred
        if (DEBUG) CDebug.out("ServiceLocator running.");
        // The extra thread wakes the live one from its wait. If the live thread is already
        // leaving, its finally block sees runAgain and launches a new run.
        if (isAlive) {
          runAgain = true;
          notifyAll();
          if (DEBUG) CDebug.out("Extra ServiceLocator aborting - an instance is already alive.");
          return;
        }
        isAlive = true;
        runAgain = false;
        // Kept so that the socket catch below can compare it with the current skt.
        datagramSkt = skt;
      }
      
      try {
        // Built once and reused; only its destination address changes between sends.
        DatagramPacket probe =
          (new SLPServiceRequest("",
        				  service, scopes, "")).getPacket();
        probe.setPort(ILP_PORT);
        SLPHeader header = new SLPHeader();
        SLPServiceReply reply = new SLPServiceReply();
        URLEntry[] urls = null;
        while (enabled && updating) {
          runAgain = false;
          if (ILPupdating) {
            probe.setAddress(ILP_BROADCAST_ADDRESS);
            try {
              datagramSkt.send(probe);
              // The loopback send also reaches a server on the same host.
              probe.setAddress(LOOP_BACK);
              datagramSkt.send(probe);
              if (DEBUG) CDebug.out("ServiceLocator sent ILP service request.");
              noBufferSpace = 0;
            } catch (BindException binderr) {
                String msg = binderr.getMessage();
                if (msg == null) {
                    msg = "Unable to bind to socket.";
                }
                CDebug.warn("ServiceLocator","Cannot broadcast: "+msg);
                ILPupdating = false;
            } catch (IOException exc) {
                // canIgnore may raise noBufferSpace. If the count changed, the failure was a
                // buffer-space error and broadcasting stays on for the next cycle; otherwise it is
                // switched off.
                int bufferSpaceMsgs = noBufferSpace;
                if (canIgnore(exc)) {
                    if (bufferSpaceMsgs == noBufferSpace) {
                        ILPupdating = false;
                    }
                    CDebug.warn("ServiceLocator","Cannot broadcast: "+exc.getMessage());
                } else {
                    // Goes to the outer catches, which end the thread.
                    throw exc;
                }
            }
          } //END: if (ILPupdating)
          boolean interrupted = false;
          // Listens until receive throws, normally after the 15 second timeout; any Throwable ends
          // only this phase, not the thread.
          while (!interrupted && enabled && updating) {
            try {
              // receive shortens the packet length to the size of the datagram it got, so the
              // length is reset before each call.
              incoming.setLength(IN_BUFFER_SIZE);
              datagramSkt.receive(incoming);
              header.setData(incoming.getData());
              if (header.getType() == 2) {// service reply
                // Passes the previous array so URLEntry.getEntries can reuse it when the URL count
                // is the same.
                reply.setData(header, urls, incoming.getData());
                if (DEBUG) {
                	CDebug.out("ServiceLocator received: "+reply.toString()
	                         +" from "+incoming.getAddress());
                }
                urls = reply.getURLs();
                String rawURL;
                for (int i = 0; i < urls.length; i++) {
                  rawURL = urls[i].getURL();
                  // ILP replies are kept only for URLs starting with "service:intermapper"; plain
                  // SLP replies keep every URL.
                  if (!header.isILPResponse()
                      || rawURL.startsWith("service:intermapper")) {
                    servers.add(new ServiceURL(rawURL, header.isILPResponse(),
                                               false));
                    if (DEBUG) {
	                  // 22 is the length of "ServiceLocator added: " and 6 covers " (ILP)" or "
	                  // (SLP)".
	                  StringBuilder buffer = new StringBuilder(rawURL.length()+22+6);
	                  buffer.append("ServiceLocator added: ")
	                        .append(rawURL);
	                  buffer.append(" (");
	                  if (header.isILPResponse()) {
	                  	buffer.append("ILP)");
	                  } else {
	                  	buffer.append("SLP)");
	                  }
	                  CDebug.out(buffer.toString());
                    }
                  }
                }
              } else if (header.getType() == 11) {// service advertisement
                StringBuilder buffer = new StringBuilder(32);
                buffer.append("received: ");
                SLPServiceAdvert advt = new SLPServiceAdvert(header,
                                                             incoming.getData());
                buffer.append(advt.toString());
                buffer.append(" from ");
                buffer.append(incoming.getAddress());
                CDebug.info("ServiceLocator", buffer.toString());
              } else {
                CDebug.error("ServiceLocator",
                             "\t\tUNKNOWN SLP MESSAGE TYPE "+header);
              }
            } catch (Throwable t) {
              interrupted = true;
            }
          } //END: while (run)
          // Holds the list's lock so that no other holder of the lock sees the list while entries
          // are removed through the iterator.
          synchronized (servers.getLock()) {
            for (Iterator<ServiceURL> itr = servers.iterator(); itr.hasNext(); ) {
              ServiceURL url = itr.next();
              if (url.checkExpired(ILPupdating)) {
                itr.remove();
                CDebug.info("ServiceLocator", "Expired "+url);
              }
            }
          }
          // After a restart delay is 1000, so the waits are 2000, 4000, 8000, 16000 and 32000.
          // With delay at 32000 the test fails, so it stays at 32000 and broadcasting stops.
          if (delay < MAX_RETRY_DELAY) {
            delay <<= 1;
          } else {
            delay =  MAX_RETRY_DELAY;
            ILPupdating = false;// give up on broadcasting once the maximum delay is reached
          }
          synchronized (this) {
            if (DEBUG) CDebug.out("ServiceLocator sleeping for "+delay);
            // wait releases the monitor; close(), restartServiceDiscovery and a second run() wake
            // it early with notifyAll.
            wait(delay);
          }
        } //END: while (updating)
      } catch (InterruptedException interrupt) {
        CDebug.debug("ServiceLocator", "findServices interrupted...", interrupt);
      } catch (NoRouteToHostException noroute) {
      	CDebug.warn("ServiceLocator", "'No route to host' during server discovery.",
      	            noroute);
      } catch (ConnectException connect) {
      	CDebug.warn("ServiceLocator", "A ConnectException occurred during server discovery.",
      	             connect);
      } catch (BindException bind) {
      	String msg = bind.getMessage();
      	if (msg == null) {
      		msg = "Unable to bind to socket.";
      	}
      	CDebug.warn("ServiceLocator", "Cannot send Datagram: "+msg);
      } catch (SocketException skte) {
        String msg = skte.getMessage();
        // A buffer-space failure is counted by noBufferSpace(), which stops discovery after more
        // than five.
        if (msg.toLowerCase().indexOf("buffer space available", 0) > 0) {
            noBufferSpace();
            CDebug.error("ServiceLocator", "Aborting service discovery:  No buffer space available to send a SLP datagram.");
        } else {
            boolean err = false;
            // An error is reported only while updating is still set and the failed socket is still
            // the current one; if close() replaced or cleared skt, the failure came from a
            // requested shutdown.
            if (updating) {
                synchronized(this) {
                    DatagramSocket thisSkt = skt;
                    err = (datagramSkt == thisSkt);
                }
                if (err) {
                    CDebug.error("ServiceLocator","ServiceLocator error: updating="+updating+
                                 ", runAgain="+runAgain+", enabled="+enabled+
                                 ", (local) skt="+datagramSkt);
                    CDebug.error("ServiceLocator","Server discovery halting due to error:\n\t"+
                                 skte.getMessage(), skte);
                }
            }
        }
      } catch (IOException io) {
      	if (canIgnore(io)) {
      		CDebug.warn("ServiceLocator","Can not discover servers.", io);
      	} else {
      		CDebug.handleError("ServiceLocator", io);
      	}
      } finally {//**** ALWAYS SET updating & isAlive FALSE & RUN AGAIN IF NEEDED ****
        // Runs on every exit, so isAlive is cleared and a pending runAgain starts a fresh thread.
        synchronized (this) {
          updating = false;
          isAlive = false;
          if (runAgain) {
            ThreadPool.runDaemon(this, "InterMapper service locator");
          }
        }
      } //END: finally
    }


    /**
     * Call this method to request service discovery immediately.  If a
     * discovery is already in progress, it is woken up and broadcasting
     * resumes.
     * 
     * @see #startServiceDiscovery
     */
    public synchronized void restartServiceDiscovery() {
      if (allDone) return;
      // run() doubles the value before sleeping, so the first wait after a restart is 2000 ms.
      delay = CONFIG_RETRY/2;
      // A live thread with an open socket is re-armed instead of starting a new one.
      if (isAlive && isOpen()) {
        updating = enabled;
      }
      if (updating) {//thread is running
        ILPupdating = true;
        // Cuts the current back-off wait short so a broadcast goes out at once.
        notifyAll();//stop sleeping
        if (DEBUG) CDebug.out("ServiceLocator re-started.");
      } else {//thread has died
        // Also reached when the thread is alive but its socket is closed; run() then handles the
        // duplicate through runAgain.
        this.startServiceDiscovery();
      }
    }


    /** Call this to stop the background discovery thread. **/
    public synchronized void stopServiceDiscovery() {
    	  this.close();
    	  if (DEBUG) CDebug.out("ServiceLocator stopped.");
    }


    //
    // UTILITY METHODS
    //

    protected void noBufferSpace() {
    	// The sixth call since the last reset sets the count back to zero and stops discovery.
    	noBufferSpace++;
    	if (noBufferSpace > 5) {
    		noBufferSpace = 0;
    		stopServiceDiscovery();
    	}
    }


    /**
     * BindException subclasses SocketException subclasses IOException
     */
    protected boolean canIgnore(IOException ioerr) {
    	// Logs the exception, counts it when its message mentions buffer space, and returns true
    	// for every input.
    	String msg = ioerr.getMessage();
		if (ioerr instanceof BindException) {
			CDebug.warn("ServiceLocator","Ignoring BindException: "+ioerr);
		} else {
			CDebug.warn("ServiceLocator","Ignoring IOException: "+ioerr);
			if (msg != null) {
                msg = msg.toLowerCase();
                if (msg.indexOf("buffer space available", 0) > 0) {
                    noBufferSpace();
                }
		    }
		}
	    return true;
	}


    /**
     * Key static access methods
     */

    public static final void start() {
      // Static entry points do nothing until getInstance has created the instance.
      if (instance != null) {
        instance.startServiceDiscovery();
      }
    }


    public static final void restart() {
      if (instance != null) {
        instance.restartServiceDiscovery();
      }
    }


    public static final void stop() {
      if (instance != null) {
        instance.stopServiceDiscovery();
      }
    }


    public static final void finish() {
      // Permanent: no later start or restart can run discovery again.
      allDone = true;
      stop();
    }


    public static final boolean isEnabled() {
      return enabled;
    }


    public static final void setEnabled(boolean b) {
    	// Stored in Preferences so the choice survives restarts, then discovery is restarted or
    	// stopped to match.
    	enabled = b;
        Preferences prefs = Preferences.userRoot().node("/com/dalteren");
        prefs.putBoolean(ENABLED_PREFS_KEY, enabled);
        if (DEBUG) {
        	CDebug.out("ServiceLocator enabled == "+enabled);
        }
        CDebug.info("ServiceLocator", (enabled ? "En" : "Dis")+"abled server discovery.");
        if (enabled) {
        	restart();
        } else {
        	stop();
        }
	}


	public static ServiceLocator getInstance(String server, ServerList list) {
	  // Only the first call's arguments are used; later calls return the existing instance and
	  // ignore theirs.
	  if (ServiceLocator.instance == null) {
	    ServiceLocator.instance = new ServiceLocator(server, list);
	  }
	  return ServiceLocator.instance;
	}

}
