/*
 * Tests writing JVM process records to per-node files under a temporary directory, reading them
 * back by node name, finding one by process id across the conf directory, and deleting them. A
 * second test checks that a file holding another serialized type is refused with a logged error. A
 * recording logger collects every message so each test can check for errors.
 */
package com.fenvetra.ee.agent.crashdetect;

import com.fenvetra.ee.agent.util.StringEncoder;
import com.fenvetra.ee.util.logging.RecordingLogger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class JVMProcessPersistenceFileTest {

    @TempDir
    File nodeDirectory;

    private final RecordingLogger log = new RecordingLogger();

    /**
     * Builds a record whose node id is pid + 1000, so pid 100 reads back as node id 1100; the
     * other values are fixed.
     */
    private JVMProcessPersistenceFile file(long pid, String nodeName) {
        return new JVMProcessPersistenceFile(pid, nodeDirectory.getPath(), "app", "tier", nodeName, "/home/agent",
                "machine-1", "host-1", pid + 1000, "controller.local", 8090, "key",
                new String[] {"-Xmx1g"}, Map.of("LANG", "C"), "ver1", log);
    }

    @Test
    void writeReadLocateAndDelete() {
        JVMProcessPersistenceFile first = file(100, "node1");
        first.write();
        file(200, "node2").write();
        // Each write goes to conf/<nodeName>/processPersistenceFile.ser under the node directory.
        assertTrue(new File(nodeDirectory, "conf/node1/processPersistenceFile.ser").isFile());

        JVMProcessPersistenceFile read = JVMProcessPersistenceFile.read(nodeDirectory.getPath(), "node1", log);
        assertEquals(100, read.getPid());
        assertEquals(1100, read.getNodeID());
        assertEquals("node1", read.getNodeName());
        assertEquals(8090, read.getControllerPort());
        assertEquals(Map.of("LANG", "C"), read.getEnvironmentVars());

        String confDir = new File(nodeDirectory, "conf").getPath();
        assertEquals("node2", JVMProcessPersistenceFile.locateProcessPersistenceFileForPid(200, confDir, log).getNodeName());
        // No record was written with pid 300, so the search gives null.
        assertNull(JVMProcessPersistenceFile.locateProcessPersistenceFileForPid(300, confDir, log));

        DetectedJVM jvm = read.createDetectedJVM(new StringEncoder());
        assertSame(read, jvm.getProcessPersistenceFile());

        read.delete();
        assertNull(JVMProcessPersistenceFile.read(nodeDirectory.getPath(), "node1", log));
        // Nothing in the whole run may be logged at ERROR level.
        assertFalse(log.joined().contains("ERROR"), log.joined());
    }

    @Test
    void foreignObjectInFileIsRefused() throws Exception {
        File dir = new File(nodeDirectory, "conf/node1");
        assertTrue(dir.mkdirs());
        // Writes a serialized ArrayList where a record is expected; read must return null and log
        // an InvalidClassException.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, "processPersistenceFile.ser")))) {
            out.writeObject(new ArrayList<String>());
        }
        assertNull(JVMProcessPersistenceFile.read(nodeDirectory.getPath(), "node1", log));
        assertTrue(log.joined().contains("ERROR java.io.InvalidClassException"), log.joined());
    }
}
