package com.obrera.library.model.manager;

/**
 * Common base of the managers that Dagger builds with members injection of their supertype.
 */
public abstract class Manager {
}
