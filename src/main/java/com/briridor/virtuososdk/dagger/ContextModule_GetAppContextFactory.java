/*
 * Dagger factory for the Context. get delegates to the static getAppContext, which takes
 * ContextModule.getAppContext and passes it through Preconditions so that a null context fails
 * here rather than at its users.
 */
package com.briridor.virtuososdk.dagger;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContextModule_GetAppContextFactory implements Factory<Context> {
  private final ContextModule module;

  public ContextModule_GetAppContextFactory(ContextModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return getAppContext(module);
  }

  public static ContextModule_GetAppContextFactory create(ContextModule module) {
    return new ContextModule_GetAppContextFactory(module);
  }

  public static Context getAppContext(ContextModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.getAppContext());
  }
}
