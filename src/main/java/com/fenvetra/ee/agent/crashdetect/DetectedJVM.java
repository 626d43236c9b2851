/*
 * Holds the facts recorded for one JVM (pid, node and home directories, JVM options, environment,
 * registration names and creation time) together with the encoder and logger it was built with.
 * All of these are final; only the link to the persistence file can change, through its setter.
 */
package com.fenvetra.ee.agent.crashdetect;

import com.fenvetra.ee.agent.resolver.AgentRegistrationInfo;
import com.fenvetra.ee.agent.util.StringEncoder;
import com.fenvetra.ee.util.logging.ILogger;

import java.util.Map;

/**
 * A JVM that ran with the agent, as recorded in its process persistence file.
 */
public class DetectedJVM {

    private final long pid;
    private final String nodeDirectory;
    private final String homeDirectory;
    /**
     * The array and the map below are stored as passed, without copies, so later changes by the
     * caller show through here.
     */
    private final String[] javaCommandLineOptions;
    private final Map<String, String> environmentVars;
    private final AgentRegistrationInfo registrationInfo;
    private final long timeCreated;
    private final StringEncoder stringEncoder;
    private final ILogger logger;

    /**
     * Null until setProcessPersistenceFile is called, so the getter can return null.
     */
    private JVMProcessPersistenceFile processPersistenceFile;

    public DetectedJVM(long pid, String nodeDirectory, String homeDirectory, String[] javaCommandLineOptions,
                       Map<String, String> environmentVars, AgentRegistrationInfo registrationInfo, long timeCreated,
                       StringEncoder stringEncoder, ILogger logger) {
        this.pid = pid;
        this.nodeDirectory = nodeDirectory;
        this.homeDirectory = homeDirectory;
        this.javaCommandLineOptions = javaCommandLineOptions;
        this.environmentVars = environmentVars;
        this.registrationInfo = registrationInfo;
        this.timeCreated = timeCreated;
        this.stringEncoder = stringEncoder;
        this.logger = logger;
    }

    public void setProcessPersistenceFile(JVMProcessPersistenceFile processPersistenceFile) {
        this.processPersistenceFile = processPersistenceFile;
    }

    public JVMProcessPersistenceFile getProcessPersistenceFile() {
        return processPersistenceFile;
    }
}
