/*
 * Resolves the container ID once, when the class is loaded, and serves it from a single instance.
 * A fetch service named by a system property, else by an environment variable, selects an API
 * lookup. That lookup falls back to `INVALID_CONTAINER_ID` when it yields nothing. With no service
 * named, a cgroup v1 detector is tried, then a cgroup v2 detector, and whatever the latter returns
 * is used.
 */
package com.fenvetra.ee.agent.util.container;

import com.fenvetra.ee.agent.util.container.clusteragentapi.ContainerInfoClusterAgentApiService;
import com.fenvetra.ee.agent.util.container.kubeapi.ContainerInfoKubeApiService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Singleton class to extract the container ID from standard locations
 */
public class ContainerIdExtractor {
	
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.container.ContainerIdExtractor");
	private static final String INVALID_CONTAINER_ID = "000000000000000000000000000000000000000000000000000000000000000";
	/**
	 * Static fields initialise in source order, so `logger` already exists when this constructor
	 * runs the fetch. That fetch may include API retries with their waits.
	 */
	private final static ContainerIdExtractor INSTANCE = new ContainerIdExtractor();
	private final String containerID;

	private ContainerIdExtractor() {
		this.containerID = fetchContainerID();
	}
	
	public static ContainerIdExtractor getInstance() {
		return INSTANCE;
	}

	public String getContainerID() {
		return this.containerID;
	}

	private String fetchContainerID() {
		String containerInfoFetchService = System.getProperty("appdynamics.containerinfo.fetch.service");
		// An empty system property counts as unset and the environment variable is consulted.
		if (containerInfoFetchService==null || containerInfoFetchService.isEmpty()) {
			containerInfoFetchService = System.getenv("APPDYNAMICS_CONTAINERINFO_FETCH_SERVICE");
		}

		if (containerInfoFetchService != null && !containerInfoFetchService.isEmpty()) {
			return fetchContainerIDFromService(containerInfoFetchService); //if user selects a certain services exits on the first success or failure
        } else {
			AbstractCGroupDetector cGroup = new CGroupV1Detector(logger);
			String id = cGroup.discoverContainerId();

			if (id != null) {
				return id;
			} else {
				// Reached only when the v1 detector returned null.
				cGroup = new CGroupV2Detector(logger);
				return cGroup.discoverContainerId();
			}
		}
    }


	private String fetchContainerIDFromService(String fetchServiceType) {
		String id = null;
		logger.info("Fetching container info from " + fetchServiceType);
		ContainerInfoFetchService containerInfoFetchService;
		// Only the exact value "kubeapi" selects the Kubernetes API. Any other non-empty value
		// selects the cluster agent service, which uses that value as the host in its URL.
		if (fetchServiceType.equals("kubeapi")) {
			containerInfoFetchService = new ContainerInfoKubeApiService();
		} else {
			containerInfoFetchService = new ContainerInfoClusterAgentApiService();
		}
		if( containerInfoFetchService!=null && containerInfoFetchService.checkAndInitRequirements())
		{
			id= containerInfoFetchService.extractContainerId();
		}
		else{
			logger.warn("Couldn't create ContainerInfoFetchService");
		}
		return (id == null) ? INVALID_CONTAINER_ID : id;
	}
}
