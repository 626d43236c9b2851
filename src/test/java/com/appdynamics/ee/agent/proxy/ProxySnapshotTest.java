/*
 * Covers three parts of the proxy's snapshot support. First, ProcessSnapshotHandler's static
 * request queue, whose nested cleaner expires requests by controller time. Second,
 * ProxySnapshotCountTracker's sampling and limit decisions against a real upload queue. Third,
 * ProcAllocSnapHelper's conversion of protobuf allocation elements.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs.AllocationElement;
import com.appdynamics.ee.agent.proxy.snapshot.ProxySnapshotCountTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.TransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MonitorFixture;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.IControllerTimeSkewHandler;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ProcessSnapshotNodeRequest;
import com.google.protobuf.ByteString;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Constructor;
import java.util.*;

import static org.junit.jupiter.api.Assertions.*;

class ProxySnapshotTest {

    private static final long MINUTE = 60_000L;

    @Test
    void processSnapshotRequestsWaitUntilPolledAndExpireByTheControllersClock() throws Exception {
        // Each call hands out one queued request, so looping until null empties whatever earlier
        // tests left in the static queue.
        while (ProcessSnapshotHandler.getProcSnapRequest() != null) {
        }
        long now = System.currentTimeMillis();
        // Ages on the local clock are 11, 9 and 9 minutes.
        ProcessSnapshotHandler.insert(new ProcessSnapshotNodeRequest[]{request(1, now - 11 * MINUTE), request(2, now - 9 * MINUTE),
                request(3, now - 9 * MINUTE)});
        assertTrue(ProcessSnapshotHandler.hasProcessSnapshotReqs);
        // The cleaner is a private nested Runnable that takes a skew handler, so it is built
        // reflectively; the identity lambda makes controller time equal to local time.
        Constructor<?> cleaner = Class.forName(ProcessSnapshotHandler.class.getName() + "$ProcessSnapshotCleaner")
                .getDeclaredConstructor(IControllerTimeSkewHandler.class);
        cleaner.setAccessible(true);
        ((Runnable) cleaner.newInstance((IControllerTimeSkewHandler) time -> time)).run();
        // Request 1 is over ten minutes old and is dropped, so request 2 is handed out next.
        assertEquals(2, ProcessSnapshotHandler.getProcSnapRequest().getId(), "1 expired: 10 minutes");

        ((Runnable) cleaner.newInstance((IControllerTimeSkewHandler) time -> time + 2 * MINUTE)).run();
        // Adding two minutes of skew makes the polled request 2 and the queued request 3 both 11
        // minutes old by controller time, so both are cleared.
        assertNull(ProcessSnapshotHandler.getCurrentSnapshotRequest(), "current: 2 minutes");
        assertNull(ProcessSnapshotHandler.getProcSnapRequest(), "3 is 11 minutes old on the controller");
        assertFalse(ProcessSnapshotHandler.hasProcessSnapshotReqs);
    }

    @Test
    void theProxyTrackerNeverSamplesAndOnlyForcedSnapshotsIgnoreAFullUploadQueue() {
        MonitorFixture agent = new MonitorFixture("php");
        ProxySnapshotCountTracker tracker = new ProxySnapshotCountTracker(AgentSchedulerManager.getAgentGlobalScheduler(),
                agent.rsdReporter, new TransactionSnapshotService(agent.configManager), (type, summary, details) -> { });
        // The proxy tracker refuses sampling outright, but allows a snapshot while the upload
        // queue has room.
        assertFalse(tracker.canTakeSample());
        assertTrue(tracker.isWithinLimits(true, false, null));
        // Reports snapshots until the reporter refuses one, which leaves its queue full.
        while (agent.rsdReporter.report(new Snapshot("/a", 1, "guid", Collections.emptyList(), 0))) {
        }
        assertFalse(tracker.isWithinLimits(true, false, null), "queue full");
        assertFalse(tracker.isWithinLimits(false, false, null));
        assertTrue(tracker.isWithinLimits(false, true, null), "forced");
    }

    @Test
    void allocationElementsAreConvertedInOrderFromTheListAsItIsNow() {
        List<AllocationElement> elements = new ArrayList<>();
        elements.add(element("Café", AllocationElement.Type.JS));
        // The helper keeps the list it was given, so the element added below is seen by the next
        // conversion.
        ProcAllocSnapHelper helper = new ProcAllocSnapHelper(elements);
        var first = helper.addAllocationElements().get(0);
        // Byte fields decode as UTF-8, so the accented class name survives; children stays null.
        assertEquals("AllocationElement(klass=Café, lineNumber=12, method=add, type=JS, count=3, fileName=cart.php, numChildren=2,"
                + " size=4096, children=null)", first.toString());

        elements.add(element("Cart", AllocationElement.Type.PHP));
        // A PHP element converts to CallType.UNDEFINED.
        assertEquals(CallType.UNDEFINED, helper.addAllocationElements().get(1).getType());
    }

    private static ProcessSnapshotNodeRequest request(long id, long timestamp) {
        ProcessSnapshotNodeRequest request = new ProcessSnapshotNodeRequest();
        request.setId(id);
        request.setTimestamp(timestamp);
        return request;
    }

    private static AllocationElement element(String klass, AllocationElement.Type type) {
        return AllocationElement.newBuilder().setKlass(ByteString.copyFromUtf8(klass))
                .setMethod(ByteString.copyFromUtf8("add")).setFileName(ByteString.copyFromUtf8("cart.php")).setLineNumber(12)
                .setCount(3).setNumChildren(2).setSize(4096).setType(type).build();
    }
}
