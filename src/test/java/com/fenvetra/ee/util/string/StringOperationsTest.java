package com.fenvetra.ee.util.string;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StringOperationsTest {

    @Test
    void safeParseFallsBackOnBadInput() {
        assertEquals(42, StringOperations.safeParseInteger(" 42 ", 7));
        assertEquals(7, StringOperations.safeParseInteger("4x2", 7));
        assertEquals(7, StringOperations.safeParseInteger(null, 7));
        assertEquals(0, StringOperations.safeParseInteger("x"));
        assertEquals(123456789012L, StringOperations.safeParseLong("123456789012"));
        assertEquals(0L, StringOperations.safeParseLong("T"));
        assertTrue(StringOperations.safeParseBoolean("TRUE", false));
        assertFalse(StringOperations.safeParseBoolean("false", true));
        assertTrue(StringOperations.safeParseBoolean("yes", true));
    }

    @Test
    void segmentNames() {
        assertEquals("/a/b", StringOperations.getFirstNSegmentName("/a/b/c", 2));
        assertEquals("/a/b", StringOperations.getFirstNSegmentName("/a/b/", 5));
        assertEquals("/b/c", StringOperations.getLastNSegmentName("/a/b/c/", 2));
        assertEquals("/a/b", StringOperations.getLastNSegmentName("/a/b", 3));
    }
}
