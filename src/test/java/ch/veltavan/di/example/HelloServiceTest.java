/*
 * Starts the HelloService example on a free port and checks over real HTTP that both requests are
 * answered by the same Greeter, whose count goes from 1 to 2. Resetting DiCore before and after
 * keeps the global injector of this test apart from any other.
 */
package ch.veltavan.di.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.veltavan.di.restricted.DiCore;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.Test;

/**
 * The example served by Jetty through {@code DiServletConfig}.
 */
class HelloServiceTest
{
  @Test
  void oneGreeterServesEveryRequest() throws Exception
  {
    // Clears the global injector first so the modules that start installs are not mixed with those
    // of an earlier test.
    DiCore.reset();
    Server server = HelloService.start(0);
    try
    {
      // Port 0 lets Jetty choose a free port, so the actual one is read back from the first
      // connector.
      String base = "http://localhost:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort();
      assertEquals("Hello Ann #1", get(base + "/hello?name=Ann"));
      // The "#2" proves the second request reached the same CountingGreeter as the first.
      assertEquals("Hello Bob #2", get(base + "/hello?name=Bob"));
    }
    finally
    {
      server.stop();
      DiCore.reset();
    }
  }

  private static String get(String url) throws Exception
  {
    // The try-with-resources closes the stream; the body is decoded as UTF-8.
    try (var in = URI.create(url).toURL().openStream())
    {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
