/*
 * Base activity that writes a debug log line on construction and in each overridden lifecycle
 * callback, tagged with the concrete subclass's simple name. Each callback logs first and then
 * calls the AppCompatActivity implementation through super.
 */
package com.dorveria.transduck.common.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dorveria.transduck.common.Logger;

abstract class LoggingActivity extends AppCompatActivity {

    /**
     * This runs before any subclass constructor body, yet getClass() already returns the concrete
     * subclass, so the log names it.
     */
    public LoggingActivity() {
        logLifecycle("constructor");
    }

    private void logLifecycle(final String message) {
        // Example: in a subclass named MainActivity, onResume logs "MainActivity: onResume".
        Logger.debug("LoggingActivity", getClass().getSimpleName() + ": " + message);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        logLifecycle("onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        logLifecycle("onRestart");
        super.onRestart();
    }

    @Override
    protected void onStart() {
        logLifecycle("onStart");
        super.onStart();
    }

    @Override
    protected void onResume() {
        logLifecycle("onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        logLifecycle("onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        logLifecycle("onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        logLifecycle("onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        logLifecycle("onNewIntent");
        super.onNewIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        logLifecycle("onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }
}
