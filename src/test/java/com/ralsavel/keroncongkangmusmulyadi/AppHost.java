package com.ralsavel.keroncongkangmusmulyadi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app inside Robolectric: it runs each service that the app starts,
 * one instance a class as Android keeps it, and bindService gets AudioCacheService's binder.
 */
final class AppHost
{
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cache;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Intent bindIntent;
    private int startId;
    /** Intents started for this service class wait in held, as a slow service would keep them. */
    String holding;
    final List<Intent> held = new ArrayList<>();

    AppHost() throws Exception
    {
        cache = (AudioCacheService)service(AudioCacheService.class.getName()).get();
        bindIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(bindIntent.getComponent(), cache.onBind(bindIntent));
    }

    private ServiceController<? extends Service> service(String name) throws Exception
    {
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null)
        {
            controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            services.put(name, controller);
        }
        return controller;
    }

    /**
     * Lets the main looper run and hands each started intent to its service until done holds;
     * fails after ten seconds.
     */
    void runUntil(BooleanSupplier done) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (true)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent intent = shadowOf(app).getNextStartedService();
            // Robolectric records bindService's intent among the started ones: Android starts nothing for it.
            if (intent != null && intent.filterEquals(bindIntent)) continue;
            if (intent != null)
            {
                if (intent.getComponent().getClassName().equals(holding)) held.add(intent);
                else service(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
                continue;
            }
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("the app did not get there in time");
            Thread.sleep(20);
        }
    }
}
