package ch.veltavan.di.restricted;

import jakarta.inject.Singleton;

/**
 * A collection of DI based utils
 */
public class DiUtil
{

  /**
   * @param clazz
   * @return <code>true</code> when the given class has the jakarta.inject
   *         {@link Singleton} annotation.
   */
  public static boolean hasSingletonAnnotation(Class<?> clazz)
  {
    // Checks only the class passed in; AbstractSingletonProvider passes its concrete subclass.
    if (clazz.getAnnotation(Singleton.class) != null)
    {
      return true;
    }
    return false;
  }
}
