/*
 * Fills three fields of an already created VirtuosoClientHTTPService: its context, localDispatcher
 * and publicDispatcher. injectMembers reads one value from each provider, in that order, and
 * passes it to the matching static inject method, which assigns the field directly. The two
 * handler providers are typed Object, so a wrong type shows up only when the cast fails at
 * injection time.
 */
package com.briridor.virtuososdk.service;

import android.content.Context;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Injects the local HTTP proxy service: its context and its two request handlers (the local
 * one and the public one).
 */
public final class VirtuosoClientHTTPService_MembersInjector implements MembersInjector<VirtuosoClientHTTPService> {
  private final Provider<Context> mContextProvider;

  /**
   * Typed Object, so the compiler does not check the type. The cast in
   * injectIServiceRequestHandler is the only check, and the same holds for the public handler's
   * provider.
   */
  private final Provider<Object> iServiceRequestHandlerProvider;

  private final Provider<Object> iServicePublicRequestHandlerProvider;

  public VirtuosoClientHTTPService_MembersInjector(Provider<Context> mContextProvider,
      Provider<Object> iServiceRequestHandlerProvider, Provider<Object> iServicePublicRequestHandlerProvider) {
    this.mContextProvider = mContextProvider;
    this.iServiceRequestHandlerProvider = iServiceRequestHandlerProvider;
    this.iServicePublicRequestHandlerProvider = iServicePublicRequestHandlerProvider;
  }

  public static MembersInjector<VirtuosoClientHTTPService> create(Provider<Context> mContextProvider,
      Provider<Object> iServiceRequestHandlerProvider, Provider<Object> iServicePublicRequestHandlerProvider) {
    return new VirtuosoClientHTTPService_MembersInjector(mContextProvider, iServiceRequestHandlerProvider, iServicePublicRequestHandlerProvider);
  }

  @Override
  public void injectMembers(VirtuosoClientHTTPService instance) {
    // Each call asks every provider again. Injecting twice can therefore replace the fields with
    // new objects.
    injectMContext(instance, mContextProvider.get());
    injectIServiceRequestHandler(instance, iServiceRequestHandlerProvider.get());
    injectIServicePublicRequestHandler(instance, iServicePublicRequestHandlerProvider.get());
  }

  public static void injectMContext(VirtuosoClientHTTPService instance, Context mContext) {
    instance.context = mContext;
  }

  public static void injectIServiceRequestHandler(VirtuosoClientHTTPService instance, Object iServiceRequestHandler) {
    // A value that is not a VirtuosoProxyDispatcher throws ClassCastException here. A null passes
    // the cast and leaves the field null.
    instance.localDispatcher = (VirtuosoProxyDispatcher) iServiceRequestHandler;
  }

  public static void injectIServicePublicRequestHandler(VirtuosoClientHTTPService instance, Object iServicePublicRequestHandler) {
    instance.publicDispatcher = (VirtuosoProxyDispatcher) iServicePublicRequestHandler;
  }
}
