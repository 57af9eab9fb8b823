/*
 * A ResourceChangePublisher that only writes each change to the application log at info level and
 * sends nothing to a broker. Each callback logs the objects it receives through their toString.
 */
package io.taltenor.messaging.resource.change;

import jakarta.validation.constraints.NotNull;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LoggingResourceChangePublisher implements ResourceChangePublisher {
    @Override
    public <R> void created(@NotNull R createdResource) {
        log.info("Resource created: {}", createdResource);
    }

    @Override
    public <R> void updated(@NotNull R fromVersion, @NotNull R toVersion) {
        log.info("Resource updated: from {} to {}", fromVersion, toVersion);
    }

    @Override
    public <R> void deleted(@NotNull R fromVersion) {
        log.info("Resource deleted: {}", fromVersion);
    }

    /**
     * A null toVersion is logged as null, with no other handling.
     */
    @Override
    public <R> void deleted(@NotNull R fromVersion, R toVersion) {
        log.info("Resource deleted: before {}, and after {}", fromVersion, toVersion);

    }
}
