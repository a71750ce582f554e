/*
 * Checks that a thread blocked in lock, with the buffer the main thread took still out, is
 * released once another thread unlocks that buffer.
 */
package com.obrera.library.services.bitmaploader.buffers;

import static org.junit.Assert.assertFalse;

import com.obrera.library.activity.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ByteBufferManagerTest {

    /**
     * With every buffer out, a sender waiting for one gets it once another sender gives its own
     * back.
     */
    @Test
    public void aSenderWaitingForABufferGetsTheOneGivenBack() throws Exception {
        final ByteBufferManager buffers = new ByteBufferManager(1);
        final ByteBufferManager.ByteBufferContainer first = buffers.lock(16);
        final Thread waiting = new Thread(() -> buffers.unlock(buffers.lock(16)));
        waiting.setDaemon(true);
        waiting.start();
        // Waiting for the WAITING state ensures the second lock is already blocked before the
        // buffer goes back, so the wake-up path is what gets tested.
        AppHost.waitUntil(() -> waiting.getState() == Thread.State.WAITING);

        final Thread giving = new Thread(() -> buffers.unlock(first));
        giving.setDaemon(true);
        giving.start();
        giving.join(2000);
        waiting.join(2000);
        // Each join gives up after two seconds, so a live thread here means a lost wake-up rather
        // than a hung test.
        assertFalse(giving.isAlive() || waiting.isAlive());
    }
}
