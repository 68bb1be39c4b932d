/*
 * Holds the process-wide dependency graphs, built lazily on the first getInstance call using
 * double-checked locking. Construction builds the analytics storage component first. It then
 * builds the application component from the Application held in AppContext and hands both HTTP
 * clients to ConnectionManager, so the first getInstance call also creates those clients.
 */
package com.calletro.di.component;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.calletro.util.AppContext;
import com.calletro.util.server.ConnectionManager;

import di.ApplicationModule;

public class ComponentProvider {

    public static ComponentProvider instance;

    public final ApplicationComponent applicationComponent;

    public final AnalyticsStorageComponent analyticsStorageComponent;

    public static ComponentProvider getInstance() {
        if (instance == null) {
            synchronized (ComponentProvider.class) {
                if (instance == null) {
                    instance = new ComponentProvider();
                }
            }
        }
        return instance;
    }

    public ComponentProvider() {
        analyticsStorageComponent = DaggerAnalyticsStorageComponent.builder()
                .build();

        // Throws rather than build a graph without an Application; in onCreate this check passes
        // because AppContext.set runs first.
        Context context = AppContext.get();
        if (context == null) {
            Log.e("ComponentProvider", "CustomApplication.getAppContext is null");

            throw new IllegalArgumentException("CustomApplication.getAppContext is null");
        }

        if (!(context instanceof Application)) {
            Log.e("ComponentProvider", "CustomApplication.getAppContext is not subclass of Application");

            throw new IllegalArgumentException("CustomApplication.getAppContext is not subclass of Application");
        }

        applicationComponent = DaggerApplicationComponent.builder()
                .setApplicationModule(new ApplicationModule((Application) context))
                .build();

        // Asking for the clients here makes their lazy providers create them at startup rather
        // than on first use.
        ConnectionManager.init(applicationComponent.getCalletro2Client(),
                applicationComponent.getGeneralHttpClient());
    }

    public AnalyticsStorageComponent getAnalyticsStorageComponent() {
        return analyticsStorageComponent;
    }

    public ApplicationComponent getApplicationComponent() {
        return applicationComponent;
    }

}
