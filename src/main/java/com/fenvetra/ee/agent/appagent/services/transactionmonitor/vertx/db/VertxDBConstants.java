/*
 * Fixed names for the Vert.x SQL client: class and method names, accessor-chain expressions such
 * as server().host(), and display labels, held in one class with no behaviour. They are plain
 * strings compared or concatenated elsewhere, so a typo only shows up as a failed match.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.db;

import java.util.Arrays;
import java.util.List;

public class VertxDBConstants {
	
	public static final String SCHEDULE_METHOD = "schedule";
	
	public static final String SQL_CONNECTION_POOL_CLASS = "io.vertx.sqlclient.impl.pool.SqlConnectionPool$PooledConnection";
	
	public static final String CONTEXT_INTERNAL_CLASS = "io.vertx.core.impl.ContextInternal";
	
	public static final String COMMAND_BASE_CLASS = "io.vertx.sqlclient.impl.command.CommandBase";
	
	/**
	 * The two parameter type names, context class first and then command class; unlike its
	 * neighbours this field is not final.
	 */
	public static String[] SCHEDULE_METHOD_PARAMS = {CONTEXT_INTERNAL_CLASS, COMMAND_BASE_CLASS};
	
	public static final String QUERY_RESULT_BUILDER_CLASS = "io.vertx.sqlclient.impl.QueryResultBuilder";
	
	public static final String TRY_COMPLETE_METHOD = "tryComplete";
	
	public static final String TRY_FAIL_METHOD = "tryFail";
	
	/**
	 * The two methods that finish a query result, success first and then failure.
	 */
	public static final String[] REQUEST_COMPLETION_METHODS = {TRY_COMPLETE_METHOD, TRY_FAIL_METHOD};
	
	public static final String EXECUTOR_CLASS = "io.vertx.sqlclient.impl.QueryExecutor";
	
	public static final String EXECUTE_SIMPLE_QUERY = "executeSimpleQuery";
	
	public static final String EXECUTE_EXTENDED_QUERY = "executeExtendedQuery";
	
	public static final String EXECUTE_BATCH_QUERY = "executeBatchQuery";
	
	public static final String THIS = "this";

	/**
	 * The order is batch, then simple, then extended, not the order of the constants above.
	 */
	public static final String[] EXECUTE_QUERY_METHODS = {EXECUTE_BATCH_QUERY, EXECUTE_SIMPLE_QUERY, EXECUTE_EXTENDED_QUERY};
	
	public static final String SOCKET_CONNECTION_CLASS = "io.vertx.sqlclient.impl.SocketConnectionBase";
	
	/**
	 * Accessor-chain text rather than Java calls.
	 */
	public static final String MAJOR_VERSION = "majorVersion()";
	
	public static final String MINOR_VERSION = "minorVersion()";
	
	public static final String PRODUCT_NAME = "productName()";
	
	public static final String SERVER_HOST = "server().host()";
	
	public static final String SERVER_PORT = "server().port()";

	public static final String DATABASE = "database()";
	
	/**
	 * Ends with a dot so it can prefix another chain: GET_DATABASE_METADATA + MAJOR_VERSION gives
	 * "getDatabaseMetaData().majorVersion()".
	 */
	public static final String GET_DATABASE_METADATA = "getDatabaseMetaData().";
	
	public static final String RESULT_HANDLER = "resultHandler";
	
	public static final String HANDLER = "handler";
	
	public static final String CONNECTION = "conn";
	
	public static final String PREPARE_STATEMENT_COMMAND = "io.vertx.sqlclient.impl.command.PrepareStatementCommand";
	
	public static final String EXTENDED_QUERY_COMMAND = "io.vertx.sqlclient.impl.command.ExtendedQueryCommand";
	
	public static final String SIMPLE_QUERY_COMMAND = "io.vertx.sqlclient.impl.command.SimpleQueryCommand";
	
	public static final String QUERY_BASE_CLASS = "io.vertx.sqlclient.impl.command.QueryCommandBase";
	
	/**
	 * The three command classes treated as carrying SQL; QUERY_BASE_CLASS is not among them.
	 * Arrays.asList gives a fixed-size list, so add or remove throws
	 * UnsupportedOperationException.
	 */
	public static final List<String> COMMAND_CLASSES_WITH_SQL = Arrays.asList(PREPARE_STATEMENT_COMMAND, EXTENDED_QUERY_COMMAND, SIMPLE_QUERY_COMMAND);
	
	public static final String DEFAULT_SQL_EXIT_DETAILS = "Vertx DB Exit Call";
	
	public static final String CREATE_HANDLER_METHOD = "createHandler";
	
	public static final String QUERY_TYPE = "Query Type";
	
	public static final String STATEMENT_TYPE = "Statement Type";
	
	public static final String SQL_METHOD = "sql";
	
	public static final String QUERY_DEFAULT_VALUE = "Query";
	
	/**
	 * The four-letter text "null", not a null reference.
	 */
	public static final String NULL_VALUE = "null";
}
