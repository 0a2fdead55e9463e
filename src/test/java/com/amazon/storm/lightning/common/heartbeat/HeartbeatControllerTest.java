package com.amazon.storm.lightning.common.heartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.thrift.TException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Heartbeats tick every 5 s of real time; the device clock is moved between ticks to stand for the
 * time without replies.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatControllerTest {

    /** Records what the controller calls; its first send fails. */
    private static class RecordingSender implements HeartbeatController.HeartbeatSender {
        final List<String> calls = new ArrayList<>();

        @Override
        public synchronized void sendHeartbeat() throws TException {
            calls.add("send");
            notifyAll();
            if (calls.size() == 1) {
                throw new TException("no route");
            }
        }

        @Override
        public synchronized void disconnect() {
            calls.add("disconnect");
            notifyAll();
        }

        synchronized List<String> awaitCalls(int count) throws InterruptedException {
            long end = System.currentTimeMillis() + 7000;
            while (calls.size() < count && System.currentTimeMillis() < end) {
                wait(100);
            }
            return new ArrayList<>(calls);
        }
    }

    @Test
    public void sendsEveryFiveSecondsAndDisconnectsWhenRepliesStop() throws Exception {
        RecordingSender replied = new RecordingSender();
        RecordingSender silent = new RecordingSender();
        RecordingSender stopped = new RecordingSender();
        HeartbeatController repliedController = new HeartbeatController(replied);
        HeartbeatController silentController = new HeartbeatController(silent);
        HeartbeatController stoppedController = new HeartbeatController(stopped);
        assertFalse(silentController.isRunning());
        repliedController.start();
        silentController.start();
        stoppedController.start();
        assertTrue(silentController.isRunning());

        // The first heartbeat goes at once.
        assertEquals(Arrays.asList("send"), stopped.awaitCalls(1));
        stoppedController.stop();
        replied.awaitCalls(1);
        repliedController.updateTimestamp();
        silent.awaitCalls(1);

        // 11 s on: past the 10 s allowed after a reply, within the 20 s allowed before one. The
        // failed first send did not stop the ticks.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        assertEquals(Arrays.asList("send", "disconnect"), replied.awaitCalls(2));
        assertEquals(Arrays.asList("send", "send"), silent.awaitCalls(2));

        // 21 s after start with no reply at all.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        assertEquals(Arrays.asList("send", "send", "disconnect"), silent.awaitCalls(3));
        assertEquals(Arrays.asList("send"), stopped.awaitCalls(1));
        repliedController.stop();
        silentController.stop();
    }
}
