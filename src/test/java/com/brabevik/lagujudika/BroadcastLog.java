/*
 * A test helper that records local broadcasts as they arrive. A test can then wait for an action,
 * take that action's intent, or list one extra across the logged broadcasts.
 */
package com.brabevik.lagujudika;

import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the app's local broadcasts of the given actions, in order.
 */
class BroadcastLog extends BroadcastReceiver {
    final List<Intent> intents = new ArrayList<>();

    BroadcastLog(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The filter needs the default category so that broadcasts sent with that category still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // It hears only broadcasts sent through the manager instance current at construction,
        // which is why tests build it after PlayerScreenHost.reset.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        intents.add(intent);
    }

    Intent find(String action) {
        for (Intent intent : intents) {
            // Returns the oldest matching broadcast still in the log.
            if (intent.getAction().equals(action)) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Runs the app until the action is broadcast, and takes its first broadcast out of the log.
     */
    Intent await(String action) throws InterruptedException {
        assertTrue(action + " was not broadcast", PlayerScreenHost.pump(() -> find(action) != null));
        Intent intent = find(action);
        // Removing it lets a second await of the same action wait for the next broadcast instead
        // of returning this one again.
        intents.remove(intent);
        return intent;
    }

    /**
     * The values of one extra over the broadcasts of an action, where another extra has a value.
     */
    List<String> values(String action, String extra, String whereExtra, String is) {
        List<String> values = new ArrayList<>();
        for (Intent intent : intents) {
            // Intents without whereExtra are skipped, since is.equals(null) is false.
            if (intent.getAction().equals(action) && is.equals(intent.getStringExtra(whereExtra))) {
                values.add(intent.getStringExtra(extra));
            }
        }
        return values;
    }
}
