package io.github.alnotec.ABC.server;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;

/**
 * The server started on its own (ServerApplication.main): auto-configuration brings ServerAutoConfiguration,
 * which imports ServerApplication, as in an application that depends on the server
 */
@EnableAutoConfiguration
class StandaloneServer {
}
