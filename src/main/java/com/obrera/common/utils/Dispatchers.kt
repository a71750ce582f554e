package com.obrera.common.utils

import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * background has two threads, and the validation dispatcher has one, so its tasks run one at a
 * time.
 */
object Dispatchers {
	val UI: MainCoroutineDispatcher = kotlinx.coroutines.Dispatchers.Main
	val background = createDispatcher(2)
	val backgroundManagedFileManagerValidation = createDispatcher(1)

	private fun createDispatcher(threads: Int): ExecutorCoroutineDispatcher {
		val executor = Executors.newScheduledThreadPool(threads)
		return executor.asCoroutineDispatcher()
	}
}
