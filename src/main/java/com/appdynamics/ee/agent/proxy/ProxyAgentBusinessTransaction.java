/*
 * Pairs an agent business transaction with its list of component links, in a package-private
 * holder whose final fields callers read directly. A caller passes either an immutable object
 * list, which is stored without copying, or only the transaction, in which case the helper's empty
 * list is used.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.util.collection.AgentCollectionHelper;
import com.fenvetra.ee.util.javaspecific.collections.ADImmutableObjectList;

import java.util.List;

// class is not exposed
@SuppressWarnings({"PackageVisibleInnerClass"})
class ProxyAgentBusinessTransaction {
    final AgentBusinessTransaction agentBusinessTransaction;
    final List<ComponentLink> componentLinks;

    private ProxyAgentBusinessTransaction(AgentBusinessTransaction agentBusinessTransaction,
                                          List<ComponentLink> componentLinks) {
        this.agentBusinessTransaction = agentBusinessTransaction;
        this.componentLinks = componentLinks;
    }

    ProxyAgentBusinessTransaction(AgentBusinessTransaction agentBusinessTransaction,
                                  ADImmutableObjectList<ComponentLink> componentLinks) {
        // The cast works because ADImmutableObjectList is a List; the private constructor keeps
        // that same instance.
        this(agentBusinessTransaction, (List<ComponentLink>)componentLinks);
    }

    ProxyAgentBusinessTransaction(AgentBusinessTransaction agentBusinessTransaction){
        this(agentBusinessTransaction, AgentCollectionHelper.<ComponentLink>emptyList());
    }
}
