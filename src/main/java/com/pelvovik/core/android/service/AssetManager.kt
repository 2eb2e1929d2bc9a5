/*
 * Keeps the full asset list and the user-assigned asset list in memory, reloads them from the
 * network and signals each change through assetsUpdated. Construction seeds the assigned list from
 * the stored user, emits once and then requests the profile. Later refreshes replace a list only
 * when a request succeeds with data.
 */
package com.pelvovik.core.android.service

import com.pelvovik.core.android.helper.Debuggable
import com.pelvovik.core.android.model.entity.Asset
import com.pelvovik.core.android.util.typeclasses.Result
import com.pelvovik.core.android.util.typeclasses.subscribeOnce
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class AssetManager : Debuggable {

	companion object {
		lateinit var instance: AssetManager
			private set
	}

	/**
	 * Captured once at construction, so PersistenceServices.getInstance() must already work;
	 * networkServices is read on every use instead.
	 */
	private val persistenceServices = PersistenceServices.getInstance()
	private val networkServices: NetworkServices
		get() = NetworkServices.getInstance()

	val assetsUpdated = PublishSubject.create<Unit>()

	var allAssets: List<Asset> = listOf()
		private set
	var myAssets: List<Asset> = listOf()
		set(theAssets) {
			field = theAssets
		}

	// Runs after the properties above so that they are initialised first
	init {
		instance = this
		initialiseAssets()
		debugSubscribe()
	}

	fun getAssets(justMine: Boolean = false): List<Asset> {
		return if (justMine) myAssets else allAssets
	}

	fun refreshAssets(justMine: Boolean = false) {
		if (justMine) {
			refreshMyAssets()
		} else {
			refreshAllAssets()
		}
	}

	private fun initialiseAssets() {
		myAssets = persistenceServices.user?.operational?.assignedAssets ?: listOf()
		// PublishSubject does not replay, so only subscribers already attached receive this
		// emission.
		assetsUpdated.onNext(Unit)
		refreshMyAssets()
	}

	private fun assetsWithHandoverRequiredFrom(assets: List<Asset>): List<Asset> {
		// Assets with a null type are excluded; for example, one handover asset that is RETURNING,
		// one handover asset with another status and one asset with a null type give a count of 1.
		return assets.filter { it.type?.handoverRequired == true && it.currentStatus != Asset.Status.RETURNING }
	}

	fun refreshAllAssets() {
		// Without an access token no request is made, and both lists keep their values.
		persistenceServices.getAccessToken() ?: return
		networkServices.assetsAPI.getAssets().subscribeOnceUI { result ->
			result.onSuccess {
				allAssets = it.data!!
				assetsUpdated.onNext(Unit)
			}
			result.onError {}
		}
	}

	fun refreshMyAssets() {
		persistenceServices.getAccessToken() ?: return
		networkServices.usersAPI.getProfile().subscribeOnce { result ->
			result.onSuccess {
				// A profile without assigned assets leaves myAssets unchanged and emits nothing.
				it.operational?.assignedAssets?.let {
					myAssets = it
					assetsUpdated.onNext(Unit)
				}
			}
		}
	}

	fun getAssetWithId(id: String): Observable<Result<Asset>> {
		return networkServices.assetsAPI.getAssetWithId(id)
	}

	fun handoversRequiredFrom(assets: List<Asset>): Int {
		return assetsWithHandoverRequiredFrom(assets).count()
	}

	fun firstHandoverFrom(assets: List<Asset>): Asset? {
		return assetsWithHandoverRequiredFrom(assets).firstOrNull()
	}

	override fun debugProcess(s: List<String>, n: Int): Any? {
		// An n of 0 returns the list before s is read; any other n needs s to hold at least two
		// entries, and unknown commands return "-".
		when (n) {
			0 -> return myAssets
		}
		when {
			s[1] == "request" -> {
				refreshMyAssets()
				return "Asset update requested."
			}
			s[1] == "list" -> {
				return myAssets
			}
			s[1] == "count" -> {
				return myAssets.size
			}
		}

		return "-"
	}
}
