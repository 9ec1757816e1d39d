/*
 * Keeps a hello's extensions in order, at most one per type. read parses the extensions block into
 * the list, addExtension replaces an extension by type, and send writes the list back as one
 * block. read throws on a type seen twice, whether the first copy came from the block or was added
 * before read. An empty list sends nothing, and read leaves the list unchanged when no bytes
 * remain, so a hello without extensions round-trips.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The extensions of a hello message.
 */
final class HelloExtensions {

    private final List<HandshakeExtensionValue> extensions = new ArrayList<>();

    List<HandshakeExtensionValue> getExtensions() {
        return extensions;
    }

    HandshakeExtensionValue getExtension(ExtensionType type) {
        for (HandshakeExtensionValue v : extensions) {
            // A linear scan that returns the first match, or null.
            if (v.type.equals(type)) {
                return v;
            }
        }
        return null;
    }

    void addExtension(HandshakeExtensionValue value) {
        // Drops any earlier value of the same type, so the new one is the only one of its type and
        // sits at the end; when there is none, the remove finds nothing.
        extensions.remove(getExtension(value.type));
        extensions.add(value);
    }

    /** Reads the extensions block that may end a hello. */
    void read(HandshakeInStream in) throws IOException {
        if (in.available() == 0) {
            return;
        }
        // Parsing runs over a stream of its own holding just the block's bytes, so the loop stops
        // at the block's end and never reads what follows it.
        HandshakeInStream block = new HandshakeInStream(in.getBytes16());
        while (block.available() > 0) {
            ExtensionType type = ExtensionType.valueOf(block.getInt16());
            if (getExtension(type) != null) {
                throw new javax.net.ssl.SSLProtocolException("Duplicate extension " + type);
            }
            extensions.add(HandshakeExtensionValue.read(type, block.getBytes16()));
        }
    }

    void send(HandshakeOutStream out) {
        if (extensions.isEmpty()) {
            return;
        }
        HandshakeOutStream block = new HandshakeOutStream();
        for (HandshakeExtensionValue v : extensions) {
            // Each entry is the type id followed by its length-prefixed data, the layout that read
            // parses.
            block.putInt16(v.type.id);
            block.putBytes16(v.getData());
        }
        out.putBytes16(block.toByteArray());
    }

    @Override
    public String toString() {
        return extensions.toString();
    }
}
