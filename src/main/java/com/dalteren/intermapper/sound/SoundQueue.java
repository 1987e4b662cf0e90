/*
 * Plays sound resources one at a time on a single background daemon thread. Callers append URLs to
 * a shared static queue with add, which creates the thread when none is running and wakes it when
 * the queue goes from empty to one item. The run loop takes each URL through getNextURL and plays
 * it with Java Sound. Lines are cached by format string, and formats that needed conversion to
 * PCM_SIGNED are remembered so later plays convert first. The queue monitor guards the queue and
 * the running flag, while the sourceDataLines monitor guards both caches, which run closes and
 * clears when its loop ends.
 */
package com.dalteren.intermapper.sound;

import com.dalteren.CDebug;
import com.dalteren.intermapper.MediaManager;
import com.dalteren.util.ThreadPool;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

public
class SoundQueue implements Runnable {

	/**
	 * Upper bound for the read buffer, in bytes; play trims it down to a whole number of frames.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 128 * 1000;

	/** A mapping between String keys and SourceDataLine values. See getDataLine(AudioFormat format). */
	private static final Map<String, SourceDataLine> sourceDataLines = new TreeMap<String, SourceDataLine>();
	/** A sorted list of the (encoded) AudioFormats that are converted to PCM_SIGNED before playing. */
	private static final List<String> defaultEncodedFormats = new LinkedList<String>();

	/**
	 * FIFO of pending sounds, never holding the same URL twice; its monitor also guards running
	 * and is waited on by the sound thread.
	 */
	private static final LinkedList<URL> queue = new LinkedList<URL>();

	private static	boolean DEBUG = false;
	/**
	 * Set true by add when it creates the thread, and false only when run is interrupted, so a
	 * later add starts a fresh thread.
	 */
	private static	boolean running;

	/**
	 * Only add constructs an instance, and the only effect is to hand run to a daemon thread.
	 */
	private SoundQueue() {
		ThreadPool.runDaemon(this, "Sound Thread");
	}

	public void run() {
		try {
			boolean keepRunning;
			// check running.
			synchronized (queue) {
				// Read under the queue lock because add and the interrupt handler write it under
				// that lock.
				keepRunning = running;
			}
			if (DEBUG) {
				if (keepRunning) {
					CDebug.out("Sound Queue starting.");
				} else {
					CDebug.out("Sound Queue not starting.");
				}
			}
			while (keepRunning) {
				// dequeue next item from queue and play this sound.
				try {
					// Blocks until a URL is queued.
					URL	url = getNextURL();
					if (url != null) {
						play(url);
					}
				} catch (InterruptedException interrupt) {
					CDebug.warn("Sound", "Sound Thread interrupted.");
					synchronized (queue) {
						// Clearing the flag ends the loop and lets the next add start a new
						// thread.
						running = false;
					}
				}
				// on to next item in queue.
				synchronized (queue) {
					keepRunning = running;
				}
			}
		} finally {
			// clean up all SourceDataLine objects.
			synchronized (sourceDataLines) {
				// Runs even if play throws, so every cached line is closed when the thread ends.
				Iterator<SourceDataLine> itr = sourceDataLines.values().iterator();
				while (itr.hasNext()) {
					SourceDataLine line = itr.next();
					if (line.isOpen()) {
						if (DEBUG) {
							CDebug.out("Closing SourceDataLine: " + line);
						}
						line.close();
					}
				}
				sourceDataLines.clear();
				defaultEncodedFormats.clear();
			}
			if (DEBUG) {
				CDebug.out("Sound Queue is done.");
			}
		}
	}

	/**
	 * Logs only on an actual change; turning debugging on also dumps the sound setting, thread
	 * state and queued URLs.
	 */
	public static void setDebug(boolean debug) {
		// don't make a change if already set.
		if (DEBUG != debug) {
			DEBUG = debug;
			CDebug.out("Sound debugging turned " + (DEBUG ? "ON" : "OFF"));
			if (DEBUG) {
				CDebug.out("Sounds are currently " + (MediaManager.getSound() ? "ENABLED" : "DISABLED"));
				synchronized (queue) {
					CDebug.out("Sound Queue is currently " + (running ? "" : "NOT ") + "running.");
					if (running) {
						CDebug.out("Sound Queue contains: " + queue);
					}
				}
			}
		}
	}

	public static boolean isDebugging() {
		return DEBUG;
	}

	/**
	 * Does nothing when MediaManager.getSound() is false. A failed stream open is logged and
	 * leaves stream null, so nothing is played.
	 */
	public static void play(URL url) {
		if (MediaManager.getSound()) {
			if (DEBUG) CDebug.out("Play sound   " + url + " \t\t\t vv");
			if (url != null) {
				AudioInputStream stream = null;
				try {
					stream = AudioSystem.getAudioInputStream(url);
				} catch (Exception e) {
					CDebug.error("Sound", "Can not get audio stream from " + url, e);
				}
				if (stream != null) {

					SourceDataLine 	line = null;
					try {
						AudioFormat 	format = stream.getFormat();
						try {
							try {
								// The cache is keyed by the stream's original format string. For a
								// remembered format it returns the line already opened in
								// PCM_SIGNED, so only the stream needs converting below.
								line = getDataLine(format);
								if (line != null) {
									// only convert to PCM if we need to.
									if (isDefaultEncoding(format.toString())) {
										stream = AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, stream);
										format = stream.getFormat();
									}
									if (!line.isOpen()) {
										// Lines stay open across plays and are closed only when
										// run ends.
										line.open(format);
									}
								}
							} catch (IllegalArgumentException e) { // bad encoding
								// No line supports this format, so the finally block retries with
								// a PCM_SIGNED stream.
								line = null;
							} finally {
								// This also runs while a LineUnavailableException or other
								// exception is propagating. The exception still propagates
								// afterwards unless this block throws.
								if (line == null) {
									// convert to the PCM_SIGNED encoding
									AudioFormat originalFormat = format;
									stream = AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, stream);
									format = stream.getFormat();
									line = getDataLine(format);
									if (line != null) {
										if (!line.isOpen()) {
											line.open(format);
										}
										// keep track so we won't have to convert this format again.
										String formatKey = originalFormat.toString();
										synchronized (sourceDataLines) {
											sourceDataLines.put(formatKey, line);
											setDefaultEncoding(formatKey, true);
										}
									}
								}
							}
						} catch (LineUnavailableException e) {
							CDebug.error("Sound", "Not enough resources to play " + url, e);
							if (DEBUG) CDebug.out("	Not enough resources to play " + url + " : " + e);
							synchronized (queue) {
								// re-schedule; not enough resources to play.
								if (queue.size() < 10 && !queue.isEmpty()) {
									CDebug.warn("Sound", "Re-scheduling " + url);
									add(url);
								}
							}
							if (DEBUG) CDebug.out("	Re-scheduled " + url);
							return;
						} catch (Throwable t) {
							if (DEBUG) CDebug.out("	ERROR " + url + " : " + t);
							CDebug.error("Sound", "Can not play " + url, t);
							return;	
						}

						if (line != null) {
							line.start();
							final int BYTES_TO_WRITE = DEFAULT_BUFFER_SIZE;
							// Example: frame size 4 gives 128000 bytes; frame size 3 gives 128000
							// - 2 = 127998.
							byte[] data = new byte[BYTES_TO_WRITE - (BYTES_TO_WRITE % format.getFrameSize())];
							int numRead = -1;
							// read from & write to audio line
							do {
								try {
									// A return of -1 marks end of stream and ends the outer loop;
									// 0 just reads again.
									numRead = stream.read(data, 0, data.length);
								} catch (IOException e) {
									CDebug.error("Sound", "Error reading from " + url, e);
									// A read error is handled like end of stream, so whatever was
									// already written is still drained.
									numRead = -1;
								}
								if (numRead > 0) {
									int written;
									do {
										written = line.write(data, 0, numRead);
										if (written > 0) {
											numRead -= written;
										}
									} while (numRead > 0 && written > 0);
								}
							} while (numRead >= 0);
							// A software mixer line may not be active yet; wait briefly for it before draining.
							boolean driverBugFound = false;
							try {
								// Matched by class name through reflection. Either catch means the
								// class is absent, so no wait is done.
								driverBugFound = Class.forName("com.sun.media.sound.MixerSourceLine").isInstance(line);
							} catch (LinkageError noMixerSourceLineClass) {
								driverBugFound = false;
							} catch (ClassNotFoundException e) {
								driverBugFound = false;
							}
							if (driverBugFound && !line.isActive()) {
								if (DEBUG) {
									CDebug.out("	wait for line...");
								}
								// The buffer serves only as a private monitor; nothing notifies
								// it, so each wait lasts up to 50 ms, about 100 ms in all.
								final Object LOCK = data;
								final int MAX_ITERATIONS = 2;
								for (int i = 0; i < MAX_ITERATIONS && !line.isActive(); i++) {
									synchronized (LOCK) {
										try {
											LOCK.wait(50);
										} catch (InterruptedException e) {
											// An interrupt ends the wait loop at once.
											i = MAX_ITERATIONS;
										}
									}
								}
								if (DEBUG) {
									CDebug.out("	line.isActive() = " + line.isActive());
								}
							}
							// Blocks until the buffered audio has played.
							line.drain();
							if (DEBUG) CDebug.out("	drained " + url);
						} else if (DEBUG) {
							CDebug.out("Could not play sound " + url + " because a suitable SourceDataLine could not be acquired.");
						}
					} finally {
						if (line != null) {
							// Stopped and flushed but not closed, so the cached line can be reused
							// for the next sound of this format.
							line.stop();
							line.flush();
						}
						try {
							stream.close();
						} catch (IOException err) {
							CDebug.warn("Sound", "Could not close AudioInputStream for " + url);
						}
						if (DEBUG) CDebug.out("DONE sound   " + url + " \t\t\t ^^");
					}
				} else {
					if (DEBUG) {
						CDebug.out("Can't get data from " + url);
					}
				}
			} else {
				if (DEBUG) {
					CDebug.out("  **** URL is NULL in SoundQueue.play! ****");
				}
			}
		}
	}

	public static void add(URL url) {
		// Duplicates are detected with URL.equals against every queued entry.
		synchronized (queue) {
			// Coalesce duplicate sound resources.
			if (!queue.contains(url)) {
				if (!running) {
					new SoundQueue();
					running = true;
				}
				queue.addLast(url);
				// if the first item added then unleash the Sound Thread
				if (queue.size() == 1) {
					queue.notifyAll();
				}
			} else {
				if (DEBUG) {
					CDebug.out("COALESCE     " + url + " " + queue.size() + "\t\t\t ==");
				}
			}
		}
	}

	/**
	 * Drops pending sounds only; a sound already playing runs to the end.
	 */
	public static void clear() {
		synchronized (queue) {
			queue.clear();
		}
	}

	/**
	 * Checks for limited availability of line output line (SourceDataLine).
	 */
	public static boolean isSupported(boolean	throwExceptIfError) {
		// Returns true only when a generic SourceDataLine can be obtained; the test line is never
		// opened. Every Throwable is caught, so nothing is thrown whatever the flag.
		String		errMsg = null;
		Throwable 	t = null;
		boolean 	supported = false;
		try {
			Line.Info	lineInfo = new Line.Info(SourceDataLine.class);
			if (AudioSystem.isLineSupported(lineInfo)) {
				SourceDataLine testLine = (SourceDataLine) AudioSystem.getLine(lineInfo);
				supported = testLine != null;
			} else {
				errMsg = "No sound output Line supported.";
			}
		} catch (LineUnavailableException unavailable) {
			errMsg = "Sound output Line unavailable 'due to resource restrictions'.";
			t = unavailable;
		} catch (SecurityException insecure) {
			errMsg = "Sound output Line unavailable 'due to security restrictions'.";
			t = insecure;
		} catch (IllegalArgumentException noLine) {
			errMsg = "No sound output Line supported.";
			t = noLine;
		} catch (Throwable unknownErr) {
			errMsg = unknownErr.getClass() + " while getting a sound output Line: " + unknownErr.getMessage();
			t = unknownErr;
		} finally {
			if (errMsg != null) {
				// When the line type is simply unsupported, t is null, so only a warning is logged
				// even when the flag is true.
				if (throwExceptIfError && t != null) {
					CDebug.error("Sound", errMsg, t);
					CDebug.addProfileDetail(errMsg);
				} else {
					CDebug.warn("Sound", errMsg);
				}
			}
		}
		return supported;
	}
	/**
	 * @return The next URL from the queue.
	 * @throws InterruptedException if interrupted while waiting for a URL.
	 */
	private static URL getNextURL() throws InterruptedException {
		URL	url;
		synchronized (queue) {
			// Waiting in a loop rechecks emptiness after every wakeup, including spurious ones.
			while (queue.isEmpty()) {
				queue.wait();
			}
			url = queue.removeFirst();
		}
		return url;
	}

   /**
    * Only one SourceDataLine is allocated for each audio format.
    * @return The SourceDataLine that should be used for the given audioFormat.
    * @exception IllegalArgumentException is forwarded from AudioSystem.getLine(info)
    * @exception LineUnavailableException is forwarded from AudioSystem.getLine(info)
    */
   private static SourceDataLine getDataLine(AudioFormat format) throws IllegalArgumentException, LineUnavailableException {
      SourceDataLine	line;
      // The format string is the cache key, so formats that print alike share one line.
      String 			formatKey = format.toString();
      synchronized (sourceDataLines) {
	      line = sourceDataLines.get(formatKey);
	      if (line == null) {
		      DataLine.Info	info = new DataLine.Info(SourceDataLine.class, format);
		      // The line is created but not opened here; play opens it. A null result is not
		      // cached.
		      line = (SourceDataLine)AudioSystem.getLine(info);
		      if (line != null) {
		         sourceDataLines.put(formatKey, line);
		      } else if (DEBUG) {
		      	CDebug.out("AudioSystem returned null from getLine( " + info + " )");
		      }
	      }
      }
      return line;
   }

   /**
    * @return true if streams of the given format are converted to PCM_SIGNED before playing.
    */
   private static boolean isDefaultEncoding(String formatKey) {
   	synchronized (sourceDataLines) {
	   	// Binary search relies on setDefaultEncoding keeping the list sorted.
	   	return (Collections.binarySearch(defaultEncodedFormats, formatKey) >= 0);
   	}
   }

   private static void setDefaultEncoding(String formatKey, boolean useDefault) {
   	synchronized (sourceDataLines) {
   		int index = Collections.binarySearch(defaultEncodedFormats, formatKey);
   		if (index < 0) {
   			// if not found in list, add
   			if (useDefault) {
   				// Inserting at the insertion point keeps the list sorted. Example: ["a","c"] with
   				// key "b" gives -2, so the key goes to index 1.
   				defaultEncodedFormats.add( -(index + 1), formatKey);
   			}
   		} else {
   			// found, remove from list
   			if (!useDefault) {
   				defaultEncodedFormats.remove(index);
   			}
   		}
   	}
   }

   /**
    * Diagnostic entry point that prints every mixer and reports whether each of its source lines
    * can be obtained and opened.
    */
   public static void main(String args[]) {
   	try {
   		Line.Info	lineInfo = new Line.Info(SourceDataLine.class);
   		Mixer.Info	infos[] = AudioSystem.getMixerInfo();
   		for (Mixer.Info mi : infos) {
   			if (mi != null) {
   				System.out.println(mi);
   				try {
   					Mixer mixer = AudioSystem.getMixer(mi);
   					try {
   						// Checks for a generic SourceDataLine on this mixer before listing its
   						// specific source lines.
   						Line ml = mixer.getLine(lineInfo);
   						if (ml != null) {
   							System.out.println("	* " + lineInfo);
   						}
   					} catch (Exception e) {
   						System.out.println("***" + e);
   					}
   					Line.Info lines[] = mixer.getSourceLineInfo();
   					if (lines != null && lines.length != 0) {
   						for (Line.Info li : lines) {
   							if (li != null) {
   								System.out.println("	" + li);
   							}
   							try {
   								Line	line = mixer.getLine(li);
   								try {
   									// Opens and always closes again in finally, so the probe holds
   									// no line afterwards.
   									line.open();
   								} catch (LineUnavailableException unavail) {
   									System.out.println("		**Unavailable**");
   								} catch (SecurityException notSecure) {
   									System.out.println("		**Restricted**");
   								} catch (IllegalArgumentException nonesuch) {
   									System.out.println("		**Cannot open**");
   								} finally {
   									try {
   										line.close();
   									} catch (Throwable ignore) {
   										ignore.printStackTrace();
   									}
   								}
   							} catch (LineUnavailableException unavailable) {
   								System.out.println("		<Unavailable>");
   							} catch (SecurityException inSecure) {
   								System.out.println("		<Restricted>");
   							} catch (IllegalArgumentException none) {
   								System.out.println("		<CAN'T FIND!>");
   							}
   						}
   					} else {
   						System.out.println("	<No SourceDataLines found.>");
   					}
   				} catch (Exception e) {
   					System.out.println("**" + e);
   				}
   			}
   		}
   	} catch (Exception e) {
   		e.printStackTrace();
   	}
   	// Exits explicitly so lingering audio threads cannot keep the JVM alive.
   	System.exit(0);
   }

}
