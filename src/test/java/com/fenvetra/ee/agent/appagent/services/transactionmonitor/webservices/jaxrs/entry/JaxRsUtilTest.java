/*
 * Unit checks of JaxRsUtil helpers. Some turn a JVM method descriptor into parameter classes, with
 * null for any class that cannot be loaded, and find the index of an HttpHeaders parameter.
 * Another finds a JAX-RS HTTP-method annotation on a method or on the methods it overrides or
 * implements, and one turns that annotation's name into the plain method name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import jakarta.ws.rs.OPTIONS;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.core.HttpHeaders;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class JaxRsUtilTest {

    static final IADLogger logger = ADLoggerFactory.getLogger("test");

    /**
     * A sub-interface of HttpHeaders, used to show that a subtype also counts as the headers
     * parameter.
     */
    interface Incoming extends HttpHeaders {
    }

    interface Resource {
        @PUT
        void update(int id);

        @OPTIONS
        void allowed();
    }

    static class Base implements Resource {
        public void update(int id) {
        }

        public void allowed() {
        }
    }

    static class Leaf extends Base {
        @Override
        public void update(int id) {
        }

        public void helper(int id) {
        }
    }

    @Test
    void descriptorGivesParameterClassesAndNullForAnUnknownOne() {
        // The descriptor "(Ljakarta/ws/rs/core/HttpHeaders;I[Ljava/lang/String;)V" yields
        // HttpHeaders, int and String[], and the return type is ignored.
        assertArrayEquals(new Class[]{HttpHeaders.class, int.class, String[].class},
                JaxRsUtil.extractParamTypes(this, "(Ljakarta/ws/rs/core/HttpHeaders;I[Ljava/lang/String;)V", logger));
        Class[] withUnknown = JaxRsUtil.extractParamTypes(this, "(ILno/such/Type;Ljakarta/ws/rs/core/HttpHeaders;)V", logger);
        assertArrayEquals(new Class[]{int.class, null, HttpHeaders.class}, withUnknown);
        // The unresolved middle type stays null and is skipped; HttpHeaders is found at index 2.
        assertEquals(2, JaxRsUtil.checkHttpHeadersInParams(withUnknown, logger));
        // With all arguments null, no URI can be taken from the parameters and the result is null.
        assertNull(JaxRsUtil.fetchUriFromMethodParams(withUnknown, new Object[3], logger));
        assertEquals(1, JaxRsUtil.checkHttpHeadersInParams(new Class[]{String.class, Incoming.class}, logger));
        // Returns -1 when no parameter is HttpHeaders or one of its subtypes.
        assertEquals(-1, JaxRsUtil.checkHttpHeadersInParams(new Class[]{String.class}, logger));
    }

    @Test
    void httpMethodIsFoundOnTheMethodsItOverridesOrImplements() throws Exception {
        // Leaf.update has no annotation of its own; the search reaches Resource.update and finds
        // @PUT.
        assertEquals("jakarta.ws.rs.PUT", JaxRsUtil.checkAnnotationForJaxRsMethodWithDeepSearch(
                Leaf.class.getMethod("update", int.class), JaxRsAnnotationEntryInterceptor.annotations, logger));
        assertNull(JaxRsUtil.checkAnnotationForJaxRsMethodWithDeepSearch(
                Leaf.class.getMethod("helper", int.class), JaxRsAnnotationEntryInterceptor.annotations, logger));
        assertEquals("PUT", JaxRsUtil.getMethodValue("jakarta.ws.rs.PUT"));
        // allowed is declared in Base, so the search finds @OPTIONS on the interface through the
        // inherited method.
        assertEquals("jakarta.ws.rs.OPTIONS", JaxRsUtil.checkAnnotationForJaxRsMethodWithDeepSearch(
                Leaf.class.getMethod("allowed"), JaxRsAnnotationEntryInterceptor.annotations, logger));
    }
}
