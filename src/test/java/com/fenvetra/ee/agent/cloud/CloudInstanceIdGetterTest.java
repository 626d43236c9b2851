/*
 * Checks that getCloudInstanceIdSafe returns an empty list, rather than failing, when there is no
 * service address, nothing is listening, or the address cannot be parsed.
 */
package com.fenvetra.ee.agent.cloud;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CloudInstanceIdGetterTest {

    @Test
    void noServiceOrAFailingOneGivesAnEmptyList() {
        assertTrue(new CloudInstanceIdGetter(null).getCloudInstanceIdSafe().isEmpty());
        assertTrue(new CloudInstanceIdGetter("http://127.0.0.1:1").getCloudInstanceIdSafe().isEmpty());
        assertTrue(new CloudInstanceIdGetter("not a url").getCloudInstanceIdSafe().isEmpty());
    }
}
