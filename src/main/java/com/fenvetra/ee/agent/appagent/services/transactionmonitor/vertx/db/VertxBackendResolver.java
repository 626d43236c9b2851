/*
 * Resolves the backend identity of Vert.x SQL client exit calls, reporting them as JDBC backends
 * through one eagerly built shared instance. Identifying properties are built from the default
 * JDBC naming options. Each option's runtime value comes from the JDBC host resolver, except the
 * URL option. The display name is built from the vendor, database, host and version held on the
 * exit call. Both the runtime lookup and the display name cast the exit call to VertxDBExitCall,
 * so callers must pass that type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.db;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfigDefaults;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCHostResolver;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Map;

public class VertxBackendResolver extends AFastBackendResolver
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.vertx.db.VertxBackendResolver");
    
    /**
     * Six null slots, returned by getInputArray; every call gets this same array instance, not a
     * copy.
     */
    private static final String[] emptyStringArray = {null, null, null, null, null, null};
    
    /**
     * Built during class initialisation, before jdbcHostResolver below is assigned; this works
     * only because the private constructor touches no fields.
     */
    private static final VertxBackendResolver _instance = new VertxBackendResolver();
    
    public static VertxBackendResolver getInstance()
    {
        return _instance;
    }

    private static JDBCHostResolver jdbcHostResolver = JDBCHostResolver.getInstance();

    private VertxBackendResolver()
    {

    }
    
    @Override
    public String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject) 
    {
        // No key is produced for any exit call or invoked object.
        return null;
    }

    @Override
    protected TransactionExitPointType getExitPointType() 
    {
        return TransactionExitPointType.JDBC;
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(
    		    Object invokedObject, String className, String methodName,
                Object[] paramValues, Throwable thrownException,
                Object returnValue, CurrentExitCall exitCall)
            throws Exception 
    {
        // Only the number of default JDBC naming options is used here. If the defaults define four
        // options, a four-slot array of nulls is handed to constructIdentifyingPropertiesMap
        // together with the call's matched config.
        BackendIdentityHelper.AgentBackendIdentityOption[] identifyingOptions = 
            AgentBackendDiscoveryConfigDefaults.getDEFAULT_JAVA_JDBC_CONFIG().
            getNamingOptions();

        return constructIdentifyingPropertiesMap(
                new String[identifyingOptions.length], exitCall.getMatchedConfig(), exitCall, invokedObject);
    }

	@Override
	public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall, Object invokedObject) 
	{
		return getRuntimeValueForIdentifyingProperty(bio, exitCall, invokedObject);
	}
	
	@Override
	public String getRuntimeValueForIdentifyingProperty(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall, Object invokedObject)
	{
		// The cast comes before the URL check, so an exit call of any other type throws
		// ClassCastException even when URL is requested.
		VertxDBExitCall vertxDBExitCall = (VertxDBExitCall)exitCall;
		
		// The URL property is always reported as empty for Vert.x DB backends
		if (bio.getName().equals("URL"))
		{
			return "";
		}
		else
		{
			// Every other option name is delegated to the JDBC helper, with the Vert.x exit call
			// passed in place of a JDBC one.
			return jdbcHostResolver.getRuntimeValueHelper(bio, vertxDBExitCall, invokedObject);
		}
	}

    @Override
    protected String generateDisplayName( Object invokedObject, String className, 
    								               String methodName, Object[] paramValues, Throwable thrownException,
    								               Object returnValue, CurrentExitCall exitCall, 
    								               Map<String, String> identifyingProperties, Map<String, String> metaData) 
    {
        // The cast sits outside the try, so a wrong exit call type propagates instead of being
        // logged.
        VertxDBExitCall vertxDBExitCall = (VertxDBExitCall)exitCall;

        try 
        {
            // The identifying properties are only checked for null; the name itself comes entirely
            // from the exit call's fields.
            if (identifyingProperties == null) 
            {
                logger.warn("Error obtaining Display name for Vertx DB Backend");
                return null;
            }

            String vendor = vertxDBExitCall.getVendor();
            String schema = vertxDBExitCall.getDatabase();
            String host = vertxDBExitCall.getHost();
            String majorVersion = vertxDBExitCall.getVersion();
            
            // The version is passed in the major-version slot. Any exception thrown here is logged
            // and turned into a null name.
            return jdbcHostResolver.getDisplayName(schema, vendor, host, majorVersion);
        } 
        catch (Exception e)
        {
            logger.warn("Error obtaining Display name for Vertx DB Backend");
            return null;
        }
    }

	@Override
    protected String getUserFriendlyBackendNameDelimiter() 
    {
		// Uses the JDBC delimiter, so Vert.x backend names are joined the same way as JDBC ones.
		return jdbcHostResolver.getUserFriendlyBackendNameDelimiter();
    }
	
	@Override
	public String[] getInputArray() 
	{
		// Always the six-null array above, whatever the call.
		return emptyStringArray;
	}
}
