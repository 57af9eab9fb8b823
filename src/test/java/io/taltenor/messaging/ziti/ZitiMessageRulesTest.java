/*
 * Checks the validation done by the message families' accessors and type lookups. Each getter
 * reads from the raw event JSON the message holds. It throws IllegalStateException with a message
 * naming the JSON pointer, the offending node type or the rejected text when a required property
 * is missing, has the wrong type or cannot be parsed. Each family is built directly from one
 * concrete class, with random ids and fixed names, around a tree parsed by json().
 */
package io.taltenor.messaging.ziti;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltenor.messaging.ziti.change.ZitiEntityChangeMessage;
import io.taltenor.messaging.ziti.change.ZitiEntityChangeMessageType;
import io.taltenor.messaging.ziti.change.ZitiEntityDeletedMessage;
import io.taltenor.messaging.ziti.cluster.ZitiClusterMessage;
import io.taltenor.messaging.ziti.cluster.ZitiClusterMessageType;
import io.taltenor.messaging.ziti.cluster.ZitiClusterPeerConnectedMessage;
import io.taltenor.messaging.ziti.router.ZitiRouterMessage;
import io.taltenor.messaging.ziti.router.ZitiRouterMessageType;
import io.taltenor.messaging.ziti.router.ZitiRouterOfflineMessage;
import io.taltenor.messaging.ziti.sdk.ZitiSdkMessage;
import io.taltenor.messaging.ziti.sdk.ZitiSdkMessageType;
import io.taltenor.messaging.ziti.sdk.ZitiSdkOfflineMessage;

import java.util.UUID;

import org.assertj.core.api.ThrowableAssert.ThrowingCallable;
import org.junit.jupiter.api.Test;

class ZitiMessageRulesTest {

    static JsonNode json(String text) {
        try {
            return new ObjectMapper().readTree(text);
        } catch (JsonProcessingException e) {
            // Wrapped unchecked so the helper can be used inside lambdas; a malformed literal
            // fails the test at once.
            throw new IllegalArgumentException(e);
        }
    }

    static ZitiEntityChangeMessage entity(String event) {
        // Only the final event argument matters to these checks; the ids and the names "g" and "n"
        // are not inspected.
        return new ZitiEntityDeletedMessage(UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), "g", "n", json(event));
    }

    static ZitiClusterMessage cluster(String event) {
        return new ZitiClusterPeerConnectedMessage(UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), "g", "n", json(event));
    }

    static ZitiRouterMessage router(String event) {
        return new ZitiRouterOfflineMessage(UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), "g", "n", json(event));
    }

    static ZitiSdkMessage sdk(String event) {
        return new ZitiSdkOfflineMessage(UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), "g", "n", json(event));
    }

    static void assertRefused(ThrowingCallable reading, String... naming) {
        // Every fragment in naming must appear somewhere in the exception message.
        assertThatThrownBy(reading).isInstanceOf(IllegalStateException.class).hasMessageContainingAll(naming);
    }

    @Test
    void requiredEventPropertiesArePresentStringsAndTimestampsAreIsoTimes() {
        // Entity and cluster events are read under camelCase pointers such as /eventType, and
        // router and sdk events under /event_type. Router errors also name "Ziti Router".
        assertRefused(() -> entity("{}").getZitiEventType(), "missing", "/eventType");
        // A number where a string is required is refused with its node type, here NUMBER.
        assertRefused(() -> entity("{\"eventId\": 7}").getZitiEventId(), "/eventId", "NUMBER");
        // The timestamp must parse as an ISO instant; the error quotes the rejected text.
        assertRefused(() -> entity("{\"timestamp\": \"yesterday\"}").getZitiTimestamp(), "yesterday");
        assertRefused(() -> cluster("{}").getZitiEventType(), "missing", "/eventType");
        assertRefused(() -> cluster("{\"eventType\": true}").getZitiEventType(), "/eventType", "BOOLEAN");
        assertRefused(() -> cluster("{\"timestamp\": \"yesterday\"}").getZitiTimestamp(), "yesterday");
        assertRefused(() -> router("{}").getZitiEventType(), "Ziti Router", "missing", "/event_type");
        assertRefused(() -> router("{\"event_type\": {}}").getZitiEventType(), "Ziti Router", "/event_type", "OBJECT");
        assertRefused(() -> router("{\"timestamp\": \"yesterday\"}").getZitiTimestamp(), "Ziti Router", "yesterday");
        assertRefused(() -> sdk("{}").getZitiEventType(), "missing", "/event_type");
        assertRefused(() -> sdk("{\"event_type\": []}").getZitiEventType(), "/event_type", "ARRAY");
        assertRefused(() -> sdk("{\"timestamp\": \"yesterday\"}").getZitiTimestamp(), "yesterday");
        // identity_id is optional, so a non-string value gives null instead of an exception.
        assertThat(sdk("{\"identity_id\": 3}").getIdentityId()).isNull();
    }

    @Test
    void entityVersionAndStatesMustBeValidAndLatestFallsBackToInitial() {
        // The metadata version must parse as a version, so "latest" is refused.
        assertRefused(() -> entity("{\"metadata\": {\"version\": \"latest\"}}").getZitiVersion(), "latest");
        // With neither initialState nor finalState present there is no latest state to fall back
        // to.
        assertRefused(() -> entity("{}").getLatestEntityJson(), "Both initial and final");
        // A state given as a string must hold JSON text; "{not json" fails to parse and is
        // refused.
        assertRefused(() -> entity("{\"finalState\": \"{not json\"}").getFinalEntityJson(), "Json String");
        // The entity id is read from the latest state, and an empty object has no id.
        assertRefused(() -> entity("{\"initialState\": {}}").getZitiEntityId(), "Missing required property");

        // initialState holds JSON text in a string and finalState is explicit null. The final
        // state is then an empty Optional, the latest falls back to the parsed initial state, and
        // its id is i-1.
        ZitiEntityChangeMessage deleted = entity("{\"initialState\": \"{\\\"id\\\": \\\"i-1\\\"}\", \"finalState\": null}");
        assertThat(deleted.getFinalEntityJson()).isEmpty();
        assertThat(deleted.getLatestEntityJson()).isEqualTo(deleted.getInitialEntityJson()).contains(json("{\"id\": \"i-1\"}"));
        assertThat(deleted.getZitiEntityId()).isEqualTo("i-1");
    }

    @Test
    void unknownTypeStringsAreRefused() {
        // Each lookup throws IllegalStateException quoting the unknown input; null is quoted as
        // "null".
        assertRefused(() -> ZitiEntityChangeMessageType.fromZitiChangeType("renamed"), "renamed");
        assertRefused(() -> ZitiClusterMessageType.fromZitiClusterEventType("state.unknown"), "state.unknown");
        assertRefused(() -> ZitiRouterMessageType.fromZitiRouterType("router-lost"), "router-lost");
        assertRefused(() -> ZitiSdkMessageType.fromZitiSdkType(null), "null");
    }

}
