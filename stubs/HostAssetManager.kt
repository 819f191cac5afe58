/*
 * Host part: Robolectric's asset listing names every file below a folder ("public/index.php")
 * where Android's AssetManager.list names only the folder's own entries ("public"). This shadow
 * keeps Robolectric's and trims each name to its first part, as Android answers.
 */
package dev.mitevio.client

import android.content.res.AssetManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowArscAssetManager10
import org.robolectric.shadows.ShadowArscAssetManager14

@Implements(value = AssetManager::class, isInAndroidSdk = false)
class HostAssetManager : ShadowArscAssetManager14() {
    @RealObject
    private lateinit var assets: AssetManager

    @Implementation
    fun list(path: String): Array<String>? {
        val names = nativeList.invoke(null, pointer.getLong(assets), path) as Array<String>?
        return names?.map { it.substringBefore('/') }?.distinct()?.toTypedArray()
    }

    companion object {
        private val pointer = AssetManager::class.java.getDeclaredField("mObject").apply { isAccessible = true }
        private val nativeList = ShadowArscAssetManager10::class.java
            .getDeclaredMethod("nativeList", Long::class.javaPrimitiveType, String::class.java)
            .apply { isAccessible = true }
    }
}
