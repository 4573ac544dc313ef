// Stand-in for the host platform's tag manager: in-memory tags, read, written and subscribed to.
package com.garvozo.ignition.common.tags.model;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A write to a path that has no tag creates the tag; reading a path without a tag gives Bad_NotFound.
 * Subscribers hear each written value, in the writing thread.
 */
public class TagManager {
    private static final Logger LOG = LoggerFactory.getLogger(TagManager.class);

    private final Map<TagPath, QualifiedValue> tags = new ConcurrentHashMap<>();
    private final Map<TagPath, List<Consumer<QualifiedValue>>> subscribers = new ConcurrentHashMap<>();

    /** The current value of each path; a path without a tag reads as Bad_NotFound. */
    public CompletableFuture<List<QualifiedValue>> readAsync(List<TagPath> paths, SecurityContext securityContext) {
        List<QualifiedValue> values = new ArrayList<>();
        for (TagPath p : paths) {
            values.add(tags.getOrDefault(p, QualifiedValue.REFERENCE_NOT_FOUND));
        }
        return CompletableFuture.completedFuture(values);
    }

    /** Writes each value (Good quality, stamped now) and tells the path's subscribers, in the calling thread. */
    public CompletableFuture<List<QualityCode>> writeAsync(List<TagPath> paths, List<?> values, SecurityContext securityContext) {
        if (paths.size() != values.size()) {
            throw new IllegalArgumentException("One value per tag path is needed");
        }
        List<QualityCode> results = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            QualifiedValue v = new BasicQualifiedValue(values.get(i), QualityCode.Good);
            tags.put(paths.get(i), v);
            for (Consumer<QualifiedValue> s : subscribers.getOrDefault(paths.get(i), List.of())) {
                try {
                    s.accept(v);
                } catch (RuntimeException e) {
                    LOG.error("Tag subscriber of {} failed", paths.get(i), e);
                }
            }
            results.add(QualityCode.Good);
        }
        return CompletableFuture.completedFuture(results);
    }

    /** The listener hears the current value at once, then every written value. */
    public CompletableFuture<Void> subscribeAsync(TagPath path, Consumer<QualifiedValue> listener) {
        subscribers.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>()).add(listener);
        listener.accept(tags.getOrDefault(path, QualifiedValue.REFERENCE_NOT_FOUND));
        return CompletableFuture.completedFuture(null);
    }

    public CompletableFuture<Void> unsubscribeAsync(TagPath path, Consumer<QualifiedValue> listener) {
        List<Consumer<QualifiedValue>> list = subscribers.get(path);
        if (list != null) {
            list.remove(listener);
        }
        return CompletableFuture.completedFuture(null);
    }
}
