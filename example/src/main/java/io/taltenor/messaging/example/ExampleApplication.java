/*
 * Publishes the creation, renaming and deletion of one gadget, then waits up to 30 seconds to
 * receive them back over RabbitMQ. run builds the gadget and its renamed copy from the first two
 * command-line arguments and publishes all three changes inside one tracing span. A non-durable,
 * auto-delete queue is bound to the platform private topic exchange, and the listener prints each
 * message and counts down a latch that run waits on. main then exits with the context's exit code.
 */
package io.taltenor.messaging.example;

import static io.taltenor.messaging.config.EnterpriseTopology.PLATFORM_PRIVATE_TOPIC_EXCHANGE_NAME;

import com.fasterxml.jackson.core.JsonPointer;

import io.micrometer.tracing.Span;
import io.micrometer.tracing.Tracer;
import io.taltenor.auth.clientv2.AuthorizationContext;
import io.taltenor.auth.clientv2.ResourceResolver;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;
import io.taltenor.messaging.config.EnablePlatformMessaging;
import io.taltenor.messaging.resource.change.ResourceChangeMessage;
import io.taltenor.messaging.resource.change.ResourceChangeMessageKey;
import io.taltenor.messaging.resource.change.ResourceChangePublisher;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lombok.Value;

import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.QueueBuilder;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * A host service: publishes created, updated and deleted for one gadget, whose two names come from the command line,
 * receives the three changes on its own queue, prints them and exits.
 */
@SpringBootApplication
@EnablePlatformMessaging
public class ExampleApplication implements CommandLineRunner {

    static final String QUEUE = "platform-messaging-example.resource-changes";

    @Value
    public static class Gadget {
        UUID id;
        String name;
    }

    /**
     * Counted down once for each message that arrives on the queue, whatever resource it concerns.
     */
    private final CountDownLatch received = new CountDownLatch(3);

    @Autowired
    private ResourceChangePublisher publisher;

    @Autowired
    private Tracer tracer;

    public static void main(String[] args) {
        // Closes the context after run returns, and uses the resulting code as the process exit
        // status.
        System.exit(SpringApplication.exit(SpringApplication.run(ExampleApplication.class, args)));
    }

    @Bean
    public static ResourceResolver resourceResolver() {
        // Registers Gadget under domain "example" and resource type "gadget".
        return new ResourceResolver().register(Gadget.class, new Domain("example"), new ResourceType("gadget"));
    }

    @Bean
    public Queue resourceChanges() {
        // Auto-delete removes the queue once its last consumer goes away, so nothing outlives the
        // run.
        return QueueBuilder.nonDurable(QUEUE).autoDelete().build();
    }

    @Bean
    public Binding resourceChangesBinding(Queue resourceChanges,
                                          @Qualifier(PLATFORM_PRIVATE_TOPIC_EXCHANGE_NAME) TopicExchange platformPrivate) {
        // The ANY key lets changes to any resource through, not only gadgets.
        return BindingBuilder.bind(resourceChanges).to(platformPrivate)
                .with(ResourceChangeMessageKey.bindingKey(ResourceChangeMessageKey.ANY));
    }

    @RabbitListener(queues = QUEUE)
    public void onResourceChange(ResourceChangeMessage change) {
        JsonPointer name = JsonPointer.compile("/name");
        // A null version prints as null; otherwise its /name text is shown, e.g. "lamp -> light"
        // for the update.
        System.out.printf("%s %s elements=%s trace=%s name: %s -> %s (changed: %s)%n", change.getChangeType(),
                change.getResourcePath(), change.getResourcePathElements(), change.getTraceId(),
                change.getFromVersion() == null ? null : change.getFromVersion().at(name).textValue(),
                change.getToVersion() == null ? null : change.getToVersion().at(name).textValue(),
                change.isPropertyChanged(name));
        received.countDown();
    }

    @Override
    public void run(String... names) throws InterruptedException {
        // Needs at least two arguments, e.g. "lamp light"; with fewer, names[1] throws
        // ArrayIndexOutOfBoundsException.
        Gadget gadget = new Gadget(UUID.randomUUID(), names[0]);
        // Keeps the same id, so all three changes concern one gadget.
        Gadget renamed = new Gadget(gadget.getId(), names[1]);
        AuthorizationContext.setContext(new AuthorizationContext(UUID.randomUUID()));
        Span span = tracer.nextSpan().name("gadget-changes").start();
        // The three publish calls run with this span in scope.
        try (Tracer.SpanInScope ignored = tracer.withSpan(span)) {
            publisher.created(gadget);
            publisher.updated(gadget, renamed);
            publisher.deleted(renamed);
        } finally {
            // Ends the span even if a publish throws.
            span.end();
        }
        // The await result is ignored, so run returns after 30 seconds even if fewer than three
        // messages arrived.
        received.await(30, TimeUnit.SECONDS);
    }

}
