/*
 * Reads Vert.x SQL client objects by reflection for the DB exit interceptors. getPayloadForQuery
 * takes the query command's result handler, which serves as the cross-thread payload.
 * generateExitCall reads backend details from the executing object's connection, and
 * populateExitCallDetails turns the command's SQL into snapshot text and properties. All methods
 * are static, and where a reflective read is caught the method returns null or a placeholder text
 * instead.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.db;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.RawSQLData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.SQLNormalizer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import javax.inject.Inject;

public class VertxDBReflector {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.vertx.db."+VertxDBReflector.class.getSimpleName());

    @Inject
    public VertxDBReflector() {}

    public static Object getPayloadForQuery(Object[] paramValues) {
        // The command is the second argument, so with no arguments or fewer than two there is no
        // payload.
        if (paramValues!=null && paramValues.length >= 2) {
            Object cmd = paramValues[1];
            Object queryBuildObj = null;
            try {
                // Calls resultHandler() on the command, and the handler it returns is the payload.
                queryBuildObj = ReflectionUtility.invokeMethod(cmd,"resultHandler");
            } catch (ReflectionException e) {
                // Failures marked as cached are not logged; either way null is returned.
                if(!e.isCached()){
                    logger.error("Could not fetch VertxDB resultHandler Object from invokedObject",e);
                }
            }
            return queryBuildObj;
        }
        return null;
    }

    public static VertxDBExitCall generateExitCall(Object invokedObject, IBTContext btContext,AFastTransactionExitPointInterceptor interceptor) {
        if (invokedObject == null) {
            return null;
        }
        Object connectionObject = null;
        try {
            // The executing object's conn field is the connection that every backend detail comes
            // from, so when the field cannot be read no exit call is built.
            connectionObject = ReflectionUtility.getField(invokedObject,"conn");
        } catch (ReflectionException e) {
            if(!e.isCached()){
                logger.error("Could not fetch VertxDB connection Object from invokedObject",e);
            }
            return null;
        }

        String version = extractVersion(connectionObject);
        String vendor = getMetaDataValues(connectionObject,"productName()");
        String host = getFieldFromConnection(connectionObject,"server().host()");
        String port = getFieldFromConnection(connectionObject,"server().port()");
        String database = getFieldFromConnection(connectionObject,"database()");
        return new VertxDBExitCall(btContext, interceptor, vendor, version, host, port, database);
    }

    private static String extractVersion(Object connectionObject){
        String majorVersion = getMetaDataValues(connectionObject,"majorVersion()");
        String minorVersion = getMetaDataValues(connectionObject,"minorVersion()");
        // For example, a major version of 14 and a minor version of 2 give "14.2".
        return majorVersion + "." + minorVersion;
    }

    private static String getMetaDataValues(Object connection, String key){
        // Metadata keys are read through getDatabaseMetaData(), so majorVersion() becomes
        // getDatabaseMetaData().majorVersion().
        return getFieldFromConnection(connection,"getDatabaseMetaData()."+ key);
    }

    private static String getFieldFromConnection(Object connection,String key){
        // The key is a chain of getter calls walked from the connection, such as server().host(),
        // and the result is turned into text.
        String value = String.valueOf(ReflectionUtility.invokeSimpleGetterRecursiveWithString(connection,key));
        if(value == "null"){
            return "";
        }
        return value;
    }

    public static void populateExitCallDetails(SnapshotExitCall exitCallDetail,Object[] paramValues, JDBCConfiguration jdbcConfiguration ){
        String rawSQL = getRawSQL(paramValues);
        RawSQLData rawSQLData = new RawSQLData(rawSQL,null,0);
        SQLNormalizer.NormalizedQuery normalizedQuery = SQLNormalizer.getNormalizedQuery(rawSQLData);
        // With bind variables captured, the raw SQL is shown as written; otherwise the normalized
        // form is shown.
        exitCallDetail.setDetailString(jdbcConfiguration.areBindVariablesCaptured()?rawSQL: normalizedQuery.getNormalizedQuery());
        // Query Type comes from the normalizer's category, and Statement Type is always "Query".
        exitCallDetail.setProperties(new NameValuePair[] {new NameValuePair("Query Type", normalizedQuery.getQueryCategory()),
                new NameValuePair("Statement Type", "Query")});
    }

    private static String getRawSQL(Object[] paramValues) {
        if (paramValues != null && paramValues.length >= 2) {
            Object queryCommand = paramValues[1];
            try{
                String commandClass = ReflectionUtility.getClassName(queryCommand);
                // Only command classes listed as carrying SQL are asked for sql; any other command
                // gets the placeholder text.
                if(! VertxDBConstants.COMMAND_CLASSES_WITH_SQL.contains(commandClass)){
                    return "Vertx DB Exit Call";
                }
                return (String)ReflectionUtility.invokeSimpleGetter(queryCommand,"sql");
            }catch (Exception e){
                logger.info("Failed to fetch query for Vertx DB client, returning default value ");
            }
        }
        return "Vertx DB Exit Call";
    }
}
