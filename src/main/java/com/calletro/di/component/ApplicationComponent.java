/*
 * Exposes app-wide objects: the Application, a Context, and the two client wrappers, OkHttpWrapper
 * and GeneralOkHttpWrapper.
 */
package com.calletro.di.component;

import android.app.Application;
import android.content.Context;

import com.calletro.util.server.GeneralOkHttpWrapper;
import com.calletro.util.server.OkHttpWrapper;

public interface ApplicationComponent {
    Application application();

    Context context();

    OkHttpWrapper getCalletro2Client();

    GeneralOkHttpWrapper getGeneralHttpClient();
}
