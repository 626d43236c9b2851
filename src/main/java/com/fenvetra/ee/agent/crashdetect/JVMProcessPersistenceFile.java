/*
 * Records how one monitored JVM process was launched (pid, node, app and tier names, directories,
 * controller address, account key, command line and environment) and stores it as a
 * Java-serialized file at <nodeDirectory>/conf/<nodeName>/processPersistenceFile.ser. A caller
 * builds the record and calls write(). Later, read() finds it by node directory and name, or
 * locateProcessPersistenceFileForPid() finds it by scanning subdirectories for a matching pid.
 * Either path reattaches the transient logger, and createDetectedJVM() then turns the record into
 * a DetectedJVM linked back to it. delete() removes the same path that write() uses. I/O failures
 * are logged rather than thrown.
 */
package com.fenvetra.ee.agent.crashdetect;

import com.fenvetra.ee.agent.resolver.AgentRegistrationInfo;
import com.fenvetra.ee.agent.util.StringEncoder;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.serialize.LookAheadObjectInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class JVMProcessPersistenceFile implements Serializable {

    /**
     * Files are read back with standard serialization, so changing this value makes files written
     * under the old value unreadable; read() then logs the InvalidClassException and returns null.
     */
    private static final long serialVersionUID = 1l;

    /**
     * Used both for the per-node path in getFile and as the name matched in each subdirectory
     * during the pid scan.
     */
    private static final String FILE_NAME = "processPersistenceFile.ser";

    private final long pid;
    private final long nodeID;
    private final String nodeDirectory;
    private final String appName;
    private final String tierName;
    private final String nodeName;
    private final String homeDirectory;
    private final String machineId;
    private final String controllerHost;
    private final String accountKey;
    private final String versionDirectory;
    private final String uniqueHostId;

    private final int controllerPort;
    private final String[] javaCommandLineOptions;
    /**
     * Serialized with the record, so the map's contents must themselves be serializable; the
     * HashMap copy made in the constructor ensures that.
     */
    private final Map<String, String> environmentVars;

    /**
     * Captured when the object is constructed, not when it is written, and survives serialization,
     * so a record restored days later still reports its original creation time to DetectedJVM.
     */
    private final long timeCreated;

    /**
     * Not serialized, so every deserialized instance has a null logger until a read method assigns
     * the caller's logger.
     */
    private transient ILogger logger;

    public JVMProcessPersistenceFile(long pid, String nodeDirectory, String appName, String tierName, String nodeName, String homeDirectory,
                                     String machineId, String uniqueHostId, long nodeID, String controllerHost, int controllerPort,
                                     String accountKey, String[] javaCommandLineOptions, Map<String, String> environmentVars, String versionDirectory,
                                     ILogger logger) {

        this.pid = pid;
        this.nodeDirectory = nodeDirectory;
        this.appName = appName;
        this.tierName = tierName;
        this.nodeName = nodeName;
        this.homeDirectory = homeDirectory;
        this.machineId = machineId;
        this.uniqueHostId = uniqueHostId;
        this.nodeID = nodeID;
        this.controllerHost = controllerHost;
        this.controllerPort = controllerPort;
        this.accountKey = accountKey;
        this.javaCommandLineOptions = javaCommandLineOptions;
        // The copy isolates the record from later changes to the caller's map; a null map throws
        // NullPointerException here.
        this.environmentVars = new HashMap<String, String>(environmentVars);
        this.versionDirectory = versionDirectory;
        this.timeCreated = System.currentTimeMillis();
        this.logger = logger;
    }

    public long getPid() {
        return pid;
    }

    /**
     * Rebuilds the path from this record's nodeDirectory and nodeName, so it removes exactly the
     * file write() would create.
     */
    public void delete() {
        File persistenceFile = getFile(nodeDirectory, nodeName);
        if (persistenceFile.exists()) {
            if (!persistenceFile.delete()) {
                logger.warn("Unable to delete JVM process persistence file " + persistenceFile.getAbsolutePath());
            }
        }
    }

    /**
     * Creates any missing conf/<nodeName> directories first; if they cannot be made, it logs a
     * warning and writes nothing.
     */
    public void write() {
        File persistenceFile = getFile(nodeDirectory, nodeName);

        try {
            File directory = persistenceFile.getParentFile();
            if (!directory.exists()) {
                if (!directory.mkdirs()) {
                    logger.warn("Unable to create directory " + directory.getAbsolutePath() + ".  Cannot write JVM process persistence file");
                    return;
                }
            }

            // FileOutputStream truncates an existing file, so a new write replaces the previous
            // record for the same node.
            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(persistenceFile));
            try {
                oos.writeObject(this);
            } finally {
                oos.close();
            }
        } catch (IOException e) {
            logger.error("Unable to write JVM process persistence file " + persistenceFile.getAbsolutePath(), e);
            // Removes the partially written file so that a later read() does not find a truncated
            // stream.
            delete();
        }
    }

    public DetectedJVM createDetectedJVM(StringEncoder stringEncoder) {

        // Rebuilds registration details from the stored app, tier and node names only; the
        // controller settings are not passed along here.
        AgentRegistrationInfo regInfo = new AgentRegistrationInfo(appName, tierName, nodeName, false);

        DetectedJVM returnObject = new DetectedJVM(pid, nodeDirectory, homeDirectory, javaCommandLineOptions, environmentVars, regInfo, timeCreated,
                stringEncoder, logger);

        // Links the DetectedJVM back to this record, so code holding the DetectedJVM can reach the
        // persisted file.
        returnObject.setProcessPersistenceFile(this);

        return returnObject;
    }

    /**
     * Returns null when the file is absent, is a directory, or cannot be deserialized.
     */
    public static JVMProcessPersistenceFile read(String nodeDirectory, String nodeName, ILogger logger) {
        JVMProcessPersistenceFile returnObject = null;

        File persistenceFile = getFile(nodeDirectory, nodeName);
        if (persistenceFile != null && persistenceFile.exists() && !persistenceFile.isDirectory()) {
            returnObject = read(persistenceFile, logger);
        }

        return returnObject;
    }

    /**
     * Makes this class's loader the thread's context loader while the object is read, and the
     * finally block restores the caller's loader on every path, including failures.
     */
    private static JVMProcessPersistenceFile read(File persistenceFile, ILogger logger) {
        ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
        ClassLoader serviceClassLoader = JVMProcessPersistenceFile.class.getClassLoader();
        logger.debug("Setting AgentClassLoader as Context ClassLoader");
        Thread.currentThread().setContextClassLoader(serviceClassLoader);

        JVMProcessPersistenceFile returnObject = null;
        try {
            FileInputStream fis = new FileInputStream(persistenceFile);

            try {
                // The file is closed below even when the stream's header can't be read.
                LookAheadObjectInputStream iis = new LookAheadObjectInputStream(fis);
                // A file that holds another type fails this cast; the ClassCastException is caught
                // below and null is returned.
                returnObject = (JVMProcessPersistenceFile) iis.readObject();
                // Reattaches the logger, because the transient field comes back null after
                // deserialization.
                returnObject.logger = logger;

            } finally {
                fis.close();
            }

        } catch (Exception e) {
            // Exceptions are logged, not rethrown, and the method returns whatever was assigned,
            // which is null if deserialization failed.
            logger.error(e.toString(), e);
        } finally {
            if (logger.isDebugEnabled()) {
                logger.debug("Restoring Context ClassLoader to " + originalClassLoader);
            }
            Thread.currentThread().setContextClassLoader(originalClassLoader);
        }

        return returnObject;
    }

    private static File getFile(String nodeDirectory, String nodeName) {
        return new File(createDirectory(nodeDirectory, nodeName), FILE_NAME);
    }

    private static File createDirectory(String nodeDirectory, String nodeName) {
        // For nodeDirectory "/opt/agent" and nodeName "node1", this yields /opt/agent/conf/node1,
        // and getFile appends processPersistenceFile.ser.
        return new File(new File(nodeDirectory), "conf" + File.separator + nodeName);
    }

    public String getAppName() {
        return appName;
    }

    public String getMachineId() {
        return machineId;
    }

    public String getUniqueHostId() {
        return uniqueHostId;
    }

    public long getNodeID() {
        return nodeID;
    }

    public Map<String, String> getEnvironmentVars() {
        return environmentVars;
    }

    public String getHomeDirectory() {
        return homeDirectory;
    }

    public String getControllerHost() {
        return controllerHost;
    }

    public int getControllerPort() {
        return controllerPort;
    }

    public String getAccountKey() {
        return accountKey;
    }

    public String getTierName() {
        return tierName;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getVersionDirectory() {
        return versionDirectory;
    }

    /**
     * Checks each immediate subdirectory of the given directory for the persistence file,
     * deserializes it, and returns the first record whose pid matches. listFiles order is
     * unspecified, so if two records share a pid, either one may be returned. Returns null when
     * nothing matches or the directory does not exist.
     */
    public static JVMProcessPersistenceFile locateProcessPersistenceFileForPid(long pid, String directory, ILogger logger) {

        JVMProcessPersistenceFile returnObject = null;
        try {

            File directoryFile = new File(directory);
            if (directoryFile.isDirectory()) {
                File[] subDirectories = directoryFile.listFiles();
                if (subDirectories != null) {
                    for (File nextSubDirectory : subDirectories) {
                        if (nextSubDirectory.isDirectory()) {
                            File processPersistenceFile = new File(nextSubDirectory, FILE_NAME);
                            if (processPersistenceFile.exists()) {
                                // Unreadable files yield null from read() and are skipped, so the
                                // scan moves on to the next subdirectory.
                                JVMProcessPersistenceFile nextFile = read(processPersistenceFile, logger);
                                if (nextFile != null && nextFile.pid == pid) {
                                    returnObject = nextFile;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error(String.format("Caught %s attempting to locate process persistence file in %s", e, directory), e);
        }

        return returnObject;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("<pid = ").append(pid);
        sb.append("    nodeDirectory = ").append(nodeDirectory);
        sb.append("    appName = ").append(appName);
        sb.append("    tierName = ").append(tierName);
        sb.append("    nodeName = ").append(nodeName);
        sb.append("    homeDirectory = ").append(homeDirectory);
        sb.append("    machineId = ").append(machineId);
        sb.append("    uniqueHostId = ").append(uniqueHostId != null ? uniqueHostId : "null");
        sb.append("    controllerHost = ").append(controllerHost);
        sb.append("    controllerPort = ").append(Integer.toString(controllerPort));
        // The account key is always printed masked, and the command line and environment are left
        // out.
        sb.append("    accountAccessKey = ****");
        sb.append("    versionDirectory = ").append(versionDirectory).append(">");
        return sb.toString();
    }
}
