/*
 * A scheduled task calls register, which builds the request decorator and the host facts once,
 * fills an AppAgentConfigurationRequest from the current registration info and sends it;
 * handleAnswer then applies the answer. The volatile fields hold what answers set, so the getters
 * can read them from other threads. Apart from the constructor and setAgentType, only the
 * synchronized register writes them. ConfigurationContext lets the decorator read the
 * initial-attempt flag, which handleAnswer clears on the first answer that carries a node id; an
 * answer without one changes nothing.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigurationChannelRequestDecorator;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannelContext;
import com.fenvetra.ee.agent.cloud.CloudInstanceIdGetter;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.ControllerTimeSkewHandler;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.IControllerTimeSkewHandler;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.crashdetect.JVMProcessPersistenceFile;
import com.fenvetra.ee.agent.resolver.AgentRegistrationInfo;
import com.fenvetra.ee.agent.resolver.AgentSystemProperties;
import com.fenvetra.ee.agent.util.AgentSystemInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.rest.ControllerHttpClient;
import com.fenvetra.ee.rest.controller.request.AppAgentConfigurationRequest;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Registers the node with the controller and asks again at a fixed interval: keeps the node and
 * component ids, hands the answer's timestamp to the skew handler and its node properties to the
 * config manager, and keeps the whole last answer for the parts that read their own configuration
 * from it. Once the node id is known, the JVM's process persistence file is written; it is
 * deleted when the JVM shuts down normally.
 */
public class ConfigurationChannel implements IConfigurationChannel {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CONFIG.ConfigurationChannel");

    private final AgentSystemProperties settings;
    private final ControllerHttpClient controllerHttpClient;
    private final CloudInstanceIdGetter cloudInstanceIdGetter;
    private final SensitiveDataScrubber dataScrubber;
    private final ControllerTimeSkewHandler skewHandler;
    private final ConfigManager configManager;
    private final IAgentSchedulerManager schedulerManager;
    private final String installDir;
    /**
     * Reads this channel's fields live, so a request built after the first accepted answer sees
     * the initial-attempt flag as false.
     */
    private final ConfigurationContext context = new ConfigurationContext();

    /**
     * Made on the first attempt, not at start: finding the cloud id, container id and host names
     * may wait on the network.
     */
    private ConfigurationChannelRequestDecorator decorator;
    /**
     * Filled together with the decorator on the first attempt and never refreshed afterwards; an
     * empty array when no address could be listed.
     */
    private String[] hostIpAddresses;
    /**
     * The local host name, or null when the lookup failed.
     */
    private String uniqueHostInfo;

    /**
     * Replaced as a whole when the controller renames the node, so a reader sees either the old
     * info or the new, never a mix.
     */
    private volatile AgentRegistrationInfo registrationInfo;
    /**
     * Stays true through failed attempts and answers without a node id, so each retry still sends
     * the initial-attempt data.
     */
    private volatile boolean initialAgentRegistrationAttempt = true;
    /**
     * Both ids stay 0 until an answer carries a non-zero node id; componentId can remain 0 after
     * that if the answer has no component id.
     */
    private volatile long nodeId;
    private volatile long componentId;
    private volatile JsonNode lastControllerAnswer;
    /**
     * Null unless setAgentType was called, and then sent as null.
     */
    private volatile AgentType agentType;

    public ConfigurationChannel(AgentSystemProperties settings, ControllerHttpClient controllerHttpClient,
                                CloudInstanceIdGetter cloudInstanceIdGetter, SensitiveDataScrubber dataScrubber,
                                ControllerTimeSkewHandler skewHandler, ConfigManager configManager,
                                IAgentSchedulerManager schedulerManager, String installDir) {
        this.settings = settings;
        this.controllerHttpClient = controllerHttpClient;
        this.cloudInstanceIdGetter = cloudInstanceIdGetter;
        this.dataScrubber = dataScrubber;
        this.skewHandler = skewHandler;
        this.configManager = configManager;
        this.schedulerManager = schedulerManager;
        this.installDir = installDir;
        this.registrationInfo = settings.getAgentRegistrationInfo();
    }

    /**
     * Registers on the agent's scheduler at once, then every refresh interval; the application is
     * never held up by the controller.
     */
    public void start() {
        // With a fixed delay, each next attempt starts one interval after the previous one ends,
        // so a slow controller never stacks attempts. The first attempt runs at once because the
        // initial delay is 0.
        int interval = settings.getRegistrationRefreshIntervalSeconds();
        schedulerManager.getAgentGlobalScheduler().scheduleWithFixedDelay(new IAgentRunnable() {
            @Override
            public void run() {
                register();
            }
        }, 0, interval, AgentTimeUnit.SECONDS);
        logger.info("Registering with the controller every " + interval + " s");
    }

    /**
     * One registration attempt. Failures are logged; the next attempt comes at the interval.
     */
    public synchronized void register() {
        try {
            // If the decorator's constructor throws, the field stays null and the whole setup is
            // retried on the next attempt.
            if (decorator == null) {
                decorator = new ConfigurationChannelRequestDecorator(context, cloudInstanceIdGetter, settings);
                uniqueHostInfo = getHostName();
                hostIpAddresses = getHostIpAddresses();
            }
            // A single snapshot, so every decorator call in this request sees the same
            // registration info.
            AgentRegistrationInfo info = registrationInfo;
            AppAgentConfigurationRequest request = new AppAgentConfigurationRequest();
            decorator.setRequestForNodeReuse(request, info);
            decorator.setRequestForNodeName(request, info);
            decorator.setRequestForOtherAgentSettings(request, info, ManagementFactory.getRuntimeMXBean().getName(),
                    info.getApplicationName(), info.getApplicationComponentName(), uniqueHostInfo, installDir,
                    AgentEntryPoint.getJavaAgentVersion());
            request.setAgentType(agentType);
            // The conf directory is installDir/conf, or null when the install directory is
            // unknown.
            decorator.setRequestForInitialAgentRegistrationAttempt(context, request, dataScrubber, logger,
                    hostIpAddresses, uniqueHostInfo, installDir, installDir == null ? null : new File(installDir, "conf").getPath());

            // These two times bracket the round trip. For example, sent 1000 and received 1200
            // tell the skew handler that the controller's timestamp was taken somewhere within
            // those 200 ms.
            long sent = System.currentTimeMillis();
            JsonNode answer = request.send(controllerHttpClient);
            long received = System.currentTimeMillis();
            // A null answer leaves the ids, the node properties and the initial-attempt flag as
            // they were.
            if (answer != null) {
                handleAnswer(answer, sent, received);
            }
        } catch (Throwable t) {
            // Catching Throwable keeps any failure, errors included, from escaping into the
            // scheduler's task.
            logger.error("Registration with the controller failed", t);
        }
    }

    private void handleAnswer(JsonNode answer, long sent, long received) {
        // asLong(0) yields 0 both for a missing field and for text that is not a number. Either
        // way the answer is dropped whole, including its timestamp and node properties.
        long answeredNodeId = answer.path("nodeId").asLong(0);
        if (answeredNodeId == 0) {
            logger.warn("The controller's answer has no node id: " + answer);
            return;
        }
        nodeId = answeredNodeId;
        componentId = answer.path("componentId").asLong(0);
        // asText(null) gives null when the field is missing, which keeps the current name. A
        // different name replaces the info with a copy in which only the node name changes.
        String answeredNodeName = answer.path("nodeName").asText(null);
        AgentRegistrationInfo info = registrationInfo;
        if (answeredNodeName != null && !answeredNodeName.equals(info.getApplicationComponentNodeName())) {
            registrationInfo = new AgentRegistrationInfo(info.getApplicationName(), info.getApplicationComponentName(),
                    answeredNodeName, info.isAutoResolution(), info.isEphemeralNode(), info.isForceAgentRegistrationConfig());
        }
        if (answer.has("timestamp")) {
            skewHandler.update(answer.get("timestamp").asLong(), sent, received);
        }
        // Stored before the properties are delivered, so a listener called from
        // updateNodeProperties already sees this answer through getLastControllerAnswer.
        lastControllerAnswer = answer;
        // Runs once per channel, so the persistence file is written and its shutdown hook added
        // only once.
        if (initialAgentRegistrationAttempt) {
            initialAgentRegistrationAttempt = false;
            logger.info("Registered with the controller: node [" + registrationInfo.getApplicationComponentNodeName()
                    + "] id " + nodeId + ", component id " + componentId);
            writeProcessPersistenceFile();
        }
        Map<String, String> nodeProperties = new HashMap<String, String>();
        // A missing nodeProperties field yields no fields. The map is then empty, and every
        // registered property goes back to its default.
        Iterator<Map.Entry<String, JsonNode>> fields = answer.path("nodeProperties").fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            // asText gives "" for an object or array value, so such a property is delivered as an
            // empty string.
            nodeProperties.put(field.getKey(), field.getValue().asText());
        }
        // Runs while this channel's lock is held and then takes the config manager's own lock.
        configManager.updateNodeProperties(nodeProperties);
    }

    private void writeProcessPersistenceFile() {
        if (installDir == null) {
            logger.warn("The agent's install directory is unknown; no process persistence file is written");
            return;
        }
        AgentRegistrationInfo info = registrationInfo;
        // Falls back to the node id as text, for example "4711" for node id 4711, when the info
        // has no node name.
        String nodeName = info.getApplicationComponentNodeName() != null ? info.getApplicationComponentNodeName() : String.valueOf(nodeId);
        final JVMProcessPersistenceFile file = new JVMProcessPersistenceFile(ProcessHandle.current().pid(), installDir,
                info.getApplicationName(), info.getApplicationComponentName(), nodeName, installDir, uniqueHostInfo,
                uniqueHostInfo, nodeId, settings.getControllerHost(), settings.getControllerPort(),
                settings.getAccountAccessKey(), AgentSystemInfo.getVMArgs(), AgentSystemInfo.getEnvironmentVariables(),
                installDir, logger);
        file.write();
        // A JVM that halts or crashes skips shutdown hooks, so in that case the file stays behind.
        Runtime.getRuntime().addShutdownHook(new Thread(file::delete, "fenvetra-agent-persistence-cleanup"));
    }

    private static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            logger.warn("Unable to get this host's name: " + e);
            return null;
        }
    }

    /**
     * The addresses of the host's interfaces that are up, loopback excluded.
     */
    private static String[] getHostIpAddresses() {
        List<String> addresses = new ArrayList<String>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                        String text = address.getHostAddress();
                        int scope = text.indexOf('%');
                        // Strips an IPv6 scope suffix, for example "fe80:0:0:0:0:0:0:1%eth0"
                        // becomes "fe80:0:0:0:0:0:0:1".
                        addresses.add(scope < 0 ? text : text.substring(0, scope));
                    }
                }
            }
        } catch (Exception e) {
            // A failure part way through keeps the addresses already collected.
            logger.warn("Unable to list this host's IP addresses: " + e);
        }
        return addresses.toArray(new String[0]);
    }

    /**
     * The kind of agent this node registers as, for a proxy's node; set before start.
     */
    public void setAgentType(AgentType agentType) {
        // A value set after start is still picked up, but only from the next request on.
        this.agentType = agentType;
    }

    @Override
    public long getNodeID() {
        return nodeId;
    }

    @Override
    public long getComponentID() {
        return componentId;
    }

    @Override
    public String getApplicationName() {
        // After the controller renames the node, this still returns the application name from the
        // replaced info, because the copy keeps it.
        return registrationInfo.getApplicationName();
    }

    @Override
    public String getComponentName() {
        return registrationInfo.getApplicationComponentName();
    }

    @Override
    public IControllerTimeSkewHandler getSkewHandler() {
        return skewHandler;
    }

    @Override
    public JsonNode getLastControllerAnswer() {
        return lastControllerAnswer;
    }

    /**
     * An inner, non-static class, so each call reads the enclosing channel's settings and flag at
     * that moment.
     */
    public class ConfigurationContext implements IConfigurationChannelContext {

        public boolean isReuseNodeName() {
            return settings.isNodeReuseEnabled();
        }

        public ConfigurationChannel getConfigurationChannel() {
            return ConfigurationChannel.this;
        }

        @Override
        public boolean isInitialAgentRegistrationAttempt() {
            // Turns false only after the first answer with a non-zero node id.
            return initialAgentRegistrationAttempt;
        }
    }
}
