package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RegisteredBTInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BackendRegistrationDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.federation.FederationMetadataRegistrationDelegate;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Agent-side registry of business transactions. It covers lookup, discovery and remote
 * registration, syncing with the controller, and the BT count limit and lockdown state.
 */
public interface IBusinessTransactionRegistry {

    // +++ All the registration and retrieval/query api

    /**
     * Retrieves all Business Transactions
     */
    Collection<AgentBusinessTransaction> getAllBusinessTransactions();

    /**
     * Retrieves a business transaction, if exists, from the registry using a key derived from the registered name and type
     * of the business transaction.
     *
     * @param registeredName
     * @param btType
     * @param namingConfig
     * @return the business transaction or null, if none exists.
     */
    AgentBusinessTransaction getRegisteredTransaction(String registeredName, String btType, DiscoveryNamingConfig namingConfig);

    /**
     * Obtains the registered transaction as represented by the RemoteRegistrationInfo derived from the business transaction
     * registration for the remote call that are present in the transaction registry. Such a remote registered transaction
     * is simply the destination end of the remote call that has been previously registered in the controller.
     *
     * @param remoteTransactionId The remote transaction id as pulled from an incoming http correlation header or
     *                            incoming JMS Message property.  This transaction Id represents the entry point id.
     * @return The agent BT or null if none found.
     */
    AgentBusinessTransaction getRemoteRegisteredTransaction(long remoteTransactionId, List<ComponentLink> componentIdList);

    /**
     * Removes the transaction represented by the registered name and the type from the transaction registry.
     *
     * @param registeredName Name of business transaction or rule name from the discovered business transaction.
     * @param btType
     */
    void removeTransaction(String registeredName, String btType);

    /**
     * Reports a discovered business transaction.
     *
     * @param registeredName
     * @param namingConfig
     * @param transactionType
     */
    AgentBusinessTransaction reportDiscoveredTransaction(String registeredName, DiscoveryNamingConfig namingConfig, String matchingRulePrefix, BusinessTransactionType transactionType, long transactionId);

    /**
     * Pending variant of reportDiscoveredTransaction that takes the same arguments.
     * validatePendingBt and filterPendingBt act on pending BTs.
     */
    AgentBusinessTransaction reportPendingDiscoveredTransaction(String registeredName, DiscoveryNamingConfig namingConfig, String matchingRulePrefix, BusinessTransactionType transactionType, long transactionId);

    /**
     * Reports a custom business transaction.
     *
     * @param registeredName
     */
    AgentBusinessTransaction reportCustomTransaction(String registeredName, String registeredMethod, BusinessTransactionType transactionType, long transactionId);

    /**
     * Reports a remote registration of a custom business transaction.  A remote business transaction is one over an exit point in another
     * tier.  We may not have visibility to the tier because the exit point is an external backend or another app/tier in
     * the same business application.
     *
     * @param registeredName
     */
    AgentBusinessTransaction reportRemoteCustomTransaction(String registeredName, String registeredMethod, long remoteTransactionId, List<ComponentLink> componentLinks);


    /**
     * Reports a remote registration of a discovered business transaction.  A remote business transaction is one over an exit point in another
     * tier.  We may not have visibility to the tier because the exit point is an external backend or another app/tier in
     * the same business application.
     *
     * @param registeredName
     */
    AgentBusinessTransaction reportRemoteDiscoveredTransaction(String registeredName, DiscoveryNamingConfig namingConfig, String matchingRulePrefix, long remoteTransactionId, List<ComponentLink> componentLinks);

    /**
     * Reports a remote registered transaction based on value of the registered transaction id present in the transaction
     * registry.  A registered transaction is one which has been reported as having arrived (via an http header or JMS Message
     * property) from an earlier, registered BT call.
     *
     * @param remoteTransactionId
     * @param componentIdList
     */
    AgentBusinessTransaction reportRemoteRegisteredTransaction(long remoteTransactionId, List<ComponentLink> componentIdList);
    
    /**
     * Retrieved the exit call registry.
     */
    ExitCallRegistry getExitCallRegistry();

    /**
     * Retrieves the back end registration delegate.
     */
    BackendRegistrationDelegate getBackendRegistrationDelegate();


    /**
     * Return the metadata registration interface for the agent(as a contract)
     * Mainly used for getting interface for the federation platform
     */
    FederationMetadataRegistrationDelegate getMetadataRegistrationDelegate();

    // --- All the registration and retrieval/query api

    /**
     * Saves registered bts to controller and upgrades them to remote entry points if there are any incoming or outgoing calls associated with them.
     */
    void registerTransactions();

    /**
     * Sizes of the unregistered and registered groups. registerTransactions is the method that
     * saves BTs to the controller.
     */
    int unregisteredTransactionsSize();

    int registeredTransactionsSize();

    // +++ Other methods used from rest actions

    /**
     * returns the BusinessTransaction for the require business transaction id.
     */
    AgentBusinessTransaction getBusinessTransactionForID(Long id);

    /**
     * Ids are boxed Longs, which matches the parameter of getBusinessTransactionForID(Long).
     */
    Collection<Long> getAllBusinessTransactionIDs();

    /**
     * Used to indicate back-end request for error detection controller info.
     */
    void setBTDataRequest(boolean flag);

    /**
     * Sets the business transactions.
     */
    void setTransactions(Collection<BusinessTransaction> transactions);

    /**
     * Retrieves the map of transactions registered over outgoing remote calls.
     *
     * @return map of transactions registered over outgoing remote calls.
     */
    ADConcurrentHashMap<RegisteredBTInfo, AgentBusinessTransaction> getRemoteRegisteredTransactions();

    /**
     * Retrieves the map of local transactions locally registered.
     *
     * @return map of local transactions registered.
     */
    ADConcurrentHashMap<Long, AgentBusinessTransaction> getLocalRegisteredTransactions();

    /**
     * This method looks up the transaction with the transactionId. If one is found and potentially detectable as an
     * end user transaction, it will be updated as being detectable and completed.  It may even be registered as
     * remote.
     *
     * @param transactionId
     */
    void reportEUMCanEnabled(long transactionId);
    // --- Other methods used from rest actions

    ADConcurrentHashMap<BTInfo, ADLong> getKnownTransactions();

    /**
     * Takes both the name, type and naming config and a BTInfo. getKnownTransactions maps BTInfo
     * keys to their ids.
     */
    AgentBusinessTransaction findKnownTransaction(String name, String type, DiscoveryNamingConfig namingConfig, BTInfo btInfo);

    Collection<BTInfo> getBlackListedTransactions();

    void clearBlackListedTransactions();

    /**
     * Returns a boxed Long, so check it for null before unboxing. The name marks the id as present
     * only when a matching transaction exists.
     */
    Long findTransactionIDIfExists(String discoveredTransactionName, String btMatchingRuleName);

    void validatePendingBt(BTInfo btInfo);

    void filterPendingBt(BTInfo btInfo);

    /**
     * Reports traffic that can no longer get its own BT under labelForMetricPostOverflow, so its
     * metrics are kept once the limit is passed.
     */
    AgentBusinessTransaction reportOverflowBT(String labelForMetricPostOverflow, boolean detectedEntryPoint, BusinessTransactionType btType);

    int getTransactionLimit();

    /**
     * Limit-reached and under-limit are separate queries. Do not assume one is always the negation
     * of the other.
     */
    boolean isTransactionLimitReached();

    boolean isTransactionUnderLimit();

    /**
     * Lockdown can change at runtime through setBTLockdownInEffect, so callers should read it for
     * each decision instead of caching it.
     */
    boolean isBTLockdownInEffect();

    void setBTLockdownInEffect(boolean btLockdownInEffect);

    /**
     * knownTransactions maps a string key to the set of BT ids under it. The controller BT is
     * checked against that map.
     */
    void compareControllerBTWithAgentBT(BusinessTransaction controllerBT, Map<String, Set<Long>> knownTransactions);

}
