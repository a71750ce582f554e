/*
 * Carries an external sign-in request or outcome together with the service involved. Each service
 * pairs the name sent to the server with the authentication method recorded in statistics.
 */
package com.obrera.library.activity.helper.auth;

import com.obrera.library.model.manager.statistics.events.StatisticsEventAuthentication;

/**
 * Sign-in with an external service: a request (1 login, 2 logout) or an outcome (3 success, 4
 * failed, 5 network error).
 */
public class AuthExternalEvent {

    /**
     * The constructor stores any int as given; the codes listed above are not checked here.
     */
    public final int type;
    private final Service service;

    public AuthExternalEvent(int type, Service service) {
        this.type = type;
        this.service = service;
    }

    public Service getService() {
        return service;
    }

    /**
     * Server name and statistics method can differ: Google is sent as "google" but recorded as
     * google_plus.
     */
    public enum Service {
        Facebook("facebook", StatisticsEventAuthentication.Method.facebook),
        Google("google", StatisticsEventAuthentication.Method.google_plus),
        Vkontakte("vkontakte", StatisticsEventAuthentication.Method.vkontakte);

        private final String service;
        private final StatisticsEventAuthentication.Method method;

        Service(String service, StatisticsEventAuthentication.Method method) {
            this.service = service;
            this.method = method;
        }

        /**
         * The service name the server knows.
         */
        public String getService() {
            return service;
        }

        public StatisticsEventAuthentication.Method getMethod() {
            return method;
        }
    }
}
