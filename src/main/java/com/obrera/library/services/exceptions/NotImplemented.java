/*
 * Unchecked exception whose fixed message marks an operation as not implemented.
 */
package com.obrera.library.services.exceptions;

public class NotImplemented extends RuntimeException
{
    public NotImplemented()
    {
        super("Not implemented");
    }
}
