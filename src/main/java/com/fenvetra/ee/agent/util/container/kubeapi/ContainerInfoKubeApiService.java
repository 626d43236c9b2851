/*
 * Checks that the Kubernetes variables, properties and service-account files needed to reach the
 * Kube API are present, records them in the inherited propertiesMap, and builds a KubeAPIConnector
 * from that map. parseResponse scans a pod-status JSON body character by character, tracking
 * bracket and brace depth, to find the containerStatuses entry whose name matches the configured
 * container name and return its formatted containerID. checkAndInitRequirements has to run first,
 * because parseResponse reads the container name from propertiesMap.
 */
package com.fenvetra.ee.agent.util.container.kubeapi;

import com.fenvetra.ee.agent.util.container.ContainerInfoFetchService;

import java.util.Arrays;
import java.util.HashMap;

public class ContainerInfoKubeApiService extends ContainerInfoFetchService
{
	/**
	 * Used only in the warning text; each parenthesized entry lists alternative sources for one
	 * value.
	 */
	private static final String[] requirementsList = new String[] {"KUBERNETES_SERVICE_HOST", "KUBERNETES_SERVICE_PORT", "HOSTNAME",
        "(APPDYNAMICS_CONTAINER_NAME or appdynamics.container.name)", "(APPDYNAMICS_POD_NAMESPACE or appdynamics.pod.namespace or /var/run/secrets/kubernetes.io/serviceaccount/namespace)",
        "/var/run/secrets/kubernetes.io/serviceaccount/token", "/var/run/secrets/kubernetes.io/serviceaccount/ca.crt"};

	@Override
	protected boolean checkAndInitRequirements()
	{
		this.propertiesMap = new HashMap<String, String>();

		// The && chain short-circuits, so checking stops at the first missing item and later items
		// are not added to propertiesMap.
		boolean requirementsPresent = checkAndInitProp("KUBERNETES_SERVICE_HOST", null) && checkAndInitProp("KUBERNETES_SERVICE_PORT", null)
				&& checkAndInitProp("HOSTNAME", null) && checkAndInitProp("APPDYNAMICS_CONTAINER_NAME", "appdynamics.container.name");

		// The namespace file is read only when neither the variable nor the property supplies a
		// namespace.
		requirementsPresent = requirementsPresent && (checkAndInitProp("APPDYNAMICS_POD_NAMESPACE", "appdynamics.pod.namespace") ||
				checkFileAndInitProp("/var/run/secrets/kubernetes.io/serviceaccount", "namespace", false));
		requirementsPresent = requirementsPresent && checkFileAndInitProp("/var/run/secrets/kubernetes.io/serviceaccount", "token", false) &&
		checkFileAndInitProp("/var/run/secrets/kubernetes.io/serviceaccount", "ca.crt", true);

		if (!requirementsPresent) {
			logger.warn("Make sure, following are configured and accessible to Agent\n" + Arrays.toString(requirementsList));
			return false;
		} else {
            logger.info("Kube API service Properties Successfully Initialized: " + propertiesMap.toString());
    		//now initialize the apiConnector
            logger.info("Creating Http Client using these props");
    		this.apiConnector = new KubeAPIConnector(propertiesMap);
    		// A connector without an HTTP client makes the method return false even though every
    		// property was found.
    		if (this.apiConnector.getHttpClient() == null) {
    			logger.warn("Could not create Http Client for " + this.apiConnector.getTarget());
    			requirementsPresent = false;
    		}
		}
        return requirementsPresent;
	}

	@Override
	protected String parseResponse(String response) {
	    long startTime = System.currentTimeMillis();
        char[] rawCharArr;
        int tokenPos;
        String containerStatusStart = "containerStatuses\":[";
        int i = response.indexOf(containerStatusStart);
        if (i == -1) {
            logger.warn("Response body does not have 'containerStatuses'");
            return null;
        }
        //response is now at the list of containerStatus objects
	    response = response.substring(i);

	    String ourContainerName = propertiesMap.get("APPDYNAMICS_CONTAINER_NAME");
	    if (ourContainerName == null) {
	        ourContainerName = propertiesMap.get("appdynamics.container.name");
	    }

	    //start parsing through this raw buff
	    int containerInfoStart = 0;
	    String tempContainerName = "";
	    String tempContainerId = "";
	    rawCharArr = response.toCharArray();
	    // Starts at 1 because tokenPos begins just past the marker's '['; the loop ends when the
	    // matching ']' brings it to 0.
	    int listStart = 1;
	    String finalContainerId = null;
	    tokenPos = containerStatusStart.length();
	    while (!(listStart == 0)) {
	        char ch = rawCharArr[tokenPos];
	        // Keys are read only at object depth 1, so keys of nested objects do not overwrite the
	        // name or containerID being collected.
	        if (ch == '"' && containerInfoStart == 1 && listStart == 1) {
	            tokenPos++;
	            ch = rawCharArr[tokenPos];
	            String key = "";
	            while (ch != '"') {
	                key += ch;
	                tokenPos++;
	                ch = rawCharArr[tokenPos];
	            }
	            if (key.equals("name") || key.equals("containerID")) {
	                //get the value
	                tokenPos += 3;
	                ch = rawCharArr[tokenPos];
	                String val= "";
	                while (ch != '"') {
	                    val += ch;
	                    tokenPos++;
	                    ch = rawCharArr[tokenPos];
	                }
	                if (key.equals("name")) {
	                    tempContainerName = val;
	                } else if (key.equals("containerID")) {
	                    tempContainerId = val;
	                }
	            }
	        } else if (ch == ':' && containerInfoStart == 1 && rawCharArr[tokenPos+1] == '"') {
	            //its a value; might have spaces and special characters in them, so try and find the matching '"'
	            tokenPos++;
	            // This skips other string values at depth 1 so braces or brackets inside them do
	            // not change the depth counters; the loop stops on the closing quote, which the
	            // increment at the end of the outer loop passes.
	            tokenPos++;
	            ch = rawCharArr[tokenPos];
	            while (ch != '"') {
	                tokenPos++;
	                ch = rawCharArr[tokenPos];
	            }
	        } else if (ch == '{') {
	            containerInfoStart++;
	        } else if (ch == '}') {
	            containerInfoStart--;
	            // For {"name":"app","state":{...},"containerID":"x"} the depth goes 1, 2, 1, 0;
	            // only at 0 is the collected name compared.
	            if (containerInfoStart == 0) {
	                //one container Info done
	                //see if its ours
	                if (tempContainerName.equals(ourContainerName)) {
	                    //found it
	                    finalContainerId = tempContainerId;
	                    // Leaving the loop here keeps finalContainerId set; without a match it
	                    // stays null.
	                    break;
	                }
	                // The next status may have no containerID yet, so this one's must not carry over.
	                tempContainerId = "";
	            }
	        } else if (ch == '[') {
	            listStart++;
	        } else if (ch == ']') {
	            //list of container statuses done
	            listStart--;
	        }
	        tokenPos++;
        }
	    
	    if (finalContainerId != null) {
	        String parsedOutput = "For container=" + ourContainerName + " , containerID=" + finalContainerId;
	        System.out.println(parsedOutput);
	        logger.info(parsedOutput);
            // The raw ID is logged before the inherited formatContainerId rewrites it.
            finalContainerId = formatContainerId(finalContainerId);
	    } else {
	        logger.warn("Container Info NOT present for container=" + ourContainerName);
	    }

        logger.info("Time taken in parsing response = " + (System.currentTimeMillis() - startTime) + " ms");
        // Null when the marker is absent or no status name matched.
        return finalContainerId;
	}
}
