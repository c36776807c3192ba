/*
 * Spring configuration that binds ServerProperties and imports the ServerApplication beans,
 * applied only when ServerProperties is on the classpath.
 */
package io.github.alnotec.ABC.server;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@EnableConfigurationProperties(ServerProperties.class)
@ConditionalOnClass(ServerProperties.class)
@Import(ServerApplication.class)
public class ServerAutoConfiguration {
}
