package com.fenvetra.ee.agent.util.container;

import com.fenvetra.ee.agent.util.container.clusteragentapi.ContainerInfoClusterAgentApiService;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ContainerInfoFetchServiceTest {

    private static final String ID = "4f1c2a3b5d6e7f8091a2b3c4d5e6f708192a3b4c5d6e7f8091a2b3c4d5e6f708";

    @Test
    void containerIdIsTheHexStringAfterTheRuntime() {
        ContainerInfoFetchService service = new ContainerInfoClusterAgentApiService();
        assertEquals(ID, service.formatContainerId("containerd://" + ID));
        assertEquals(ID, service.formatContainerId(ID));
        assertNull(service.formatContainerId("docker://" + ID.replace('f', 'g')));
        assertNull(service.formatContainerId("docker://"));
    }
}
