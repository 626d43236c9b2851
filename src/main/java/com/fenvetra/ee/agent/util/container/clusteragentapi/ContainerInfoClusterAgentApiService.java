/*
 * Checks that the cluster agent lookup is configured, collecting values into a fresh shared map,
 * and creates the connector from them. It then extracts the container ID from the response body.
 * The fetch service, `HOSTNAME` and container name are required, plus a namespace taken from an
 * env var, a system property or the service account file.
 */
package com.fenvetra.ee.agent.util.container.clusteragentapi;

import com.fenvetra.ee.agent.util.container.ContainerInfoFetchService;

import java.util.Arrays;
import java.util.HashMap;

/* Need to set:
* 1. APPDYNAMICS_CONTAINERINFO_FETCH_SERVICE
* 2. HOSTNAME
* 3. APPDYNAMICS_CONTAINER_NAME (appdynamics.container.name)
* 4. APPDYNAMICS_POD_NAMESPACE  (appdynamics.pod.namespace /var/run/secrets/kubernetes.io/serviceaccount/namespace)
*
* */

public class ContainerInfoClusterAgentApiService extends ContainerInfoFetchService {
    private static final String[] requirementsList={"(APPDYNAMICS_CONTAINERINFO_FETCH_SERVICE or appdynamics.containerinfo.fetch.service)",
            "HOSTNAME",
            "(APPDYNAMICS_CONTAINER_NAME or appdynamics.container.name)",
            "(APPDYNAMICS_POD_NAMESPACE or appdynamics.pod.namespace or /var/run/secrets/kubernetes.io/serviceaccount/namespace)"};

    @Override
    protected boolean checkAndInitRequirements() {
        // A new map replaces the shared one on every check, dropping values from any earlier
        // service.
        propertiesMap = new HashMap<>();

        // `&&` short-circuits, so checking stops at the first missing value and only that one is
        // logged.
        boolean requirementsPresent = checkAndInitProp("APPDYNAMICS_CONTAINERINFO_FETCH_SERVICE","appdynamics.containerinfo.fetch.service") &&
                checkAndInitProp("HOSTNAME",null) &&
                checkAndInitProp("APPDYNAMICS_CONTAINER_NAME","appdynamics.container.name");

        requirementsPresent = requirementsPresent && ( //rely on left to right order
                checkAndInitProp("APPDYNAMICS_POD_NAMESPACE","appdynamics.pod.namespace")
                || checkFileAndInitProp("/var/run/secrets/kubernetes.io/serviceaccount","namespace",false));

        if(!requirementsPresent){
            logger.warn("Make sure, following are configured and accessible to Agent\n"+ Arrays.toString(requirementsList));
            return false;
        }

        logger.info("ClusterAgent API service Properties Successfully Initialized: "+propertiesMap.toString());
        logger.info("Creating Http Client using these props");
        apiConnector = new ClusterAgentAPIConnector(propertiesMap);
        // Null only when `createHttpClient` returned null.
        if(apiConnector.getHttpClient()==null){
            logger.warn("Could not create Http Client for "+ apiConnector.getTarget());
            return false;
        }
        return requirementsPresent;
    }
    @Override
    protected String parseResponse(String str){
        String[] kvUnformatted = str.split(":", 2);
        if(kvUnformatted.length==2 && kvUnformatted[0].indexOf('"')<kvUnformatted[0].lastIndexOf('"')){
            String key=kvUnformatted[0].substring(kvUnformatted[0].indexOf('"')+1,kvUnformatted[0].lastIndexOf('"'));
            if(key.equals("containerID") && kvUnformatted[1].indexOf('"')<kvUnformatted[1].lastIndexOf('"')){
                String value=kvUnformatted[1].substring(kvUnformatted[1].indexOf('"')+1,kvUnformatted[1].lastIndexOf('"'));
                return formatContainerId(value);
            }
        }
        // Reached when there is no colon, the first key is not containerID, or quotes are missing
        // around the key or value.
        logger.warn("Unable to parse json response= "+ str);
        return null;
    }
}
