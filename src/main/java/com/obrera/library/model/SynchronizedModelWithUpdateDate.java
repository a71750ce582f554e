package com.obrera.library.model;

import java.util.Date;

/**
 * A synchronized model whose server update date decides whether a server copy replaces it.
 */
public interface SynchronizedModelWithUpdateDate {
    /**
     * Compared with a server copy's date to decide whether that copy replaces this model.
     */
    Date getDateUpdated();

    void setDateUpdated(Date dateUpdated);
}
