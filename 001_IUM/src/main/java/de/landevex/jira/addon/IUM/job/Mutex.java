/*
 * Holds one static ReentrantLock that any code can share for mutual exclusion.
 */
package de.landevex.jira.addon.IUM.job;

import java.util.concurrent.locks.ReentrantLock;

public class Mutex {

    public static final ReentrantLock MUTEX = new ReentrantLock();

}
