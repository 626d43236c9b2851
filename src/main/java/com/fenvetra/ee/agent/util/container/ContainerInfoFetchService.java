/*
 * Base for services that fetch the container ID over HTTP. A subclass's `checkAndInitRequirements`
 * fills `propertiesMap` using the check helpers and sets `apiConnector`. After that,
 * `extractContainerId` runs the connector and passes the body to the subclass's `parseResponse`,
 * which may use `formatContainerId`. Both fields are static and shared by every instance and
 * subclass. The map must exist before the helpers run, and the requirements check must come before
 * extraction.
 */
package com.fenvetra.ee.agent.util.container;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;

//This class should be extended by the Api service classes
public abstract class ContainerInfoFetchService {

    protected static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.container.ContainerInfoFetchService");
    /**
     * Static, so each setter call or requirements check replaces the map for all services.
     */
    protected static Map<String,String> propertiesMap;
    protected static APIConnector apiConnector;

    public void setPropertiesMap(Map<String, String> propertiesMap) {
        ContainerInfoFetchService.propertiesMap = propertiesMap;
    }

    public void setApiConnector(APIConnector apiConnector) {
        ContainerInfoFetchService.apiConnector = apiConnector;
    }

    /**
     * The system property is read only when the env var is null, not when it is empty. With the
     * env var set to "", the value is "" and false is returned without checking the property. The
     * value is stored under the name that supplied it.
     */
    protected static boolean checkAndInitProp(String envPropName, String sysPropName){  //sysPropName is used only when the env variable is missing
        String propName = envPropName;
        String value = System.getenv(envPropName);
        if (value == null && sysPropName!=null) {
            propName = sysPropName;
            value = System.getProperty(sysPropName);
        }
        if( value == null || value.isEmpty() ){
            logger.warn(propName + " Not Found or empty!");
            return false;
        }
        propertiesMap.put(propName, value);
        return true;
    }

    /**
     * The value is stored under `fileName`, e.g. "namespace". For a cert file the absolute path is
     * stored instead of the contents.
     */
    protected static boolean checkFileAndInitProp(String dirName, String fileName, boolean isCertFile){
        String data;
        File file = new File(dirName + File.separatorChar + fileName);

        if(!isFilePresent(file)){
            logger.warn(file.getAbsolutePath() + " Not present or readable or empty");
            return false;
        }
        try {
            if(isCertFile){
                propertiesMap.put(fileName, file.getAbsolutePath());
                return true;
            }

            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                // The non-zero length check ensures a first line exists; only the trimmed first
                // line is kept, and a whitespace-only line falls to the empty warning.
                data = reader.readLine().trim();
            }
            if(!data.isEmpty()){
                propertiesMap.put(fileName,data);
                return true;
            }
            else logger.warn(file.getAbsolutePath() + " is empty");
        } catch (IOException e) {
            logger.error("Cannot Read " + file.getAbsolutePath() + " : " + e.getMessage());
        }
        return false;
    }

    private static boolean isFilePresent(File nameFile){
        return nameFile.exists() && nameFile.canRead() && nameFile.length()!=0;
    }

    /**
     * Extracts the container ID from the response of API call based on the service used
     * @return containerID string if matches hexstring else null
     */

    public String extractContainerId(){
        long startTime = System.currentTimeMillis();
        String response = executeApiRequest();
        // The elapsed time includes every retry and wait in `executeRequest`.
        logger.info("Time taken in executing request = " + (System.currentTimeMillis()-startTime) + " ms");
        // Null means every attempt failed or no attempt returned an accepted status.
        if(response==null) {
            logger.warn("No response body to parse for 'containerID' or 'containerStatuses'");
            return null;
        }
        return parseResponse(response);
    }

    private String executeApiRequest(){
        return apiConnector.executeRequest();
    }

    protected abstract String parseResponse(String str);

    protected abstract boolean checkAndInitRequirements();


    protected String formatContainerId(String unFormattedId){
        // Extract pure container ID from format: "<runtime>://<containerID>", e.g. docker://7857bbda1867c55e9f4992f0635663a02eb366c9d66df5a6a1fb34f2344236b5
        String formattedId=unFormattedId.substring(unFormattedId.lastIndexOf("/")+1);
        // At least one hex digit is needed, so an empty remainder returns null.
        if(formattedId.matches("^[a-fA-F0-9]+$")) // matches hex string
        {
            logger.info("Detected appropriate hex string container ID: " + formattedId);
            return formattedId;
        }
        logger.warn("Container ID is not a valid hex string: " + formattedId);
        return null;
    }

}
