/*
 * Lets a subclass supply its work as execute and be posted wherever a Runnable is taken; the
 * constructor keeps the Context it receives.
 */
package com.bravotra.sdk.utils;

import android.content.Context;

/**
 * A Runnable for Handler posts: run() calls execute(), which subclasses supply.
 */
public abstract class DelayedTask implements Runnable {

    private final Context context;

    public DelayedTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        execute();
    }

    public abstract void execute();
}
