package com.fenvetra.ee.controller.api.util;

import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class NameValuePairConverterTest {

    @Test
    void pairsInOrderAndATrailingNameWithoutValueIsDropped() {
        NameValuePairConverter converter = new NameValuePairConverter("___");
        assertEquals("[a=1, b=2]", Arrays.toString(converter.parseNameValuePairs("a___1___b___2___c")));
        assertEquals(0, converter.parseNameValuePairs(null).length);
        assertEquals(0, converter.parseNameValuePairs("").length);
    }
}
