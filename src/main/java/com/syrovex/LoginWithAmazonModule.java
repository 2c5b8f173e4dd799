/*
 * Bridges Login with Amazon authorization into React Native. JavaScript calls login or logout, and
 * results come back later as "LoginWithAmazon" device events carrying either email, name and
 * access token, or an error string. The constructor creates one RequestContext per module
 * instance. Each login call unregisters the previous listener, registers a new one on that
 * context, and then starts authorization with the profile scope.
 */
package com.syrovex;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.ProfileScope;
import com.amazon.identity.auth.device.api.workflow.RequestContext;
import com.amazon.identity.auth.device.interactive.InteractiveListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

@ReactModule(name = LoginWithAmazonModule.NAME)
public class LoginWithAmazonModule extends ReactContextBaseJavaModule {
  public static final String NAME = "RNLoginWithAmazon";
  /**
   * Static, so each new module instance overwrites it, and callbacks from any listener emit
   * through whichever context was stored last.
   */
  private static ReactApplicationContext reactContext;
  private InteractiveListener nativeListener;
  private RequestContext requestContext;

  public LoginWithAmazonModule(ReactApplicationContext reactContext) {
    super(reactContext);
    LoginWithAmazonModule.reactContext = reactContext;
    // Listeners for login results are registered on and removed from this context, so login and
    // logout must share it.
    requestContext = RequestContext.create(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  private void sendEvent(ReactApplicationContext reactContext,
                         String eventName,
                         WritableMap params) {
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit(eventName, params);
  }

  @ReactMethod
  public void login() {
    // Dropping the earlier listener means a repeated login leaves only one listener registered, so
    // each result produces one event instead of one per past call.
    if (nativeListener != null) {
      requestContext.unregisterListener(nativeListener);
    }

    nativeListener = new AuthorizeListener() {
      @Override
      public void onSuccess(AuthorizeResult result) {

        WritableMap eventData = Arguments.createMap();
        // Success, error and cancel all emit the same event name, so JavaScript tells them apart
        // by whether an "error" key is present.
        eventData.putString("email", result.getUser().getUserEmail());
        eventData.putString("name", result.getUser().getUserName());
        eventData.putString("token", result.getAccessToken());
        sendEvent(reactContext, "LoginWithAmazon", eventData);
      }

      @Override
      public void onError(AuthError ae) {
        WritableMap eventData = Arguments.createMap();
        eventData.putString("error", ae.toString());
        sendEvent(reactContext, "LoginWithAmazon", eventData);
      }

      @Override
      public void onCancel(AuthCancellation ac) {
        WritableMap eventData = Arguments.createMap();
        eventData.putString("error", "Authorization was cancelled before it could be completed.");
        sendEvent(reactContext, "LoginWithAmazon", eventData);
      }
    };

    // The listener is registered before authorize is called, so the result callback has a target
    // when it fires.
    requestContext.registerListener(nativeListener);

    final AuthorizeRequest authorizeRequest = new AuthorizeRequest.Builder(requestContext)
      .addScopes(ProfileScope.profile())
      .build();

    AuthorizationManager.authorize(authorizeRequest);
  }

  @ReactMethod
  public void logout() {
    // The field is not cleared here, so a later login unregisters the same listener again before
    // replacing it.
    if (nativeListener != null) {
      requestContext.unregisterListener(nativeListener);
    }

    try {

      // Both sign-out callbacks are empty and any exception is swallowed, so JavaScript receives
      // no event or error from logout.
      AuthorizationManager.signOut(reactContext, new Listener<Void, AuthError>() {
        @Override
        public void onSuccess(Void response) {
        }

        @Override
        public void onError(AuthError ae) {
        }
      });
    } catch (Exception ignored) {
    }
  }


  @ReactMethod
  public void addListener(String eventName) {
    // Required for RN built in Event Emitter Calls.
  }

  @ReactMethod
  public void removeListeners(Integer count) {
    // Required for RN built in Event Emitter Calls.
  }
}
