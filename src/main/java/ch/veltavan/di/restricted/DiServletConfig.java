package ch.veltavan.di.restricted;

import com.google.inject.Injector;
import com.google.inject.servlet.GuiceServletContextListener;

/**
 *
 * serves as the injector provider
 *
 */
public class DiServletConfig extends GuiceServletContextListener
{

  /**
   * Get injector from {@link DiCore}
   *
   * @see com.google.inject.servlet.GuiceServletContextListener#getInjector()
   */
  @Override
  protected Injector getInjector()
  {
    // Shares DiCore's global injector. The first call builds it, after which installModules
    // throws.
    return DiCore.getGuiceInjector();
  }
}
