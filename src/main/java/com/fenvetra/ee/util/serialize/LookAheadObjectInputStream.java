/*
 * Deserializes against an allow-list. resolveClass checks the name of each class descriptor in the
 * stream against a fixed set and throws InvalidClassException before super.resolveClass loads
 * anything. resolveProxyClass refuses every dynamic proxy.
 */
package com.fenvetra.ee.util.serialize;

import com.fenvetra.ee.agent.crashdetect.JVMProcessPersistenceFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads only the classes a JVM process persistence file holds; any other class in the stream is
 * refused before it is loaded.
 */
public class LookAheadObjectInputStream extends ObjectInputStream {

    /**
     * Names are compared exactly as Class.getName gives them. The key and value classes inside a
     * HashMap pass through resolveClass too, so they must also be in this set.
     */
    private static final Set<String> ALLOWED_CLASSES = new HashSet<String>(Arrays.asList(
            JVMProcessPersistenceFile.class.getName(),
            String.class.getName(),
            String[].class.getName(),
            java.util.HashMap.class.getName()));

    public LookAheadObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        if (!ALLOWED_CLASSES.contains(desc.getName())) {
            throw new InvalidClassException(desc.getName(), "Class not allowed in a persistence file");
        }
        return super.resolveClass(desc);
    }

    @Override
    protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
        // Refuses whatever interfaces are named.
        throw new InvalidClassException("Proxy classes are not allowed in a persistence file");
    }
}
