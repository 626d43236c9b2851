/*
 * Handles the completion side of asynchronous Vert.x DB calls. The invoked object is the key used
 * to fetch the VertxDBExitCall stored across threads when the query began. The call is then
 * rebuilt for the current context: with correlation info it keeps the recorded start times and
 * snapshot, otherwise it becomes a plain call with the same connection details. Either way it
 * takes over the stored detail string. Resolver, exit point type and ADD registration info are
 * fixed for every call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.db;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitCorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class VertxDBExitEndInterceptor extends AAsyncExitPointEndInterceptor
{
    private static final String INTERCEPTOR = "VertxDBExitEndInterceptor";
    private static final String DESC = "exit.vertx.db." + INTERCEPTOR;
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    /**
     * Taken from the enum constant's position, so reordering the registry enum changes this id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.VertxDBExitEndInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.vertx.db.VertxDBExitEndInterceptor");
    
    private final ADDRegistrationInfo vertxDBADDRegInfo;
    private final VertxBackendResolver backendResolver;
	
    @Inject
    public VertxDBExitEndInterceptor(AFTEPConstructorArgs args, AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry, 
    								 AsyncExitADDRegistrar exitADDRegistrar, SensitiveDataScrubber sensitiveDataScrubber)
    {
    	super(args, exitADDRegistrar, sensitiveDataScrubber);
    	// Fetched once here and returned for every transformation id.
    	this.vertxDBADDRegInfo = asyncExitADDRegInfoRegistry.getVertxDBAddRegInfo();
    	this.backendResolver = VertxBackendResolver.getInstance();
    }
    
    @Override
	protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
												    AFastTransactionExitPointInterceptor interceptor,
												    Object invokedObject, String className, String methodName,
												    Object[] paramValues, int transformationId) 
	{
		// getPayload returns the invoked object, so this null check fires only when that object is
		// null.
		Object payload = getPayload(invokedObject, paramValues, null, transformationId);
		
		if (payload == null)
		{
			logger.debug("Failed to create Vertx DB CurrentExitCall as payload object is null.");
			return null;
		}
		
		// The cast assumes anything stored against this payload is a VertxDBExitCall; if nothing
		// was stored, no exit call is created.
		VertxDBExitCall currentExitCall = (VertxDBExitCall)txMonitor.removeObjectAcrossThreadsCorrelationInfo(payload);
		
		if (currentExitCall == null)
		{
			logger.debug("No exit call details found against payload for Vertx DB CurrentExitCall");
			return null;
		}
		
		VertxDBExitCall vertxDBExitCall;

		// Looked up with the same payload key; a null result falls through to the plain
		// constructor below.
		AsyncExitCorrelationInfo correlationInfo = txMonitor.lookupAsyncExitCorrelationInfo(payload);
		
		if (correlationInfo != null)
		{
			// The correlated branch passes the interceptor argument, while the fallback branch
			// passes this instance.
			vertxDBExitCall = new VertxDBExitCall(btContext, interceptor, currentExitCall, 
					               correlationInfo.getStartTimeInMS(), correlationInfo.getStartTimeInNS(), 
					               correlationInfo.getSnapshotExitCall());
		}
		else
		{
			logger.debug("Could not find correlation info, so creating a normal Vertx DB CurrentExitCall");
			vertxDBExitCall = new VertxDBExitCall(btContext, this, 
					               currentExitCall.getVendor(), currentExitCall.getVersion(), 
					               currentExitCall.getHost(), currentExitCall.getPort(), currentExitCall.getDatabase());
		}
		// Copied in both branches, so getSnapshotDetailString reports the stored call's detail
		// text.
		vertxDBExitCall.setDetailString(currentExitCall.getDetailString());
		
		return vertxDBExitCall;
	}

	@Override
	protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, 
													  String methodName, Object[] paramValues, 
													  Throwable thrownException, Object returnValue,
											          IRequestDataStore context, CurrentExitCall exitCall) 
	{
		// The same singleton is returned whatever the arguments.
		return backendResolver;
	}

	@Override
	protected TransactionExitPointType getExitPointType() 
	{
		return TransactionExitPointType.JDBC;
	}
	

	@Override
	protected ADDRegistrationInfo getADDRegistrationInfo(int transformationId) 
	{
		return vertxDBADDRegInfo;
	}
	
	@Override
    protected Object getPayload(Object invokedObject, Object[] paramValues, Object returnValue, 
                                int transformationId) 
    {
		// The invoked object alone is the correlation key; the parameters, return value and
		// transformation id are ignored.
		return invokedObject;
    }


	@Override
	protected String getSnapshotDetailString(CurrentExitCall currentExitCall) 
	{
        return currentExitCall.getDetailString();
    }

	@Override
    public int getInterceptorId() 
    {
        return ID;
    }
    
    @Override
    public boolean shouldPassParamsToOnMethodBegin() 
    {
        // Asks for parameter values at method begin, though this class's own code reads only the
        // invoked object.
        return true;
    }

    @Override
    public String getName() 
    {
        return NAME;
    }

    @Override
    public String getDescription() 
    {
        return DESC;
    }
}
