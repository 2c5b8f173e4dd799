/*
 * Dagger factory for the app authority string. get and the static getAppAuthority both call
 * ContextModule.getAppAuthority, and Preconditions turns a null result into an exception instead
 * of injecting it.
 */
package com.briridor.virtuososdk.dagger;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContextModule_GetAppAuthorityFactory implements Factory<String> {
  private final ContextModule module;

  public ContextModule_GetAppAuthorityFactory(ContextModule module) {
    this.module = module;
  }

  @Override
  public String get() {
    return getAppAuthority(module);
  }

  public static ContextModule_GetAppAuthorityFactory create(ContextModule module) {
    return new ContextModule_GetAppAuthorityFactory(module);
  }

  public static String getAppAuthority(ContextModule instance) {
    // Dagger's checkNotNullFromProvides throws a NullPointerException on null and otherwise
    // returns the value unchanged.
    return Preconditions.checkNotNullFromProvides(instance.getAppAuthority());
  }
}
