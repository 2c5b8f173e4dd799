// Stand-in for the JavaScript side of React Native: it reads calls from a stream, one a line
// (`Module.method(jsonArgs...)` or `fetch(url, {headers})`), runs them on the app's native modules
// and through RN's networking client, and prints each result, callback and emitted event as a line.
package com.facebook.react.bridge;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.modules.network.OkHttpClientProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.Response;

public class JSConsole {
    private static final Pattern CALL = Pattern.compile("(\\w+)\\.(\\w+)\\((.*)\\);?");
    private static final Pattern FETCH = Pattern.compile("fetch\\((.*)\\);?");
    private static PrintStream out = System.out;

    /** Runs each line of {@code in}; {@code idle} runs after each, to let posted work finish. */
    public static void run(ReactInstanceManager instance, BufferedReader in, PrintStream output, Runnable idle)
            throws IOException {
        out = output;
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("//")) continue;
            try {
                Matcher fetch = FETCH.matcher(line);
                Matcher call = CALL.matcher(line);
                if (fetch.matches()) {
                    fetch(new JSONArray("[" + fetch.group(1) + "]"));
                } else if (call.matches()) {
                    call(instance, call.group(1), call.group(2), new JSONArray("[" + call.group(3) + "]"));
                } else {
                    print("error: not a call: " + line);
                }
            } catch (Exception e) {
                print("error: " + line + " threw " + (e instanceof InvocationTargetException ? e.getCause() : e));
            }
            idle.run();
        }
    }

    static void print(String line) {
        out.println(line);
        out.flush();
    }

    /** A call from native code to a JavaScript module, such as an emitted event. */
    static void jsCall(String method, Object[] args) {
        StringBuilder line = new StringBuilder(method);
        for (Object arg : args) line.append(' ').append(toJson(arg));
        print(line.toString());
    }

    private static void fetch(JSONArray args) throws Exception {
        Request.Builder request = new Request.Builder().url(args.getString(0));
        JSONObject headers = args.optJSONObject(1) == null ? null : args.getJSONObject(1).optJSONObject("headers");
        if (headers != null) {
            for (Iterator<String> keys = headers.keys(); keys.hasNext(); ) {
                String key = keys.next();
                request.header(key, headers.getString(key));
            }
        }
        try (Response response = OkHttpClientProvider.createClient().newCall(request.build()).execute()) {
            print("fetch " + args.getString(0) + " -> " + response.code() + " " + response.body().string());
        }
    }

    private static void call(ReactInstanceManager instance, String moduleName, String methodName, JSONArray json)
            throws Exception {
        NativeModule module = instance.getNativeModule(moduleName);
        if (module == null) {
            print("error: no native module " + moduleName);
            return;
        }
        String label = moduleName + "." + methodName;
        // The first annotated method with this name wins, in getMethods order, which is
        // unspecified; React Native rejects a module declaring two methods of one name.
        for (Method method : module.getClass().getMethods()) {
            ReactMethod reactMethod = method.getAnnotation(ReactMethod.class);
            if (reactMethod == null || !method.getName().equals(methodName)) continue;
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            int next = 0;
            for (int i = 0; i < types.length; i++) {
                if (types[i] == Promise.class) {
                    args[i] = promise(label);
                } else if (types[i] == Callback.class) {
                    // Prints on every invocation, whereas a React Native callback throws when
                    // invoked a second time.
                    args[i] = (Callback) values -> print(label + " -> callback " + toJson(values));
                } else {
                    // A missing argument becomes null and extras are ignored, whereas React
                    // Native's bridge throws when the argument count differs; null for a primitive
                    // parameter then fails in invoke.
                    args[i] = fromJson(types[i], next < json.length() ? json.get(next++) : JSONObject.NULL);
                }
            }
            Object result = method.invoke(module, args);
            if (reactMethod.isBlockingSynchronousMethod()) print(label + " -> " + toJson(result));
            return;
        }
        print("error: no method " + label);
    }

    private static Promise promise(String label) {
        return new Promise() {
            @Override public void resolve(Object value) { print(label + " -> resolve " + toJson(value)); }
            @Override public void reject(String message) { print(label + " -> reject " + message); }
            @Override public void reject(String code, String message) { print(label + " -> reject " + code + " " + message); }
            @Override public void reject(String code, String message, Throwable throwable) {
                print(label + " -> reject " + code + " " + message + " " + throwable);
            }
        };
    }

    private static Object fromJson(Class<?> type, Object value) throws JSONException {
        if (value == JSONObject.NULL) return null;
        if (type == int.class || type == Integer.class) return ((Number) value).intValue();
        if (type == long.class || type == Long.class) return ((Number) value).longValue();
        if (type == float.class || type == Float.class) return ((Number) value).floatValue();
        if (type == double.class || type == Double.class) return ((Number) value).doubleValue();
        return fromJson(value);
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value == JSONObject.NULL) return null;
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            WritableNativeMap map = new WritableNativeMap();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.values.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            WritableNativeArray list = new WritableNativeArray();
            for (int i = 0; i < array.length(); i++) list.values.add(fromJson(array.get(i)));
            return list;
        }
        return value;
    }

    private static String toJson(Object value) {
        return String.valueOf(wrap(value));
    }

    private static Object wrap(Object value) {
        if (value instanceof WritableNativeMap) {
            JSONObject object = new JSONObject();
            for (Map.Entry<String, Object> entry : ((WritableNativeMap) value).values.entrySet()) {
                try {
                    object.put(entry.getKey(), wrap(entry.getValue()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            return object;
        }
        if (value instanceof WritableNativeArray) {
            JSONArray array = new JSONArray();
            for (Object item : ((WritableNativeArray) value).values) array.put(wrap(item));
            return array;
        }
        if (value instanceof Object[]) {
            JSONArray array = new JSONArray();
            for (Object item : (Object[]) value) array.put(wrap(item));
            return array;
        }
        return value == null ? JSONObject.NULL : JSONObject.wrap(value);
    }
}
