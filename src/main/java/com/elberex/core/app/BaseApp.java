package com.elberex.core.app;

import android.app.Application;

/** The Application: holds the assembly that subclasses build in onCreate. */
public class BaseApp extends Application {
    /** Same as getApplication(), for callers that read it as a field. */
    public static BaseApp application;
    /**
     * Null until a subclass calls setAssembly in its own onCreate.
     */
    private Assembly assembly;

    public static BaseApp getApplication() {
        return application;
    }

    public Assembly getAssembly() {
        return assembly;
    }

    protected void setAssembly(Assembly assembly) {
        this.assembly = assembly;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set right after super.onCreate, so it is already set when a subclass's onCreate
        // continues; null before that.
        application = this;
    }
}
