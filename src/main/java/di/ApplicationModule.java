/*
 * Holds one Application and exposes it both as itself and as a Context; getContext returns that
 * very same object.
 */
package di;

import android.app.Application;
import android.content.Context;

public class ApplicationModule {
    public Application application;

    public Application getApplication() {
        return application;
    }

    public Context getContext() {
        return application;
    }

    public ApplicationModule(Application application) {
        this.application = application;
    }
}
