package com.fenvetra.ee.agent.util.reflect;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReflectionUtilityTest {

    static class Node {
        private final String name;
        private final Node next;

        Node(String name, Node next) {
            this.name = name;
            this.next = next;
        }

        public Node getNext() {
            return next;
        }

        public boolean isLast() {
            return next == null;
        }

        public Node child() {
            return next;
        }
    }

    private final Node root = new Node("root", new Node("leaf", null));

    @Test
    void dottedPathTakesGettersCallsAndFields() {
        assertEquals(Boolean.TRUE, ReflectionUtility.invokeSimpleGetterRecursiveWithString(root, "next.last"));
        assertEquals("leaf", ReflectionUtility.invokeSimpleGetterRecursiveWithString(root, "child.name"));
        assertEquals("leaf", ReflectionUtility.invokeSimpleGetterRecursiveWithString(root, "getNext().name"));
        assertNull(ReflectionUtility.invokeSimpleGetterRecursiveWithString(root, "next.missing.name"));
        assertNull(ReflectionUtility.invokeSimpleGetterRecursiveWithString(root, "name()"));
    }

    @Test
    void sameFailureIsReportedOnce() {
        ReflectionException first = assertThrows(ReflectionException.class,
                () -> ReflectionUtility.invokeMethod(root, "absentForCachedTest"));
        ReflectionException second = assertThrows(ReflectionException.class,
                () -> ReflectionUtility.invokeMethod(new Node("other", null), "absentForCachedTest"));
        assertFalse(first.isCached());
        assertTrue(second.isCached());
    }
}
