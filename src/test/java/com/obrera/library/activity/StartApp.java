package com.obrera.library.activity;

import com.obrera.server.ServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * Starts the app in its host, Robolectric: the server stand-in on loopback and the app's server
 * setting pointing at it, Main through the app's Application, consent to the privacy message; once
 * the startup has reached the first screen, target/start.png shows it.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The server is started first, because its setting must point the app at it before Main
        // launches.
        final ServerStandIn server = AppHost.startServer();
        try {
            final Main main = AppHost.launch();
            AppHost.consent(main);
            AppHost.waitForProjects(main);
            // The picture is written only once the projects list is shown.
            ScreenPng.write(main, new File("target/start.png"));
        } finally {
            server.stop();
        }
    }
}
