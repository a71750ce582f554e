/*
 * Runs a command on the calling thread unless another run is in progress, in which case the
 * command is dropped without notice. canStart and finished run under the lock, so subclasses can
 * add their own conditions.
 */
package com.obrera.library.services.utility

import java.util.concurrent.Executor

open class ExecutorSingle : Executor {

    private val lock = Any()

    private var running = false

    protected open fun canStart() = running.not()

    protected open fun finished() {
        running = false
    }

    override fun execute(command: Runnable) {

        synchronized(lock) {
            if (canStart()) {
                running = true
            } else
                return
        }
        try {
            command.run()
        } finally {
            synchronized(lock) {
                finished()
            }
        }
    }
}
