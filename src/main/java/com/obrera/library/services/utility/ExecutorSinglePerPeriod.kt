package com.obrera.library.services.utility

class ExecutorSinglePerPeriod(private val perPeriodInSeconds: Long) : ExecutorSingle() {

    private var last: Long = 0

    override fun canStart(): Boolean {
        // The difference is in milliseconds, so perPeriodInSeconds is converted to milliseconds
        // before comparing; a value of 5 allows a new run after 5 s.
        return super.canStart() && java.lang.System.currentTimeMillis() - last >= perPeriodInSeconds * 1000L
    }

    override fun finished() {
        super.finished()
        // The period counts from when the last run finished, not when it started.
        last = java.lang.System.currentTimeMillis()
    }
}
