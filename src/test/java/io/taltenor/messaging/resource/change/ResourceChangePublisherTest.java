/*
 * Publishes resource changes through the injected ResourceChangePublisher and reads them back from
 * queues bound to the platform's private topic exchange. The domain, type and path come from the
 * ResourceResolver that TestHost registers. The initiating identity comes from
 * AuthorizationContext, and the correlation and trace ids from the span and baggage that inSpan
 * puts in scope around each publish. Every bound queue is deleted after each test, and the
 * authorization context is reset to null so the next test starts without an identity.
 */
package io.taltenor.messaging.resource.change;

import static io.taltenor.messaging.config.EnterpriseTopology.PLATFORM_MESSAGING;
import static io.taltenor.messaging.config.EnterpriseTopology.PLATFORM_PRIVATE_TOPIC_EXCHANGE_NAME;
import static io.taltenor.messaging.resource.change.ResourceChangeMessage.ChangeType.UPDATED;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.databind.JsonNode;

import io.micrometer.tracing.BaggageInScope;
import io.micrometer.tracing.Span;
import io.micrometer.tracing.Tracer;
import io.micrometer.tracing.test.simple.SimpleTracer;
import io.taltenor.auth.clientv2.AuthorizationContext;
import io.taltenor.messaging.TestHost;
import io.taltenor.messaging.TestHost.Widget;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = TestHost.class)
class ResourceChangePublisherTest {

    @Autowired
    ResourceChangePublisher publisher;

    @Autowired
    SimpleTracer tracer;

    @Autowired
    RabbitAdmin rabbitAdmin;

    @Autowired
    @Qualifier(PLATFORM_MESSAGING)
    RabbitTemplate platformTemplate;

    final List<Queue> queues = new ArrayList<>();

    @AfterEach
    void deleteQueues() {
        queues.forEach(queue -> rabbitAdmin.deleteQueue(queue.getName()));
        AuthorizationContext.setContext(null);
    }

    Queue boundQueue(String bindingKey) {
        Queue queue = new Queue("platform-messaging-test.changes." + UUID.randomUUID(), false);
        rabbitAdmin.declareQueue(queue);
        // The TopicExchange object only names the existing exchange for the binding; the exchange
        // itself is not redeclared here.
        rabbitAdmin.declareBinding(BindingBuilder.bind(queue)
                .to(new TopicExchange(PLATFORM_PRIVATE_TOPIC_EXCHANGE_NAME)).with(bindingKey));
        queues.add(queue);
        return queue;
    }

    void inSpan(String correlationId, Runnable publishing) {
        Span span = tracer.nextSpan().name("change").start();
        // The span and the Correlation-id baggage are both in scope only while publishing runs;
        // the span is ended after they close.
        try (Tracer.SpanInScope ignored = tracer.withSpan(span);
             BaggageInScope ignoredToo = tracer.createBaggageInScope("Correlation-id", correlationId)) {
            publishing.run();
        } finally {
            span.end();
        }
    }

    static String name(JsonNode version) {
        // path gives a missing node whose textValue is null, so an absent name yields null, as a
        // null version does.
        return version == null ? null : version.path("name").textValue();
    }

    @Test
    void publishesCreatedUpdatedAndDeletedToQueuesBoundWithTheirKeys() {
        // The ANY binding receives all three changes, while the second queue's binding matches
        // only UPDATED keys.
        Queue all = boundQueue(ResourceChangeMessageKey.bindingKey(ResourceChangeMessageKey.ANY));
        Queue updates = boundQueue(ResourceChangeMessageKey.bindingKey(ResourceChangeMessageKey.has().changeType(UPDATED)));
        UUID identityId = UUID.randomUUID();
        UUID correlationId = UUID.randomUUID();
        Widget widget = new Widget(UUID.randomUUID(), "first");
        Widget renamed = new Widget(widget.getId(), "second");
        AuthorizationContext.setContext(new AuthorizationContext(identityId));

        inSpan(correlationId.toString(), () -> {
            publisher.created(widget);
            publisher.updated(widget, renamed);
            publisher.deleted(renamed);
        });

        String traceId = tracer.lastSpan().context().traceId();
        // Routing key expected for each concrete message class; for example, the update of a
        // widget travels as "ResourceChange.v1.UPDATED.widget".
        Map<Class<?>, String> expected = Map.of(ResourceCreatedMessage.class, "ResourceChange.v1.CREATED.widget",
                ResourceUpdatedMessage.class, "ResourceChange.v1.UPDATED.widget",
                ResourceDeletedMessage.class, "ResourceChange.v1.DELETED.widget");
        List<ResourceChangeMessage> received = new ArrayList<>();
        // One queue keeps publish order, so the three changes arrive as created, updated, deleted.
        for (int i = 0; i < 3; i++) {
            Message message = platformTemplate.receive(all.getName(), 5000);
            assertThat(message).isNotNull();
            ResourceChangeMessage change = (ResourceChangeMessage) platformTemplate.getMessageConverter().fromMessage(message);
            assertThat(message.getMessageProperties().getReceivedRoutingKey()).isEqualTo(expected.get(change.getClass()));
            assertThat(change.getResourceDomain()).isEqualTo("inventory");
            assertThat(change.getResourceType()).isEqualTo("widget");
            // The path is built from the domain and type registered for Widget, followed by its
            // id: "inventory:widget:" plus the UUID.
            assertThat(change.getResourcePath()).isEqualTo("inventory:widget:" + widget.getId());
            assertThat(change.getResourcePathElements()).containsExactly(Map.entry("widget", widget.getId()));
            assertThat(change.getResourceId()).isEqualTo(widget.getId());
            assertThat(change.getInitiatingIdentityId()).isEqualTo(identityId);
            assertThat(change.getCorrelationId()).isEqualTo(correlationId);
            assertThat(change.getTraceId()).isEqualTo(traceId);
            received.add(change);
        }
        // This passes only if ChangeType declares its constants in the same order as the publish
        // calls.
        assertThat(received).extracting(ResourceChangeMessage::getChangeType)
                .containsExactly(ResourceChangeMessage.ChangeType.values());
        // A delete carries no to-version and a create no from-version, hence the nulls at opposite
        // ends.
        assertThat(received).extracting(m -> name(m.getToVersion()))
                .containsExactly("first", "second", null);
        assertThat(received).extracting(m -> name(m.getFromVersion()))
                .containsExactly(null, "first", "second");
        ResourceChangeMessage update = received.get(1);
        // Only the name differs between widget and renamed, so /name reports a change and /id does
        // not.
        assertThat(update.isPropertyChanged(JsonPointer.compile("/name"))).isTrue();
        assertThat(update.isPropertyChanged(JsonPointer.compile("/id"))).isFalse();

        // The UPDATED-only queue holds just the update, equal to the one read from the catch-all
        // queue. The 500 ms poll then confirms nothing else was routed there.
        Object onlyUpdate = platformTemplate.receiveAndConvert(updates.getName(), 5000);
        assertThat(onlyUpdate).isInstanceOf(ResourceUpdatedMessage.class).isEqualTo(update);
        assertThat(platformTemplate.receive(updates.getName(), 500)).isNull();
    }

    @Test
    void refusesAnUnknownResourceAndPublishesWithoutIdentityOrBadCorrelation() {
        Queue all = boundQueue(ResourceChangeMessageKey.bindingKey(ResourceChangeMessageKey.ANY));

        // A String is not registered with the ResourceResolver, so building the message fails
        // before anything is sent.
        assertThatThrownBy(() -> publisher.created("not a registered resource"))
                .isInstanceOf(IllegalStateException.class)
                .hasMessage("Could not create a ResourceCreatedMessage.");
        // The failed call published nothing.
        assertThat(platformTemplate.receive(all.getName(), 500)).isNull();

        // "not-a-uuid" cannot become the UUID correlation id, and no AuthorizationContext is set
        // in this test. The publish still goes out, with both fields null.
        inSpan("not-a-uuid", () -> publisher.created(new Widget(UUID.randomUUID(), "anonymous")));

        ResourceChangeMessage change = (ResourceChangeMessage) platformTemplate.receiveAndConvert(all.getName(), 5000);
        assertThat(change).isNotNull();
        assertThat(change.getCorrelationId()).isNull();
        assertThat(change.getInitiatingIdentityId()).isNull();
    }

}
