/*
 * Keeps one operations object per datafile version, creating it lazily under a lock and reusing it
 * afterwards. Most public calls go to the object for the datafile that datafileManager reports as
 * current, or to DatafileOperationsDummy when there is none. Starting, restarting and stopping
 * downloads run in GlobalScope coroutines, so these calls return before the work happens. State
 * reports come in through updateState and are published to observers through stateLive.
 */
package com.obrera.library.model.manager.managedfiles

import android.content.SharedPreferences

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.obrera.library.application.Application
import com.obrera.library.model.Datafile
import com.obrera.library.model.manager.DatabaseManager
import com.obrera.library.model.manager.InstallationManager
import com.obrera.library.model.manager.UserManager
import com.obrera.library.model.manager.builtin.BuiltInDataManager
import com.obrera.library.model.manager.builtin.DataManager
import com.obrera.library.model.manager.builtin.DatafileManager
import com.obrera.library.model.manager.builtin.HelperDataUpdate
import com.obrera.library.services.utility.Formatter

import dagger.Lazy

import java.io.File

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@Singleton
class ManagedFileManager @Inject
constructor(private val databaseManager: DatabaseManager,
			private val downloadManager: Lazy<DownloadManager>,
			private val dataManager: Lazy<DataManager>,
			private val preferences: SharedPreferences,
			private val builtInDataManager: Lazy<BuiltInDataManager>,
			private val userManager: Lazy<UserManager>,
			private val installationManager: InstallationManager,
			private val formatter: Formatter,
			private val datafileManager: DatafileManager,
			private val application: Application,
			private val helperDataUpdate: HelperDataUpdate) {
	private val mutableStateLive = MutableLiveData<DatafileState>()
	private val datafileOperationsLock = Any()
	// Keyed by datafile version, so two Datafile objects with the same version share one
	// operations instance. Entries are never removed here.
	private val datafileOperations = mutableMapOf<String, DatafileOperationsInterface>()
	private val datafileInitializations = DatafileInitializationRegistry(preferences)

	val stateLive: LiveData<DatafileState>
		get() = mutableStateLive

	private var state: DatafileState? = null

	private fun getOperations(datafile: Datafile): DatafileOperationsInterface {
		// The lookup and the insert happen in one synchronized block, so concurrent callers asking
		// for the same version get the same instance rather than two.
		synchronized(datafileOperationsLock) {
			var doi = datafileOperations[datafile.version]
			if (doi == null) {
				doi = DatafileOperations(datafile, application, downloadManager.get(), builtInDataManager.get(), userManager.get(), dataManager.get(), databaseManager, preferences, datafileInitializations, installationManager, formatter, this, helperDataUpdate, datafileManager)
				datafileOperations[datafile.version] = doi
			}
			return doi
		}
	}

	// Read again on every access, so each call follows whichever datafile is current at that
	// moment. Switching datafiles sends later calls to another cached instance.
	private val operationsCurrent: DatafileOperationsInterface
		get() {
			val datafile = datafileManager.getCurrentDatafile()
			return if (datafile != null) {
				getOperations(datafile)
			} else {
				DatafileOperationsDummy
			}
		}

	fun setDownloadPriority(priority: Int) {
		operationsCurrent.setDownloadPriority(priority)
	}

	fun initialize(datafile: Datafile?, database: File?) {
		// A null datafile does nothing, and no download starts. Otherwise the download starts with
		// onlyIfOnline set to true once initialize returns.
		if (datafile != null) {
			getOperations(datafile).initialize(database)
			startDownload(true)
		}
	}

	fun startDownloadOnDemand(path: String) {
		operationsCurrent.startDownloadOnDemand(path)
	}

	fun startDownload(onlyIfOnline: Boolean) {
		GlobalScope.launch {
			operationsCurrent.startDownload(onlyIfOnline)
		}
	}

	fun restartDownload() {
		// Stop runs before startDownload in the same coroutine, so the stop is issued first.
		// startDownload then launches its own coroutine.
		GlobalScope.launch {
			downloadManager.get().stop()
			startDownload(true)
		}
	}

	fun stopDownload() {
		GlobalScope.launch {
			downloadManager.get().stop()
		}
	}

	fun isDownloadable(path: String): Boolean {
		return operationsCurrent.isDownloadable(path)
	}
	
	fun isAvailable(path: String): Boolean {
		return operationsCurrent.isAvailable(path)
	}

	fun validate() {
		operationsCurrent.validate()
	}

	suspend fun getState(): DatafileState? {
		return operationsCurrent.getState()
	}

	fun updateState(state: DatafileState) {
		// once a state is known, only states of the current datafile replace it
		if (this.state == null || state.datafile.version == datafileManager.getCurrentDatafile()?.version) {
			this.state = state
			// postValue delivers on the main thread. If several updates are posted quickly,
			// observers may see only the latest one.
			mutableStateLive.postValue(state)
		}
	}
}
