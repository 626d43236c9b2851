package com.fenvetra.ee.util.serialize;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class LookAheadObjectInputStreamTest {

    private static byte[] serialize(Object o) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        }
        return bytes.toByteArray();
    }

    @Test
    void readsListedClassesAndRefusesOthers() throws Exception {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("k", "v");
        try (LookAheadObjectInputStream in = new LookAheadObjectInputStream(new ByteArrayInputStream(serialize(map)))) {
            assertEquals(map, in.readObject());
        }

        ArrayList<String> list = new ArrayList<String>();
        try (LookAheadObjectInputStream in = new LookAheadObjectInputStream(new ByteArrayInputStream(serialize(list)))) {
            InvalidClassException e = assertThrows(InvalidClassException.class, in::readObject);
            assertEquals(ArrayList.class.getName(), e.classname);
        }
    }
}
