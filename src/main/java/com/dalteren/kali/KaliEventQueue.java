package com.dalteren.kali;

import java.util.LinkedList;

/**
 *  This simple thread-safe queue holds KaliEvents for the Kali
 *  endpoints. This object is intended to decouple the producers of 
 *  KaliEvents from the consumers of the events. 
 *  <p>
 *  <code>pop</code> blocks while the queue is empty.
 *  <p>
 *  The queue doesn't grow too large. Once maxSize events are enqueued,
 *  further <code>putNext</code>/<code>push</code> calls will block until
 *  the number of items in the queue drops. Subsequent <code>pop</code>
 *  calls will signal those blocked calls.
 */
public class KaliEventQueue {
   private final Object emptyLock = new Object();
   private final LinkedList queue = new LinkedList();
   /**
    * Size at which push and putNext block the producer.
    */
   private int maxSize = 6;

   public KaliEventQueue() {
   }

   /**
     * Adds an event at the front of the queue.
     * 
     */
   public synchronized void putNext(KaliEvent evt) {
      queue.addFirst(evt);
      checkIncrease();
   }

   /**
    * Places KaliEvents at the end of the queue.
    * 
    */
   public synchronized void push(KaliEvent evt) {
      queue.addLast(evt);
      checkIncrease();
   }

   /**
    * Takes an event off the queue. If the queue is 
    * empty this function blocks until a new 
    * event is queued.
    * 
    */
   public synchronized KaliEvent pop() throws InterruptedException {
      // Loop so a wakeup while the queue is still empty goes back to waiting.
      while(queue.isEmpty()) {
         wait();
      }
      KaliEvent evt = (KaliEvent) queue.removeFirst();
      checkDecrease();
      return evt;
   }

   /** 
    * this version of <code>pop</code> will return null if 
    * no item is available within the specified time.
    *
    * @param timeout is the number of milliseconds to wait
    * 
    */
   public synchronized KaliEvent pop(long timeout) throws InterruptedException {
      // Waits at most once; returns null if the queue is still empty after that wait.
      if(queue.isEmpty() ) {
         wait(timeout);
      }
      KaliEvent evt = null;
      if(!queue.isEmpty()) {
         evt = (KaliEvent) queue.removeFirst();
         checkDecrease();
      }
      return evt;
   }

   /**
    * Hang until the queue is empty.
    * 
   */
   public void waitUntilEmpty() {
      // Uses its own lock so the queue's monitor is not held; checkDecrease notifies it when the
      // last event is removed.
      synchronized ( emptyLock) {
         while (!queue.isEmpty()) {
            try {
               emptyLock.wait();
            } catch ( InterruptedException e) {
               // no action, assumes we got notified of being empty
            }
         }
      }
   }

   /**
    * @return true if the queue is empty.
    * 
    */
   public boolean isEmpty() {
      return queue.isEmpty();
   }

   /**
    * Drop all KaliEvents on the queue.
    * 
    */
   public synchronized void clear() {
      queue.clear();
      checkDecrease();
   }

   protected synchronized void checkIncrease() {
      int size = queue.size();
      // Size 1 means the queue was empty, so blocked pop calls are woken. At maxSize or more the
      // producer waits, releasing the monitor, until a pop notifies.
      if (size == 1) {
         notifyAll();
      } else if (size >= maxSize) {
         try {
            wait();
         } catch ( InterruptedException e) {
            // no action
         }
      }
   }

   protected synchronized void checkDecrease() {
      if (queue.isEmpty() ) {
         synchronized ( emptyLock) {
            emptyLock.notifyAll();
         }
      } else if ( queue.size() == maxSize - 1) {
         notifyAll();
      }
   }
}
