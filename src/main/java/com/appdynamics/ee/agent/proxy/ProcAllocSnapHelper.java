/*
 * Converts a list of protobuf allocation elements from an agent into a linked list of controller
 * allocation objects. addAllocationElements walks the list given to the constructor in order and
 * passes each entry to convertpAllocElementToAllocElement. That method copies the fields one by
 * one, decodes byte-string fields as UTF-8 and maps the element type through
 * convertpAllocTypeToAllocType. The class also holds private routines that resolve a backend
 * identifier through AgentProxyService and build a display name for a call element.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.AllocationElement;
import com.fenvetra.ee.util.collections.LinkedListImpl;

import java.util.List;

public class ProcAllocSnapHelper {
    /**
     * Kept by reference and read only when addAllocationElements runs, so changes made to the list
     * before that call show up in the result.
     */
    private final List<PHPAgentProtobufs.AllocationElement> pAllocElementArr;
    static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.proxy.ProcAllocSnapHelper");

    ProcAllocSnapHelper(List<PHPAgentProtobufs.AllocationElement> pAllocElementArr) {
        this.pAllocElementArr = pAllocElementArr;
    }

    /**
     * Output keeps input order and length: an empty list gives an empty result, and each input
     * entry yields exactly one new element.
     */
    public LinkedListImpl<com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.AllocationElement> addAllocationElements() {
        LinkedListImpl<com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.AllocationElement> allocElements = new LinkedListImpl<com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.AllocationElement>();
        for(PHPAgentProtobufs.AllocationElement pAllocElement : pAllocElementArr) {
            allocElements.add(convertpAllocElementToAllocElement(pAllocElement));
        }
        return allocElements;
    }

    private CallType convertpAllocTypeToAllocType(PHPAgentProtobufs.AllocationElement.Type pCallType) {

        // Only JS maps to a real call type; every other protobuf type value becomes
        // CallType.UNDEFINED.
        switch(pCallType) {
            case JS: return CallType.JS;
            default: return CallType.UNDEFINED;
        }
    }

    public com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.AllocationElement convertpAllocElementToAllocElement(PHPAgentProtobufs.AllocationElement pAllocElement) {
        com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.AllocationElement element = new com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.AllocationElement();
        element.setKlass(pAllocElement.getKlass().toStringUtf8());
        element.setLineNumber(pAllocElement.getLineNumber());
        element.setMethod(pAllocElement.getMethod().toStringUtf8());
        element.setType(convertpAllocTypeToAllocType(pAllocElement.getType()));
        element.setCount(pAllocElement.getCount());
        element.setFileName(pAllocElement.getFileName().toStringUtf8());
        element.setNumChildren(pAllocElement.getNumChildren());
        element.setSize(pAllocElement.getSize());
        // Children are left null instead of being built, so the returned element is flat, though
        // numChildren still carries the count copied from the protobuf.
        element.setChildren(null);
        return element;
    }

    private AgentProxyService.ProxyExitComponent getBackendID(
            PHPAgentProtobufs.BackendIdentifier backendIdentifier) {
        // Only REGISTERED skips exit call info; any other type counts as unregistered, and its
        // nested exit call info is converted before resolveBackend is called with it.
        boolean isRegistered = (backendIdentifier.getType() == PHPAgentProtobufs.BackendIdentifier.Type.REGISTERED);
        ExitCallInfo exitCallInfo = null;

        if (!isRegistered) {
            exitCallInfo = ProtoConversionUtil
                    .constructExitCallInfo(backendIdentifier.getUnregisteredBackend().getExitCallInfo());
        }

        return AgentProxyService.resolveBackend(isRegistered, backendIdentifier, false, exitCallInfo);
    }

    /**
     * Builds a name of the form class::method - file, so class Foo and method bar give Foo::bar
     * followed by the separator and the formatted file name; the " - " separator is appended even
     * when all three fields are absent.
     */
    private String generateCallElementName(PHPAgentProtobufs.CallElement pCallElement) {
        StringBuilder name = new StringBuilder();

        if (pCallElement.hasKlass()) {
            name.append(pCallElement.getKlass().toStringUtf8()).append("::");
        }

        if (pCallElement.hasMethod()) {
            name.append(pCallElement.getMethod().toStringUtf8());
        }

        name.append(" - ");

        if (pCallElement.hasFileName()) {
            name.append(ProtoConversionUtil.getFormattedFileName(pCallElement.getFileName().toStringUtf8()));
        }

        return name.toString();
    }
}
