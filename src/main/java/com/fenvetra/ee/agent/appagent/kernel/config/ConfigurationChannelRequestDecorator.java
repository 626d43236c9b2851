/*
 * Fills a controller configuration request with this agent's registration details. It sets the
 * node name, ephemeral and reuse flags, and host and install data. Only on the first registration
 * attempt, it also adds scrubbed VM arguments, system properties, environment variables, node
 * meta-info and tags. Node meta-info is one flat string in which keys and values alternate, joined
 * by "___". Keys the user already supplied are collected first, then each appender adds its pair,
 * and the finished string is parsed into name-value pairs. The cloud instance id and container id
 * are read once, when the instance is built, and every request from that instance shares them.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.ConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.ConfigurationChannelHelper;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannelContext;
import com.fenvetra.ee.agent.cloud.CloudInstanceIdGetter;
import com.fenvetra.ee.agent.resolver.AgentRegistrationInfo;
import com.fenvetra.ee.agent.resolver.AgentSystemProperties;
import com.fenvetra.ee.agent.util.AgentSystemInfo;
import com.fenvetra.ee.agent.util.container.ContainerIdExtractor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataConfig;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.tag.TagInfo;
import com.fenvetra.ee.controller.api.util.NameValuePairConverter;
import com.fenvetra.ee.rest.controller.request.TagInfoSet;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;
import com.fenvetra.ee.rest.controller.request.spi.controller.IAppAgentControllerConfigurationRequest;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.string.StringRegexOperations;
import com.fenvetra.ee.util.system.SystemUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each instance keeps the context, the system properties, the cloud id and the container id from
 * its construction. The public methods only write into the request they are given and keep no
 * reference to it.
 */
public class ConfigurationChannelRequestDecorator {
    /**
     * Meta-info keys this class adds. The container-id and host-name keys are also checked against
     * user-supplied keys, so a value the user set for them is not replaced.
     */
    private static final String CONTAINER_ID_KEY = "appdynamicsContainerId";
    private static final String HOST_NAME = "appdynamicsHostName";
    private static final String AGENT_VERSION = "appdynamicsAgentVersion";
    private static final String INSTALL_DIR = "appdynamicsInstallDir";
    private static final String CONF_DIR = "appdynamicsConfDir";
    private static final String SMART_AGENT_ID = "appdynamicsSmartAgentId";
    private static final String OS_NAME = "osName";

    /**
     * Environment variable that holds the smart-agent id; it is read only for Java agents.
     */
    private static final String APPDYNAMICS_SMART_AGENT_ID_ENV_VAR = "APPD_SMART_AGENT";

    private static final String OS_NAME_JVM_PROPERTY = "os.name";

    /**
     * The cloud id list is read as key at index 0 and value at index 1, so fewer than two entries
     * cannot form a pair.
     */
    private static final int MIN_CLOUD_INSTANCE_ID_ATTRIBUTE_SIZE = 2;
    /**
     * Separates a key from its value and one pair from the next: "a___1___b___2" holds the pairs
     * a=1 and b=2.
     */
    private static final String SEPARATOR = "___";
    private static final String TRUE = "true";

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CONFIG.ConfigurationChannelRequestDecorator");
    private final ConfigurationChannel.ConfigurationContext configContext;
    private final AgentSystemProperties agentSystemProperties ;
    private final List<String> cloudInstanceId;
    /**
     * Read once per instance, so every request built by this decorator reports the same container
     * id.
     */
    private final String containerId = ContainerIdExtractor.getInstance().getContainerID();

    public ConfigurationChannelRequestDecorator(ConfigurationChannel.ConfigurationContext context, CloudInstanceIdGetter cloudInstanceIdGetter,
                                                AgentSystemProperties agentSystemProperties) {
        this.configContext = context;
        this.agentSystemProperties = agentSystemProperties;
        // A list shorter than two entries is emptied in place. appendCloudInstanceIdIfEnabled then
        // only needs an isEmpty check before it reads indexes 0 and 1.
        cloudInstanceId = cloudInstanceIdGetter.getCloudInstanceIdSafe();
        if (cloudInstanceId.size() < MIN_CLOUD_INSTANCE_ID_ATTRIBUTE_SIZE) {
            cloudInstanceId.clear();
        }
    }

    /**
     * Writes a reuse prefix only when reuse is on in the context and the node is not ephemeral. If
     * both are set, ephemeral wins, reuse is dropped and a warning is logged.
     */
    public void setRequestForNodeReuse(final IAppAgentConfigurationRequest configRequest,
                                       final AgentRegistrationInfo agentRegistrationInfo) {
        // set reuse node name
        if (this.configContext.isReuseNodeName()) {
            if (agentRegistrationInfo.isEphemeralNode()) {
                logger.warn("Setting 'ephemeral node' is on. Node reuse property will not take effect.");
            } else {
                String autoNodePrefix = ConfigurationChannelHelper.getNodeReusePrefix(this.agentSystemProperties);
                // With no prefix in the system properties, the component name from the
                // configuration channel becomes the prefix; a component named "orders" gives the
                // prefix "orders".
                if (StringOperations.isEmpty(autoNodePrefix)) {
                    // use component name when autoReuseNodePrefix is not set
                    autoNodePrefix = this.configContext.getConfigurationChannel().getComponentName();
                }
                logger.info("Setting reuse node name property with prefix [" + autoNodePrefix + "]");
                configRequest.setReuseNodeName(autoNodePrefix);
            }
        }
    }

    /**
     * Returns the node name from the latest registration info, which may be null. A null name
     * leaves the request's node name unchanged, but ephemeral marking still happens.
     */
    public String setRequestForNodeName(final IAppAgentConfigurationRequest configRequest,
                                        final AgentRegistrationInfo latestAgentRegistrationInfo) {
        // Ensure the node name is set in any further requests to this configuration controller for this node
        String nodeName = latestAgentRegistrationInfo.getApplicationComponentNodeName();

        if(nodeName != null) {
            configRequest.setApplicationComponentNodeName(nodeName);
        }

        if (latestAgentRegistrationInfo.isEphemeralNode()) {
            // mark the node in controller as an ephemeral node
            configRequest.markEphemeral();
            logger.info("Marking node ephemeral for node name: " + nodeName);
        }
        return nodeName;
    }

    /**
     * Host identity, install dir and the force-registration flag are always written. Application
     * name, component name and version are written only when non-null, so a null argument leaves
     * the request's existing value alone.
     */
    public void setRequestForOtherAgentSettings(final IAppAgentConfigurationRequest configRequest,
                                                 final AgentRegistrationInfo latestAgentRegistrationInfo,
                                                 final String nodeUniqueLocalId,
                                                 final String applicationName,
                                                 final String componentName,
                                                 final String uniqueHostInfo,
                                                 final String installDir,
                                                 final String version) {
        configRequest.setHostIdentifyingInfo(uniqueHostInfo, nodeUniqueLocalId);
        configRequest.setInstallDir(installDir);

        //set forceTierAndNodeRegistrationConfig flag
        configRequest.setForceAgentRegistrationConfig(latestAgentRegistrationInfo.isForceAgentRegistrationConfig());

        //set auto resolution flag
        if (latestAgentRegistrationInfo.isAutoResolution()) {
            configRequest.setAutoResolution(true);
        }

        //set application name
        if (applicationName != null) {
            configRequest.setApplicationName(applicationName);
        }

        //set tier name
        if (componentName != null) {
            configRequest.setApplicationComponentName(componentName);
        }

        //send agent version to controller
        if (version != null) {
            configRequest.setAgentVersion(version);
        }
    }


    /**
     * Does nothing unless the context marks this as the initial registration attempt. User keys
     * are taken from the raw meta-info before anything is appended, so later checks compare only
     * against what the user supplied.
     */
    public void setRequestForInitialAgentRegistrationAttempt(final IConfigurationChannelContext context,
                                                             final IAppAgentConfigurationRequest configRequest,
                                                             final SensitiveDataScrubber dataScrubber,
                                                             final IADLogger logger,
                                                             final String[] hostIpAddresses,
                                                             final String uniqueHostInfo,
                                                             final String installDir,
                                                             final String confDir) {

        // Get system and env properties only for initial registration attempt
        if (context.isInitialAgentRegistrationAttempt()) {
            configRequest.setInitialAgentRegistrationAttempt();

            gatherSystemAndEnvProperties(configRequest, dataScrubber);

            String nameValuePairsNodeMetaInfo = this.agentSystemProperties.getNodeMetaInfo();
            Set<String> keys = extractKeysFromNodeMetaInfo(nameValuePairsNodeMetaInfo);
            // The returned string is the user meta-info followed by every agent pair accepted by
            // the appenders.
            nameValuePairsNodeMetaInfo = updateNodeMetaInfo(keys, nameValuePairsNodeMetaInfo, hostIpAddresses, uniqueHostInfo, installDir, confDir);

            setRequestWithMetaInfo(configRequest, logger, nameValuePairsNodeMetaInfo);
            // tags can be disabled with a system property
            if (!Boolean.getBoolean("appdynamics.disable.tags") && configRequest instanceof IAppAgentControllerConfigurationRequest) {
                String tags = this.agentSystemProperties.getTags();
                setRequestWithTags(configRequest, tags);
            } else {
                logger.warn("Unable to add tags");
            }

        }

    }

    /**
     * The call order fixes the pair order in the result. The first five appenders skip keys the
     * user already set; the later ones append without looking at the keys.
     */
    private String updateNodeMetaInfo(Set<String> keys, String nameValuePairsNodeMetaInfo, String[] hostIpAddresses, String uniqueHostInfo, String installDir, String confDir) {
        // Append PID only if the user has not explicitly set it
        nameValuePairsNodeMetaInfo = appendJvmPidIfPresent(keys, nameValuePairsNodeMetaInfo);

        nameValuePairsNodeMetaInfo = appendHostIpAddressesIfPresent(keys, hostIpAddresses, nameValuePairsNodeMetaInfo);

        // Add host cloud information
        nameValuePairsNodeMetaInfo = appendCloudInstanceIdIfEnabled(keys, nameValuePairsNodeMetaInfo);

        //Add host container id information
        nameValuePairsNodeMetaInfo = appendContainerIdIfEnabled(keys, nameValuePairsNodeMetaInfo);

        // Append hostname only if the user has not explicitly set it
        nameValuePairsNodeMetaInfo = appendUniqueHostInfoIfPresent(keys, nameValuePairsNodeMetaInfo, uniqueHostInfo);

        // Add supports dev mode property
        nameValuePairsNodeMetaInfo = appendSupportsDevModeProperty(nameValuePairsNodeMetaInfo);

        //Add supports force mark historical property for cron tasks to reuse the same node
        nameValuePairsNodeMetaInfo = appendSupportsForceMarkHistoricalPropertyIfEnabled(nameValuePairsNodeMetaInfo);

        //Add agent version
        nameValuePairsNodeMetaInfo = appendJavaAgentVersion(nameValuePairsNodeMetaInfo);

        nameValuePairsNodeMetaInfo = appendAgentInstallDir(nameValuePairsNodeMetaInfo, installDir);
        nameValuePairsNodeMetaInfo = appendAgentConfigDir(nameValuePairsNodeMetaInfo, confDir);
        nameValuePairsNodeMetaInfo = appendSmartAgentIdIfPresent(nameValuePairsNodeMetaInfo);
        nameValuePairsNodeMetaInfo = appendOsInfo(nameValuePairsNodeMetaInfo);

        // Log the node meta-info gathered so far
        logger.info("Agent node meta-info thus far: " + nameValuePairsNodeMetaInfo.replace(SEPARATOR, ";"));

        return nameValuePairsNodeMetaInfo;
    }

    /**
     * The cast depends on the caller's instanceof check. An empty tag string only logs info, and a
     * string with no well-formed tag logs a warning and sets nothing.
     */
    private void setRequestWithTags(IAppAgentConfigurationRequest configRequest, String tags) {
        if (StringOperations.isNotEmpty(tags)) {
            TagInfoSet tagInfoSet = new TagInfoSet(processTags(tags));
            if (!tagInfoSet.getTags().isEmpty()) {
                ((IAppAgentControllerConfigurationRequest) configRequest).setTags(tagInfoSet);
            } else {
                logger.warn("Unable to parse tags from tag string");
            }
        } else {
            logger.info("Tag String is empty. No tags to add");
        }
    }

    /**
     * Splits on "_@_" into tags and each tag on "___". Only parts of exactly two pieces become a
     * TagInfo, numbered from 1 in order of acceptance. "env___prod_@_bad_@_team___web" gives
     * (1,env,prod) and (2,team,web). If an exception occurs, it is logged and the tags parsed so
     * far are returned.
     */
    private Set<TagInfo> processTags(String tags) {
        int tagId = 1;
        HashSet<TagInfo> tagInfoHashSet = new HashSet<TagInfo>();
        try {
            String[] tagsArray = tags.split("_@_");
            for (String tag : tagsArray) {
                String[] tagKeyValue = tag.split(SEPARATOR);
                if (tagKeyValue.length == 2) {
                    // split drops trailing empty strings, so "env___" gives one piece and is
                    // skipped, and "a___b___c" gives three and is skipped too.
                    tagInfoHashSet.add(new TagInfo(tagId++, tagKeyValue[0], tagKeyValue[1]));
                }
            }
        } catch (Exception e) {
            logger.error("Error in parsing tags", e);
        }
        return tagInfoHashSet;
    }

    private String appendHostIpAddressesIfPresent(Set<String> keys, String[] hostIpAddresses, String nameValuePairsNodeMetaInfo) {
        // Append IP addresses only if the user has not explicitly set it
        if (keys.contains("appdynamics.ip.addresses")) {
            return nameValuePairsNodeMetaInfo;
        } else {
            // The addresses are joined with commas. A null or empty array adds nothing, just as
            // when the user set the key.
            if (hostIpAddresses != null && hostIpAddresses.length > 0) {
                nameValuePairsNodeMetaInfo =
                        appendToNameValuePairsNodeMetaInfo(
                                nameValuePairsNodeMetaInfo,
                                "appdynamics.ip.addresses",
                                StringOperations.convertToCommaSeparateString(hostIpAddresses));
            }
            return nameValuePairsNodeMetaInfo;
        }
    }

    /**
     * Logs through the logger supplied by the caller. The same separator is used to parse, and the
     * request is set only when at least one pair results.
     */
    private void setRequestWithMetaInfo(IAppAgentConfigurationRequest configRequest,
                                        IADLogger logger,
                                        String nameValuePairsNodeMetaInfo)
    {
        // Parse the node metainfo into a PairList and send to the controller
        NameValuePair[] metaInfo = new NameValuePairConverter(SEPARATOR)
                .parseNameValuePairs(nameValuePairsNodeMetaInfo);
        if (metaInfo != null && metaInfo.length > 0) {
            logger.info("Detected node meta info: " + CollectionHelper.arrayToString(metaInfo));
            configRequest.setNodeMetaInfo(metaInfo);
        }
    }

    private String appendCloudInstanceIdIfEnabled(Set<String> keys, String nameValuePairsNodeMetaInfo) {
        // The constructor leaves this list either empty or with at least two entries, so index 1
        // exists whenever the list is not empty.
        if (!cloudInstanceId.isEmpty() && !keys.contains(cloudInstanceId.get(0))) {
            nameValuePairsNodeMetaInfo = appendToNameValuePairsNodeMetaInfo(nameValuePairsNodeMetaInfo, cloudInstanceId.get(0), cloudInstanceId.get(1));
        }
        return nameValuePairsNodeMetaInfo;
    }

    private String appendContainerIdIfEnabled(Set<String> keys, String nameValuePairsNodeMetaInfo) {
        // The enabled flag is logged on every call. When the id is enabled but empty, no pair is
        // added and the id is not logged.
        boolean containerIdEnabled = this.agentSystemProperties.isContainerIdEnabled();
        logger.info("Container id retrieval enabled: " + containerIdEnabled);
        if (containerIdEnabled && !keys.contains(CONTAINER_ID_KEY)) {
            if (StringOperations.isEmpty(this.containerId)) {
                return nameValuePairsNodeMetaInfo;
            }
            logger.info("Container id: " + this.containerId);
            nameValuePairsNodeMetaInfo = appendToNameValuePairsNodeMetaInfo(nameValuePairsNodeMetaInfo, CONTAINER_ID_KEY, this.containerId);
        }
        return nameValuePairsNodeMetaInfo;
    }

    /**
     * VM arguments, system properties and environment variables each pass through the scrubber
     * before being set on the request.
     */
    private void gatherSystemAndEnvProperties(IAppAgentConfigurationRequest configRequest, SensitiveDataScrubber dataScrubber) {
        String[] vmArgs = AgentSystemInfo.getVMArgs();
        dataScrubber.scrubSystemProperties(vmArgs);
        configRequest.setVmStartupOptions(vmArgs);

        Map<String, String> vmSystemPropertyMap = AgentSystemInfo.getVMSystemProperties();
        dataScrubber.scrubDataMap(vmSystemPropertyMap, SensitiveDataConfig.Type.SYSTEM_PROPERTIES);

        NameValuePair[] vmSystemProperties = NameValuePair.convertMap(vmSystemPropertyMap);
        configRequest.setVmSystemProperties(vmSystemProperties);

        Map<String, String> environmentVariables = new HashMap<String, String>();
        // Environment variables are copied into a local HashMap, so scrubDataMap works on this map
        // and not on the one AgentSystemInfo returned.
        environmentVariables.putAll(AgentSystemInfo.getEnvironmentVariables());

        dataScrubber.scrubDataMap(environmentVariables, SensitiveDataConfig.Type.ENVIRONMENT_VARIABLES);

        configRequest.setEnvironmentVariables(NameValuePair.convertMap(environmentVariables));
    }

    /**
     * An empty value leaves the string unchanged and logs a warning; an empty existing string
     * starts a new one. ("", "ProcessID", "42") gives "ProcessID___42", then adding ("osName",
     * "Linux") gives "ProcessID___42___osName___Linux".
     */
    public static String appendToNameValuePairsNodeMetaInfo(String existing, String key, String value) {
        if (StringOperations.isEmpty(value)) {
            logger.warn("Not able to resolve the value for key:" + key + ". Not putting it in node-metadata");
            return existing;
        }

        if (StringOperations.isEmpty(existing)) {
            return key + SEPARATOR + value;
        } else {
            return existing + SEPARATOR + key + SEPARATOR + value;
        }
    }

    /**
     * Every even-indexed token is a key. "a___1___b___2" splits into [a,1,b,2] and gives keys
     * {a,b}, so this works only when the user string strictly alternates key and value.
     */
    private Set<String> extractKeysFromNodeMetaInfo(String nameValuePairsNodeMetaInfo) {
        Set<String> keys = new HashSet<String>();
        if (StringOperations.isEmpty(nameValuePairsNodeMetaInfo)) {
            return keys;
        }
        String[] nameValues = StringRegexOperations.split(nameValuePairsNodeMetaInfo, SEPARATOR);

        if (nameValues != null && nameValues.length > 0) {
            for (int i = 0; i < nameValues.length; i += 2) {
                keys.add(nameValues[i]);
            }
        }

        return keys;
    }

    private String appendSupportsDevModeProperty(String nameValuePairsNodeMetaInfo) {
        // Added for Java or .NET agents, without checking the user keys.
        if (AgentProperties.getInstance().isJavaAgent() || AgentProperties.getInstance().isDotNet()) {
            nameValuePairsNodeMetaInfo = ConfigurationChannelRequestDecorator.appendToNameValuePairsNodeMetaInfo(
                    nameValuePairsNodeMetaInfo,
                    "supportsDevMode",
                    TRUE);
        }
        return nameValuePairsNodeMetaInfo;
    }

    private String appendSupportsForceMarkHistoricalPropertyIfEnabled(String nameValuePairsNodeMetaInfo) {
        // The pair is added only when the flag read by getBooleanStr and node reuse are both
        // enabled.
        boolean cronVMEnabled = StringOperations.getBooleanStr("appdynamics.cron.vm");
        boolean nodeNameReuseEnabled = agentSystemProperties.isNodeReuseEnabled();
        if (cronVMEnabled && nodeNameReuseEnabled) {
            nameValuePairsNodeMetaInfo = ConfigurationChannelRequestDecorator.appendToNameValuePairsNodeMetaInfo(
                    nameValuePairsNodeMetaInfo,
                    "force-mark-node-historical",
                    TRUE);
        }
        return nameValuePairsNodeMetaInfo;
    }

    private String appendJvmPidIfPresent(Set<String> keys, String nameValuePairsNodeMetaInfo) {
        // Skipped when the user set ProcessID or the agent is .NET. An empty PID from SystemUtils
        // adds nothing.
        if (!keys.contains("ProcessID") && !AgentProperties.getInstance().isDotNet() ) {
            String vmpid = SystemUtils.getVMPID(logger);
            if (StringOperations.isEmpty(vmpid)) {
                return nameValuePairsNodeMetaInfo;
            } else {
                return appendToNameValuePairsNodeMetaInfo(nameValuePairsNodeMetaInfo, "ProcessID", vmpid);
            }
        }
        return nameValuePairsNodeMetaInfo;
    }

    private String appendUniqueHostInfoIfPresent(Set<String> keys, String nameValuePairsNodeMetaInfo, String uniqueHostInfo) {
        // Added only when the user has not set the host-name key and the supplied host info is not
        // empty.
        if (!keys.contains(HOST_NAME) && !StringOperations.isEmpty(uniqueHostInfo)) {
            return appendToNameValuePairsNodeMetaInfo(nameValuePairsNodeMetaInfo, HOST_NAME, uniqueHostInfo);

        }
        return nameValuePairsNodeMetaInfo;
    }

    private String appendJavaAgentVersion(String nameValuePairsNodeMetaInfo) {
        // This appender and the next four add their pairs only for Java agents, and an empty value
        // is dropped with a warning by appendToNameValuePairsNodeMetaInfo.
        if (!AgentProperties.getInstance().isJavaAgent()) {
            return nameValuePairsNodeMetaInfo;
        }
        String agentVersion = AgentEntryPoint.getJavaAgentVersion();
        return appendToNameValuePairsNodeMetaInfo(nameValuePairsNodeMetaInfo, AGENT_VERSION, agentVersion);
    }

    private String appendAgentInstallDir(String nameValuePairsNodeMetaInfo, String installDir) {
        if (!AgentProperties.getInstance().isJavaAgent()) {
            return nameValuePairsNodeMetaInfo;
        }
        return appendToNameValuePairsNodeMetaInfo(nameValuePairsNodeMetaInfo, INSTALL_DIR, installDir);
    }

    private String appendAgentConfigDir(String nameValuePairsNodeMetaInfo, String confDir) {
        if (!AgentProperties.getInstance().isJavaAgent()) {
            return nameValuePairsNodeMetaInfo;
        }
        return appendToNameValuePairsNodeMetaInfo(nameValuePairsNodeMetaInfo, CONF_DIR, confDir);
    }

    private String appendSmartAgentIdIfPresent(String nameValuePairsNodeMetaInfo) {
        if (!AgentProperties.getInstance().isJavaAgent()) {
            return nameValuePairsNodeMetaInfo;
        }
        // When the variable yields an empty value, only a warning is logged and no pair is added.
        String smartAgentId = SystemUtils.getenv(APPDYNAMICS_SMART_AGENT_ID_ENV_VAR);
        return appendToNameValuePairsNodeMetaInfo(nameValuePairsNodeMetaInfo, SMART_AGENT_ID, smartAgentId);
    }

    private String appendOsInfo(String nameValuePairsNodeMetaInfo)
    {
        if (!AgentProperties.getInstance().isJavaAgent()) {
            return nameValuePairsNodeMetaInfo;
        }
        // Reports the JVM's os.name property under the osName key.
        String os = SystemUtils.getProperty(OS_NAME_JVM_PROPERTY);
        return appendToNameValuePairsNodeMetaInfo(nameValuePairsNodeMetaInfo, OS_NAME, os);
    }
}
