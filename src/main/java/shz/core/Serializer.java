package shz.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public final class Serializer {
    private Serializer() {
    }

    /**
     * Reads back an object that Java serialization wrote from the JDK's value types alone
     * (java.lang, java.util, java.time, java.math and their arrays); other bytes and other classes
     * fail before any object of theirs is made.
     */
    @SuppressWarnings("unchecked")
    public static <T> T deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ValueInputStream(new ByteArrayInputStream(bytes))) {
            return (T) in.readObject();
        }
    }

    private static final class ValueInputStream extends ObjectInputStream {
        ValueInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            if (!desc.getName().matches("\\[+[ZBCSIJFD]|(\\[+L)?java\\.(lang|util|time|math)\\..+"))
                throw new InvalidClassException(desc.getName(), "not a value type");
            return super.resolveClass(desc);
        }
    }
}
