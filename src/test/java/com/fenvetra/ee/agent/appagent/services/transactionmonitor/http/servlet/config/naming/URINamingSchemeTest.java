/*
 * Tests URINamingScheme on three fronts: the default and segment-based names, the requests it
 * leaves unnamed, and the error pages of a controller answer, which depend on the open
 * transaction. Most cases go through name, which builds the property map. The error-page test uses
 * a ControllerAnswerMonitor so a real transaction is open while naming.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class URINamingSchemeTest {

    /**
     * No monitor is given, which these naming cases do without.
     */
    private final URINamingScheme scheme = new URINamingScheme(null, AgentProperties.getInstance());

    /**
     * With no URI length the property map stays empty and the default scheme applies. Otherwise
     * both properties are set together.
     */
    private String name(String uri, String uriLength, String segmentLength) {
        Map<String, String> properties = new HashMap<String, String>();
        if (uriLength != null) {
            properties.put(URINamingScheme.URI_LENGTH, uriLength);
            properties.put(URINamingScheme.SEGMENT_LENGTH, segmentLength);
        }
        return scheme.getName(new ServletRequest().init(uri), properties);
    }

    @Test
    void segmentSchemes() {
        // The default keeps the first two segments.
        assertEquals("/shop/cart", name("/shop/cart/42/items", null, null));
        assertEquals("/shop/cart/42", name("/shop/cart/42/items", "first-n-segments", "3"));
        assertEquals("/42/items", name("/shop/cart/42/items", "last-n-segments", "2"));
        // A count of "0" and a count that is not a number both fall back to the full URI. An
        // unknown scheme yields null.
        assertEquals("/shop/cart/42/items", name("/shop/cart/42/items", "first-n-segments", "0"));
        assertEquals("/shop/cart/42/items", name("/shop/cart/42/items", "first-n-segments", "two"));
        assertNull(name("/shop/cart/42/items", "middle-segments", "2"));
    }

    @Test
    void ignoredRequestsAreNotNamed() {
        assertNull(name("/static/site.css", null, null));
        assertNull(name("/bea_wls_cluster_internal/x", null, null));
        // A boundary around the length limit: the 43-character URI is not named, while its
        // 42-character prefix is named as given, session part included.
        String longWithSession = "/shop/cart;jsessionid=0123456789ABCDEF01234";
        assertEquals(43, longWithSession.length());
        assertNull(name(longWithSession, null, null));
        String shortWithSession = longWithSession.substring(0, 42);
        assertEquals(shortWithSession, name(shortWithSession, null, null));
    }

    @Test
    void errorPagesOfTheTransactionOrElseTheGlobalOnesAreErrorsAndNotNamed() throws Exception {
        // A global error page matching "/error.html", plus transaction-specific pages under key
        // "1" matching paths that start with "/sorry".
        ControllerAnswerMonitor agent = new ControllerAnswerMonitor("{\"errorPages\": [{\"name\": \"Oops\", \"matchPattern\": \"/error.html\"}],"
                + " \"btErrorPages\": {\"1\": [{\"name\": \"Sorry\", \"matchType\": \"starts_with\", \"matchPattern\": \"/sorry\"}]}}");
        URINamingScheme scheme = new URINamingScheme(agent.monitor, AgentProperties.getInstance());

        // Under /checkout the global page is named and the "/sorry" page is not. Under /cart the
        // global page is not named.
        agent.monitor.startTransaction("/checkout", BusinessTransactionType.SERVLET);
        assertEquals("/error.html", scheme.getName(new ServletRequest().init("/error.html"), null));
        assertNull(scheme.getName(new ServletRequest().init("/sorry/payment"), null));
        agent.monitor.endTransaction(null);
        agent.monitor.startTransaction("/cart", BusinessTransactionType.SERVLET);
        assertNull(scheme.getName(new ServletRequest().init("/error.html"), null));
        agent.monitor.endTransaction(null);

        // Each transaction counts one call and one error, from the error page seen while it was
        // open.
        Map<String, Object> expected = new TreeMap<String, Object>();
        expected.put("/checkout|Calls per Minute", 1L);
        expected.put("/checkout|Errors per Minute", 1L);
        expected.put("/cart|Calls per Minute", 1L);
        expected.put("/cart|Errors per Minute", 1L);
        assertEquals(expected, agent.callsAndErrors());
    }
}
