package com.obrera.library.application;

/**
 * The app's Application, named in the manifest: the library's Application with the app's
 * configuration.
 */
public class HomePlannerApplication extends Application {

    @Override
    public ApplicationConfiguration createConfigurationApplication() {
        // A new configuration is made on each call.
        return new ApplicationConfigurationInApp(this);
    }
}
