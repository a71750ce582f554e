package com.obrera.library.services;

import android.net.LocalServerSocket;

import java.io.IOException;

/**
 * Local server socket bound in the abstract namespace under the given name.
 */
public class LocalServerSocketCompat extends LocalServerSocket {

    public LocalServerSocketCompat(String name) throws IOException {
        // An IOException is thrown when the name is already bound.
        super(name);
    }
}
