/*
 * A JDBC-style exit call for Vert.x databases whose vendor, host, port, database and version are
 * fixed at construction. One constructor takes these values directly. The other copies them from
 * an earlier call and adds recorded start times and a snapshot exit call; ending that call writes
 * its elapsed time into the snapshot. The JDBC configuration and scheduler are fetched once from
 * the injector when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.db;

import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

public class VertxDBExitCall extends JDBCCurrentExitCall
{
	private final String vendor;
	
	private final String host;
	
	private final String port;
	
	private final String database;
	
    private String version = null;
    
    /**
     * Null when built by the first constructor, so endExitCall then updates nothing extra.
     */
    private final SnapshotExitCall originalSEC;
    
	/**
	 * Both statics are read from LifeCycleManager's injector during class initialisation, so the
	 * injector must be available before this class is first loaded.
	 */
	private static final JDBCConfiguration jdbcConfiguration = 
                LifeCycleManager.getInjector().getJDBCConfiguration();
	private static final IAgentSchedulerManager schedulerManager = 
            LifeCycleManager.getInjector().getSchedulerManager();
	
	public VertxDBExitCall(IBTContext btContext, 
			 AFastTransactionExitPointInterceptor interceptor, 
									 String vendor, String version, String host, String port, String database)
	{
		super(btContext, interceptor, null, null, jdbcConfiguration, schedulerManager);
		this.vendor = vendor;
		this.host = host;
		this.port = port;
		this.database = database;
		this.version = version;
		this.originalSEC = null;
	}
	
	public VertxDBExitCall(IBTContext btContext, 
			 AFastTransactionExitPointInterceptor exitInterceptor, 
			 VertxDBExitCall currentExitCall, long startTimeInMS, long startTimeInNS, SnapshotExitCall originalSEC)
	{
		// Passes the supplied start times to the parent instead of using the two-time-less parent
		// constructor.
		super(btContext, exitInterceptor, null, null, jdbcConfiguration, schedulerManager, startTimeInMS, startTimeInNS);
		// currentExitCall must be non-null; its five connection values are copied, not shared.
		this.vendor = currentExitCall.getVendor();
		this.host = currentExitCall.getHost();
		this.port = currentExitCall.getPort();
		this.database = currentExitCall.getDatabase();
		this.version = currentExitCall.getVersion();
		this.originalSEC = originalSEC;
	}

	@Override
	public String getVendor() 
	{
		return this.vendor;
	}

	@Override
	public String getHost() 
	{
		return this.host;
	}

	@Override
	public String getPort() 
	{
		return this.port;
	}

	@Override
	public String getDatabase() 
	{
		return this.database;
	}

	@Override
	public String getVersion() 
	{
		return this.version;
	}
	
	@Override
	public void endExitCall()
	{
		// The parent's end runs first, then the elapsed time is read and copied into the snapshot.
		super.endExitCall();
		if (originalSEC != null)
		{
			originalSEC.setTimeTakenInMillis(this.getElapsedTime());
		}
	}
	
}
