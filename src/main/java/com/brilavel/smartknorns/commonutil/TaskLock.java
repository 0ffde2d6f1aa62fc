/*
 * Pairs a ReentrantLock with a Condition made from it, so await and signal on condition need lock
 * held.
 */
package com.brilavel.smartknorns.commonutil;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TaskLock {

    public Lock lock = new ReentrantLock();

    public Condition condition = lock.newCondition();
}
