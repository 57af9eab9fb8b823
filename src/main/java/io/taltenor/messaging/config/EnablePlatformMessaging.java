/*
 * A runtime annotation for configuration classes that imports MessagingConfiguration, and through
 * it the platform exchanges, message converter, template and resource-change setup.
 */
package io.taltenor.messaging.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Documented
@Import({MessagingConfiguration.class})
public @interface EnablePlatformMessaging {
}
