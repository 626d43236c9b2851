/*
 * Collects constants shared by the proxy: system property names, fully qualified class and method
 * names held as strings, config section names, thread-pool setting keys and their defaults.
 */
package com.appdynamics.ee.agent.proxy;

public class ProxyConstants {

    public static final String REQUEST_CACHE_CLEANER_CHECK_INTERVAL_PROP = "appdynamics.proxy.requestcachecleanupinterval";

    public final static String AGENT_PROXY_SERVICE_CLASS = "com.appdynamics.ee.agent.proxy.AgentProxyService";
    public final static String AGENT_PROXY_CLASS = "com.appdynamics.ee.agent.proxy.bootstrap.multiagent.ProxyMultiNodeManager";
    /**
     * Nested classes use the binary form with $, as Class.forName expects, not the dotted source
     * form.
     */
    public final static String CONFIG_REQUEST_CLASS = "appdynamics.pb.PHPAgentProtobufs$ConfigRequest";
    public final static String CONFIG_REQUEST_BUILDER_CLASS = "appdynamics.pb.PHPAgentProtobufs$ConfigRequest$Builder";

    /**
     * When these values are used as strings, a renamed target method is not caught by the
     * compiler, so each value must match the target method name exactly.
     */
    public final static String NEW_BUIDER_METHOD = "newBuilder";
    public final static String SET_LAST_VERSION_METHOD = "setLastVersion";
    public final static String BUILD_METHOD = "build";
    public final static String GET_CONFIG_METHOD = "getConfig";
    public final static String GET_INSTANCE_METHOD = "getInstance";
    public final static String SHUTDOWN_PROXY_NODE_METHOD = "shutdownProxyNode";

    public final static String PROXY_TCP_REQUEST_PORT_PROP = "appdynamics.proxy.tcpRequestPort";
    public final static String PROXY_TCP_REPORTING_PORT_PROP = "appdynamics.proxy.tcpReportingPort";

    /**
     * Naming the ZeroMQ classes as strings means this class has no compile-time link to that
     * library.
     */
    public static final String ZAUTH_CLASS = "org.zeromq.ZAuth";
    public static final String ZCERT_CLASS = "org.zeromq.ZCert";
    public static final String ZCONFIG_CLASS = "org.zeromq.ZConfig";
    public static final String ZCONTEXT_CLASS = "org.zeromq.ZContext";

    public static final class Config {
        public static final String TX_INFO_NAME = "TXINFO";
        public static final String TX_CONFIG_NAME = "TXCONFIG";
        public static final String BACKEND_INFO_NAME = "BACKENDINFO";
        public static final String ERROR_CONFIG_NAME = "ERRORCONFIG";
        public static final String CALLGRAPH_CONFIG_NAME = "CALLGRAPHCONFIG";
        public static final String EUM_CONFIG_NAME = "EUMCONFIG";
        public static final String COMMAND_NAME = "COMMAND";
    }

    /**
     * Keys are lower-case hyphenated words; every key has a matching default in Defaults except
     * control_req_queue_size.
     */
    public static final class Keys {
        public static final String async_req_thread_count = "async-req-thread-count";
        public static final String async_msg_thread_count = "async-msg-thread-count";
        public static final String control_req_thread_count = "control-req-thread-count";
        public static final String shutdown_req_thread_count = "shutdown-req-thread-count";
        public static final String async_req_queue_size = "async-req-queue-size";
        public static final String async_msg_queue_size = "async-msg-queue-size";
        public static final String control_req_queue_size = "control-req-queue-size";
    }

    /**
     * Thread counts and queue sizes are ints, but the shutdown-service and cleanup settings are
     * strings such as "30" and "9", so whatever reads them must parse them.
     */
    public static final class Defaults {
        public static final int async_req_thread_count_default = 5;
        public static final int async_msg_thread_count_default = 3;
        public static final int async_req_queue_size_default = 5000;
        public static final int async_msg_queue_size_default = 5000;
        public static final int control_req_thread_count_default = 1;
        public static final int shutdown_req_thread_count_default = 1;
        public static final String shutdown_service_enabled_default = "no";
        public static final String shutdown_service_interval_default = "30";
        public static final String shutdown_service_missed_interval_default = "9";
        public static final String request_cache_cleanup_interval_default = "60000"; // in milliseconds
    }
}
