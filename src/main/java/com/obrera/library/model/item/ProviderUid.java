package com.obrera.library.model.item;

/**
 * Supplies fresh uids for items that are created or copied.
 */
public interface ProviderUid {
    /**
     * Each call gives a uid that is not yet in use.
     */
    String createUid();
}
