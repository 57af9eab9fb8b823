/*
 * Checks that a host which defines its own ResourceChangePublisher bean gets that bean injected in
 * place of the platform's publisher. It also checks that LoggingResourceChangePublisher writes
 * each change to the output captured by OutputCaptureExtension.
 */
package io.taltenor.messaging.resource.change;

import static org.assertj.core.api.Assertions.assertThat;

import io.taltenor.messaging.TestHost;
import io.taltenor.messaging.TestHost.Widget;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(classes = {LoggingResourceChangePublisherTest.LoggingHost.class, TestHost.class})
class LoggingResourceChangePublisherTest {

    // the host's own configuration class, read before the one that enables platform messaging
    @Configuration
    static class LoggingHost {
        @Bean
        public ResourceChangePublisher resourceChangePublisher() {
            return new LoggingResourceChangePublisher();
        }
    }

    @Autowired
    ResourceChangePublisher publisher;

    @Test
    void replacesTheServiceAndLogsEachChange(CapturedOutput output) {
        Widget widget = new Widget(UUID.randomUUID(), "logged");

        // The resource needs no broker here; the logging publisher only writes a line.
        publisher.created(widget);

        assertThat(publisher).isInstanceOf(LoggingResourceChangePublisher.class);
        // The expected line embeds the widget's toString, which Lombok's @Value generates, so the
        // random id must appear as well.
        assertThat(output).contains("Resource created: " + widget);
    }

}
