/*
 * Checks the life cycle of the global injector of DiCore: it is built from installed modules,
 * fixed once it has been asked for, rebuilt only after a reset, or taken from an injector the
 * caller creates. Each test resets before and after, so no test sees another's state.
 */
package ch.veltavan.di.restricted;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.inject.AbstractModule;
import com.google.inject.Module;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The global injector of {@link DiCore}: from installed modules, or the caller's own.
 */
class DiCoreTest
{
  interface Service
  {
    String name();
  }

  static Module bindService(String name)
  {
    return new AbstractModule()
    {
      @Override
      protected void configure()
      {
        // Service has one method, so the lambda is a Service returning the given name, and the
        // instance binding hands out that one object.
        bind(Service.class).toInstance(() -> name);
      }
    };
  }

  @BeforeEach
  @AfterEach
  void reset()
  {
    DiCore.reset();
  }

  @Test
  void globalInjectorFromInstalledModules()
  {
    DiCore.installModules(bindService("installed"));
    assertEquals("installed", DiCore.getGlobalInjector().getInstance(Service.class).name());
    // Once the global injector has been obtained, further modules are refused with a
    // RuntimeException.
    assertThrows(RuntimeException.class, () -> DiCore.installModules(bindService("late")));

    // Only a reset lets a new set of modules be installed.
    DiCore.reset();
    DiCore.installModules(bindService("afresh"));
    assertEquals("afresh", DiCore.getGlobalInjector().getInstance(Service.class).name());
  }

  @Test
  void callersOwnInjectorBecomesGlobal()
  {
    DiCore.installModules(bindService("installed"));
    // The created injector holds only the given modules, so it answers "own" rather than
    // "installed".
    DiInjector own = DiCore.createInjector(bindService("own"));
    assertEquals("own", own.getInstance(Service.class).name());

    DiCore.setGlobalInjector(own);
    assertEquals("own", DiCore.getGlobalInjector().getInstance(Service.class).name());
    // The global injector may be set only once; a second call fails even with the same injector.
    assertThrows(RuntimeException.class, () -> DiCore.setGlobalInjector(own));
  }
}
