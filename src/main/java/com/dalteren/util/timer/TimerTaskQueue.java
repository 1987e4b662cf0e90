/*
 * Keeps timer tasks in a linked list sorted by next execution time, earliest first, so the head is
 * always the next task due. Scheduling a task already in the list moves it by dropping its old
 * entry in the same pass. Every method that touches the list locks on this queue, and a schedule
 * that puts a task at the head wakes one waiting thread.
 */
package com.dalteren.util.timer;

import java.util.LinkedList;
import java.util.ListIterator;

/** Implements the queue management for the <code>{@link Timer}</code>. */
public class TimerTaskQueue
{
    TimerTaskQueue()
    {
    }

    private final LinkedList queue = new LinkedList();

    public synchronized void schedule(TimerTask task)
    {
        ListIterator it = queue.listIterator();
        long future = task.nextExecutionTime();

        boolean replaced = false;
        boolean inserted = false;

        // The old entry may lie after the insertion point, so the scan goes on until both steps
        // are done.
        while (it.hasNext() && (!replaced || !inserted))
        {
            TimerTask scr = (TimerTask)it.next();
            if (scr == task) 
            {
                replaced = true;
                it.remove();
                continue;
            }
            // The "<=" places a task ahead of equal times: with times 5 and 10, a task due at 10
            // goes before the existing 10.
            if (!inserted && future <= scr.nextExecutionTime())
            {
                // The new task takes this slot and the displaced entry is re-added right after it,
                // so the scan never revisits the inserted task.
                it.set(task);
                it.add(scr);
                inserted = true;
            }
        }
        if (!inserted) queue.addLast(task);

        if (nextTask() == task) this.notify();
    }

    public void add(TimerTask task)
    {
        schedule(task);
    }
    
	public synchronized TimerTask nextTask()
    {
        // getFirst throws NoSuchElementException on an empty list, so check isEmpty first.
        return (TimerTask)queue.getFirst();
    }
    
	public synchronized void removeNextTask()
    {
        queue.removeFirst();
    }

	public void reschedule(TimerTask task)
    {
        schedule(task);
    }
    
	public synchronized void removeTask(TimerTask task)
    {
        queue.remove(task);
    }

	public synchronized boolean isEmpty()
    {
        return queue.isEmpty();    
    }
    
	public synchronized void clear()
    {
        queue.clear();
    }

}
