/*
 * Builds each family's messages the way a listener receives them and checks what their accessors
 * and key builders report. receive(type, event, family) wraps a raw event in the envelope JSON and
 * names the concrete class in __TypeId__, then hands the message to receive(message, family). That
 * method converts it with the platform converter. The entity-change test also sends a message
 * across the broker through SimpleMessagePublisher and the private topic exchange, and compares
 * what comes back with what was sent.
 */
package io.taltenor.messaging.ziti;

import static io.taltenor.messaging.config.EnterpriseTopology.PLATFORM_MESSAGING;
import static io.taltenor.messaging.config.EnterpriseTopology.PLATFORM_PRIVATE_TOPIC_EXCHANGE_NAME;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.core.JsonPointer;

import io.taltenor.messaging.TestHost;
import io.taltenor.messaging.publisher.simple.SimpleMessagePublisher;
import io.taltenor.messaging.ziti.change.ZitiEntityChangeMessage;
import io.taltenor.messaging.ziti.change.ZitiEntityChangeMessageKey;
import io.taltenor.messaging.ziti.change.ZitiEntityChangeMessageType;
import io.taltenor.messaging.ziti.change.ZitiEntityCreatedMessage;
import io.taltenor.messaging.ziti.change.ZitiEntityUpdatedMessage;
import io.taltenor.messaging.ziti.cluster.ZitiClusterMessage;
import io.taltenor.messaging.ziti.cluster.ZitiClusterMessageKey;
import io.taltenor.messaging.ziti.cluster.ZitiClusterMessageType;
import io.taltenor.messaging.ziti.cluster.ZitiClusterStateHasLeaderMessage;
import io.taltenor.messaging.ziti.router.ZitiRouterMessage;
import io.taltenor.messaging.ziti.router.ZitiRouterMessageKey;
import io.taltenor.messaging.ziti.router.ZitiRouterMessageType;
import io.taltenor.messaging.ziti.router.ZitiRouterOnlineMessage;
import io.taltenor.messaging.ziti.sdk.ZitiSdkMessage;
import io.taltenor.messaging.ziti.sdk.ZitiSdkMessageKey;
import io.taltenor.messaging.ziti.sdk.ZitiSdkMessageType;
import io.taltenor.messaging.ziti.sdk.ZitiSdkStatusUnknownMessage;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Each family's messages as a service bound to Platform-Private receives them: JSON with the __TypeId__ header, read
 * through the platform converter as the family's interface, as a @RabbitListener taking that interface does.
 */
@SpringBootTest(classes = TestHost.class)
class ZitiMessagesTest {

    /**
     * One fixed instant, so each parsed getZitiTimestamp can be compared with Instant.parse of the
     * same text.
     */
    static final String TIMESTAMP = "2026-01-02T03:04:05Z";

    @Autowired
    @Qualifier(PLATFORM_MESSAGING)
    Jackson2JsonMessageConverter converter;

    @Autowired
    @Qualifier(PLATFORM_MESSAGING)
    RabbitTemplate platformTemplate;

    @Autowired
    RabbitAdmin rabbitAdmin;

    static String envelope(String zitiEvent) {
        // The event is inserted unquoted, so callers must pass JSON text. The ids are random and
        // the two names fixed.
        return """
                {"id": "%s", "networkGroupId": "%s", "networkId": "%s", "networkGroupName": "group",
                 "networkName": "network", "zitiEvent": %s}""".formatted(UUID.randomUUID(), UUID.randomUUID(),
                UUID.randomUUID(), zitiEvent);
    }

    <T> T receive(Message message, Class<T> family) {
        // This is the type a listener parameter of the family would set. Since each family is an
        // interface, the concrete class comes from __TypeId__, which the isInstanceOf checks rely
        // on.
        message.getMessageProperties().setInferredArgumentType(family);
        // cast throws ClassCastException if the converter returns something outside the family.
        return family.cast(converter.fromMessage(message));
    }

    <T> T receive(Class<?> type, String zitiEvent, Class<T> family) {
        MessageProperties properties = new MessageProperties();
        // The converter reads the body as JSON only when the content type says so.
        properties.setContentType(MessageProperties.CONTENT_TYPE_JSON);
        // The header holds the fully qualified name of the concrete class, e.g.
        // ZitiEntityUpdatedMessage.
        properties.setHeader("__TypeId__", type.getName());
        return receive(new Message(envelope(zitiEvent).getBytes(StandardCharsets.UTF_8), properties), family);
    }

    @Test
    void entityChangeMessagesCrossTheBrokerUnderTheirKeys() {
        Queue queue = new Queue("platform-messaging-test.ziti." + UUID.randomUUID(), false);
        rabbitAdmin.declareQueue(queue);
        // The binding filters only on entity type "identities"; the other key positions are left
        // open.
        rabbitAdmin.declareBinding(BindingBuilder.bind(queue).to(new TopicExchange(PLATFORM_PRIVATE_TOPIC_EXCHANGE_NAME))
                .with(ZitiEntityChangeMessageKey.bindingKey(ZitiEntityChangeMessageKey.has().zitiEntityType("identities"))));
        // initialState is given as an object and finalState as a JSON string, so both forms are
        // read in one message.
        ZitiEntityChangeMessage sent = receive(ZitiEntityUpdatedMessage.class, """
                {"eventId": "e-1", "eventType": "updated", "timestamp": "%s", "entityType": "identities",
                 "metadata": {"author": {"id": "a-1", "name": "admin"}, "version": "1.2.3"},
                 "initialState": {"id": "i-1", "name": "old"}, "finalState": "{\\"id\\": \\"i-1\\", \\"name\\": \\"new\\"}"}
                """.formatted(TIMESTAMP), ZitiEntityChangeMessage.class);

        // The routing key is built from each message, which the function receives as Object, hence
        // the cast.
        new SimpleMessagePublisher(platformTemplate, PLATFORM_PRIVATE_TOPIC_EXCHANGE_NAME,
                message -> ZitiEntityChangeMessageKey.routingKey((ZitiEntityChangeMessage) message)).send(sent);

        Message message = platformTemplate.receive(queue.getName(), 5000);
        // The queue is deleted before any assertion so that a failing check does not leave it on
        // the broker.
        rabbitAdmin.deleteQueue(queue.getName());
        assertThat(message).isNotNull();
        // The key is the family, version v1, the change type derived from eventType "updated", and
        // the entity type.
        assertThat(message.getMessageProperties().getReceivedRoutingKey()).isEqualTo("ZitiEntityChange.v1.UPDATED.identities");
        ZitiEntityChangeMessage change = receive(message, ZitiEntityChangeMessage.class);
        assertThat(change).isInstanceOf(ZitiEntityUpdatedMessage.class);
        // Equality and hash code survive the trip through JSON and the broker.
        assertThat(change).isEqualTo(sent).hasSameHashCodeAs(sent);
        assertThat(change.getId()).isEqualTo(sent.getId());
        assertThat(change.getZitiEvent()).isEqualTo(sent.getZitiEvent());
        assertThat(change.getChangeType()).isEqualTo(ZitiEntityChangeMessageType.fromZitiChangeType("updated"));
        assertThat(change.getZitiVersion().getValue()).isEqualTo("1.2.3");
        assertThat(change.getZitiEventId()).isEqualTo("e-1");
        assertThat(change.getZitiEventType()).isEqualTo("updated");
        assertThat(change.getZitiEntityType()).isEqualTo("identities");
        assertThat(change.getZitiTimestamp()).isEqualTo(Instant.parse(TIMESTAMP));
        // The author's id and name come from metadata.author and are Optionals, empty when the
        // author is absent.
        assertThat(change.getZitiAuthorId()).contains("a-1");
        assertThat(change.getZitiAuthorName()).contains("admin");
        assertThat(change.getZitiEntityId()).isEqualTo("i-1");
        assertThat(change.getInitialEntityJson()).get().extracting(json -> json.get("name").asText()).isEqualTo("old");
        assertThat(change.getFinalEntityJson()).get().extracting(json -> json.get("name").asText()).isEqualTo("new");
        // With both states present, the latest state is the final one.
        assertThat(change.getLatestEntityJson()).isEqualTo(change.getFinalEntityJson());
        // Called with true, the property is read from the initial state, giving "old" rather than
        // the final "new".
        assertThat(change.getZitiEntityProperty(JsonPointer.compile("/name"), true).asText()).isEqualTo("old");
        // name went from old to new while id stayed i-1.
        assertThat(change.isZitiEntityPropertyChanged(JsonPointer.compile("/name"))).isTrue();
        assertThat(change.isZitiEntityPropertyChanged(JsonPointer.compile("/id"))).isFalse();
    }

    @Test
    void entityCreatedMessageIsReadWithItsKey() {
        // A created event with no author and no initialState.
        ZitiEntityChangeMessage created = receive(ZitiEntityCreatedMessage.class, """
                {"eventId": "e-2", "eventType": "created", "timestamp": "%s", "entityType": "services",
                 "metadata": {"version": "2.0.0"}, "finalState": {"id": "s-1"}}""".formatted(TIMESTAMP),
                ZitiEntityChangeMessage.class);

        assertThat(created).isInstanceOf(ZitiEntityCreatedMessage.class);
        assertThat(ZitiEntityChangeMessageKey.routingKey(created)).isEqualTo("ZitiEntityChange.v1.CREATED.services");
        // ANY puts a wildcard in the change-type and entity-type positions.
        assertThat(ZitiEntityChangeMessageKey.bindingKey(ZitiEntityChangeMessageKey.ANY)).isEqualTo("ZitiEntityChange.v1.*.*");
        assertThat(created.getZitiAuthorId()).isEmpty();
        assertThat(created.getInitialEntityJson()).isEmpty();
        // The id comes from finalState, the only state given.
        assertThat(created.getZitiEntityId()).isEqualTo("s-1");
    }

    @Test
    void clusterMessageIsReadAsZitiClusterMessage() {
        // Cluster events take eventType in camelCase but event_src_id and leader_id in snake_case.
        ZitiClusterMessage cluster = receive(ZitiClusterStateHasLeaderMessage.class, """
                {"eventType": "state.has_leader", "timestamp": "%s", "event_src_id": "ctrl-1", "leader_id": "ctrl-2"}
                """.formatted(TIMESTAMP), ZitiClusterMessage.class);

        // The type reported equals a lookup of the raw event type: "state.has_leader" maps to
        // STATE_HAS_LEADER.
        assertThat(cluster.getClusterMessageType())
                .isEqualTo(ZitiClusterMessageType.fromZitiClusterEventType(cluster.getZitiEventType()))
                .isEqualTo(ZitiClusterMessageType.STATE_HAS_LEADER);
        assertThat(cluster.getZitiTimestamp()).isEqualTo(Instant.parse(TIMESTAMP));
        assertThat(cluster.getEventSrcId()).isEqualTo("ctrl-1");
        // The leader id is read through the concrete class.
        assertThat(((ZitiClusterStateHasLeaderMessage) cluster).getLeaderId()).isEqualTo("ctrl-2");
        // Cluster keys have no entity-type position: family, version and type only.
        assertThat(ZitiClusterMessageKey.routingKey(cluster)).isEqualTo("ZitiCluster.v1.STATE_HAS_LEADER");
        assertThat(ZitiClusterMessageKey.bindingKey(ZitiClusterMessageKey.ANY)).isEqualTo("ZitiCluster.v1.*");
    }

    @Test
    void routerMessageIsReadAsZitiRouterMessage() {
        // Router events take event_type, event_src_id and router_id.
        ZitiRouterMessage router = receive(ZitiRouterOnlineMessage.class, """
                {"event_type": "router-online", "timestamp": "%s", "event_src_id": "ctrl-1", "router_id": "r-1"}
                """.formatted(TIMESTAMP), ZitiRouterMessage.class);

        assertThat(router.getZitiRouterMessageType())
                .isEqualTo(ZitiRouterMessageType.fromZitiRouterType(router.getZitiEventType()))
                .isEqualTo(ZitiRouterMessageType.ROUTER_ONLINE);
        assertThat(router.getZitiTimestamp()).isEqualTo(Instant.parse(TIMESTAMP));
        assertThat(router.getEventSrcId()).isEqualTo("ctrl-1");
        assertThat(router.getRouterId()).isEqualTo("r-1");
        // The router key is the family, v1 and the type name.
        assertThat(ZitiRouterMessageKey.routingKey(router)).isEqualTo("ZitiRouter.v1.ROUTER_ONLINE");
        assertThat(ZitiRouterMessageKey.bindingKey(ZitiRouterMessageKey.ANY)).isEqualTo("ZitiRouter.v1.*");
    }

    @Test
    void sdkMessageIsReadAsZitiSdkMessage() {
        // SDK events take event_type and identity_id; here identity_id is a string, so it is kept.
        ZitiSdkMessage sdk = receive(ZitiSdkStatusUnknownMessage.class, """
                {"event_type": "sdk-status-unknown", "timestamp": "%s", "event_src_id": "ctrl-1", "identity_id": "id-1"}
                """.formatted(TIMESTAMP), ZitiSdkMessage.class);

        assertThat(sdk.getSdkMessageType())
                .isEqualTo(ZitiSdkMessageType.fromZitiSdkType(sdk.getZitiEventType()))
                .isEqualTo(ZitiSdkMessageType.SDK_STATUS_UNKNOWN);
        assertThat(sdk.getZitiTimestamp()).isEqualTo(Instant.parse(TIMESTAMP));
        assertThat(sdk.getEventSrcId()).isEqualTo("ctrl-1");
        assertThat(sdk.getIdentityId()).isEqualTo("id-1");
        assertThat(ZitiSdkMessageKey.routingKey(sdk)).isEqualTo("ZitiSdk.v1.SDK_STATUS_UNKNOWN");
        // Given a type name, has() fills that position, so the binding key has no wildcard.
        assertThat(ZitiSdkMessageKey.bindingKey(ZitiSdkMessageKey.has().sdkMessageType("SDK_ONLINE")))
                .isEqualTo("ZitiSdk.v1.SDK_ONLINE");
    }

}
