/*
 * Callbacks that announce a resource's creation, update or deletion, given the affected version or
 * versions.
 */
package io.taltenor.messaging.resource.change;

import jakarta.validation.constraints.NotNull;

public interface ResourceChangePublisher {
    <R> void created(@NotNull R createdResource);

    <R> void updated(@NotNull R fromVersion, @NotNull R toVersion);

    <R> void deleted(@NotNull R fromVersion);

    <R> void deleted(@NotNull R fromVersion, R toVersion);
}
