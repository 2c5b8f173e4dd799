/*
 * Hosts the React Native app with ReactActivity's behaviour, unchanged.
 */
package com.evlato;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {
}
