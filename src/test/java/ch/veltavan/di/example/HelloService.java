package ch.veltavan.di.example;

import ch.veltavan.di.restricted.AbstractDiBasedSingletonProvider;
import ch.veltavan.di.restricted.DiCore;
import ch.veltavan.di.restricted.DiServletConfig;

import com.google.inject.servlet.GuiceFilter;
import com.google.inject.servlet.ServletModule;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import jakarta.servlet.DispatcherType;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Example: the library as a web service. {@link DiServletConfig} hands the global injector
 * of {@link DiCore} to guice-servlet inside embedded Jetty, which answers
 * {@code GET /hello?name=Ann} with a greeting of the one {@link Greeter}.
 */
public class HelloService
{
  /**
   * Greets by name and counts the greetings.
   */
  public interface Greeter
  {
    /**
     * @param name the name to greet
     * @return the numbered greeting
     */
    String greet(String name);
  }

  static class CountingGreeter implements Greeter
  {
    /**
     * Atomic because the one greeter is shared by concurrent requests to the singleton servlet.
     */
    private final AtomicInteger count = new AtomicInteger();

    @Override
    public String greet(String name)
    {
      // Numbering starts at 1, so the first greeting ends in "#1" and the second in "#2".
      return "Hello " + name + " #" + count.incrementAndGet();
    }
  }

  @Singleton
  static class GreeterProvider extends AbstractDiBasedSingletonProvider<Greeter>
  {
    @Override
    public Class<? extends Greeter> getImplementedBy()
    {
      return CountingGreeter.class;
    }
  }

  /**
   * Guice-servlet refuses servlets that are not singletons, so the annotation must stay.
   */
  @Singleton
  static class HelloServlet extends HttpServlet
  {
    @Inject
    private Greeter greeter;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
      response.setContentType("text/plain");
      // With no name parameter, getParameter gives null and the greeting reads "Hello null".
      response.getWriter().print(greeter.greet(request.getParameter("name")));
    }
  }

  /**
   * Installs the servlet module in {@link DiCore} and starts Jetty.
   * @param port the port to listen on, 0 for a free one
   * @return the running server
   * @throws Exception when the server does not start
   */
  public static Server start(int port) throws Exception
  {
    // The modules must be installed before Jetty starts, because installing after the global
    // injector has been taken throws.
    DiCore.installModules(new ServletModule()
    {
      @Override
      protected void configureServlets()
      {
        bind(Greeter.class).toProvider(GreeterProvider.class);
        serve("/hello").with(HelloServlet.class);
      }
    });
    ServletContextHandler context = new ServletContextHandler();
    context.addEventListener(new DiServletConfig());
    // Requests reach the servlet bound by serve("/hello") only through this filter, so it must
    // cover every path.
    context.addFilter(GuiceFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
    // Port 0 lets the system pick a free port, which the caller reads back from the connector.
    Server server = new Server(port);
    server.setHandler(context);
    server.start();
    return server;
  }

  /**
   * Starts the example.
   * @param args the port as the first argument, 8080 when none is given
   * @throws Exception when the server does not start
   */
  public static void main(String[] args) throws Exception
  {
    Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    System.out.println("Serving on " + server.getURI() + "hello?name=Ann");
    server.join();
  }
}
