package com.calletro.storage.api;

import java.util.List;
import java.util.Map;

/**
 * A storage back end of {@link Storages}: string values by key, grouped in namespaces. Java, so
 * that Kotlin callers may read {@code namespaces} as a property.
 */
public interface IStorage {
    void set(String key, String value, String namespace);

    void set(Map<String, String> pairs, String namespace);

    String get(String key, String namespace);

    /** The namespace's entries, or null when it does not exist. */
    Map<String, ?> getNamespace(String namespace);

    /**
     * A getter in Java, so Kotlin code reads it as the namespaces property.
     */
    List<String> getNamespaces();

    void remove(String key, String namespace);

    /**
     * Drops the namespace with all of its keys.
     */
    void removeNamespace(String namespace);
}
