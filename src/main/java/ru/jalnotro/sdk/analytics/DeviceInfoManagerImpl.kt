/*
 * Builds a DeviceInfo from the Android ID and the Play Services advertising id on the IO
 * dispatcher, then caches it so later calls reuse the first result.
 */
package ru.jalnotro.sdk.analytics

import android.content.Context
import android.provider.Settings

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.jalnotro.sdk.model.DeviceInfo

class DeviceInfoManagerImpl(
    private val context: Context
) : DeviceInfoManager {

    /**
     * Null until the first lookup completes; a failed lookup leaves it null, so the next call
     * tries again.
     */
    private var instance: DeviceInfo? = null

    override suspend fun getDeviceInfo(): DeviceInfo {
        // On a cache hit the elvis falls through to the return below; on a miss the freshly built
        // value is returned from here.
        instance ?: return withContext(Dispatchers.IO) {
            val adId = try {
                // Missing Play Services or a null id both give an empty advertisingId. Other exceptions
                // propagate.
                AdvertisingIdClient.getAdvertisingIdInfo(context).id ?: ""
            } catch (e: GooglePlayServicesNotAvailableException) {
                ""
            }

            DeviceInfo(
                deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID),
                advertisingId = adId
            ).also {
                instance = it
            }
        }

        // Reached only when instance was already set.
        return instance!!
    }

}
