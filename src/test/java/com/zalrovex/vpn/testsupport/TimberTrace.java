/*
 * A JUnit rule that plants a Timber tree before each test and uproots it after. Meanwhile it
 * collects every logged message, whatever its priority or tag, in a synchronized list that traced
 * searches by prefix.
 */
package com.zalrovex.vpn.testsupport;

import org.junit.rules.ExternalResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/** Records what the app logs through Timber during a test (@Rule). */
public class TimberTrace extends ExternalResource {

    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private final Timber.Tree tree = new Timber.Tree() {
        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            messages.add(message);
        }
    };

    @Override
    protected void before() {
        Timber.plant(tree);
    }

    @Override
    protected void after() {
        Timber.uproot(tree);
    }

    /** Whether a logged line starts with this text. */
    public boolean traced(String start) {
        // Holds the list's lock while streaming, because app threads may log during the search and
        // a synchronized list does not guard iteration by itself.
        synchronized (messages) {
            return messages.stream().anyMatch(line -> line.startsWith(start));
        }
    }
}
