/*
 * Prepares the on-device files a PHP server needs. It copies the bundled app out of the APK assets
 * into internal storage, creates the writable directories the app expects, and writes a Caddyfile
 * whose site roots point at that copy. ensureInstalled is the entry point. A marker file holding
 * PAYLOAD_VERSION decides whether the slow asset copy runs, while the directories and Caddyfile
 * are rewritten on every call. The path helpers are public so other code finds the app, server
 * config and temp directory at the same locations.
 */
package dev.mitevio.client

import android.content.Context
import android.system.Os
import java.io.File
import java.io.FileOutputStream

object Installer {

    /**
     * Written to the marker file after a full extraction; changing this string makes the next
     * ensureInstalled call extract the assets again.
     */
    const val PAYLOAD_VERSION = "frankenphp-v1.14.0_app-2026-12-7"

    private const val ASSET_APP = "mitevio-app"
    /**
     * Asset names that begin with this prefix are copied as dot-files by realName.
     */
    private const val DOT_PREFIX = "__dot__"

    /**
     * Every __APP_ROOT__ placeholder is replaced with the absolute app directory before writing,
     * so all site blocks serve that directory's public folder.
     */
    private const val CADDYFILE_TEMPLATE = """
{
	frankenphp {
		php_ini opcache.enable 0 #Has to be off for Termux/Android
		php_ini max_execution_time 160
		php_ini upload_max_filesize 128M
		php_ini post_max_size 128M
		php_ini memory_limit 512M
	}
	http_port    15080
	https_port   15443
	auto_https disable_redirects
	skip_install_trust
	local_certs
	log default {
		output stdout
		format console
		level INFO
	}
	grace_period 1s
	servers {
		protocols h1 h2
	}
	on_demand_tls {
		ask http://127.0.0.1:15080/on_demand_tls_allow
	}
}

:15080, :15443 {
	tls internal {
		on_demand
	}
	root * __APP_ROOT__/public/
	php_server {
		resolve_root_symlink
	}
}

snet.localhost:15443, *.snet.localhost:15443, example.com:15443, *.example.com:15443 {
	tls internal
	root * __APP_ROOT__/public/
	php_server {
		resolve_root_symlink
	}
}
"""

    fun appDir(context: Context): File = File(context.filesDir, "mitevio-app")

    fun serverDir(context: Context): File = File(context.filesDir, "frankenphp")

    fun caddyFile(context: Context): File = File(serverDir(context), "Caddyfile")

    fun tmpDir(context: Context): File = File(context.cacheDir, "tmp")

    /**
     * Installs the bundled Laravel app on first run. Returns true when something was extracted.
     */
    fun ensureInstalled(context: Context): Boolean {
        // The marker is written only after every other step succeeds, so a crash or exception
        // mid-copy leaves an old or missing marker and forces a full retry on the next call.
        val marker = File(context.filesDir, ".payload-version")
        val app = appDir(context)
        // All three conditions must hold: the marker exists, its text equals PAYLOAD_VERSION
        // exactly, and the app directory is present. A deleted app directory with a valid marker
        // still triggers extraction.
        val current = marker.exists() && marker.readText() == PAYLOAD_VERSION && app.isDirectory
        if (current) {
            // Already installed: still re-create the runtime directories and the Caddyfile.
            ensureRuntimeDirs(app)
            writeCaddyfile(context)
            tmpDir(context).mkdirs()
            return false
        }

        ServerStatus.message = "Extracting Laravel app (~260 MB, first run only)…"
        app.mkdirs()
        // Recursive copy from the asset root; this is the slow step, and any IO exception
        // propagates out of ensureInstalled before the marker is written.
        copyAssets(context, ASSET_APP, app)

        // Remove cached PHP files from bootstrap/cache.
        File(app, "bootstrap/cache").listFiles()
            ?.filter { it.name.endsWith(".php") }
            ?.forEach { it.delete() }

        ensureRuntimeDirs(app)

        writeCaddyfile(context)
        tmpDir(context).mkdirs()

        marker.writeText(PAYLOAD_VERSION)
        ServerStatus.message = "App extracted"
        return true
    }

    /**
     * mkdirs creates missing parents and leaves existing directories untouched, so repeating this
     * has no further effect. It is needed because copyAssets only creates directories that list at
     * least one child.
     */
    private fun ensureRuntimeDirs(app: File) {
        listOf(
            "bootstrap/cache",
            "storage/app/public",
            "storage/framework/cache/data",
            "storage/framework/sessions",
            "storage/framework/testing",
            "storage/framework/views",
            "storage/logs",
        ).forEach { File(app, it).mkdirs() }
    }

    /** Best-effort chmod 0777 on the writable Laravel paths. */
    fun fixPermissions(context: Context) {
        // Each chmod is wrapped separately, so a failure on one path does not skip the other and
        // no error reaches the caller. Only the two directories themselves change, not their
        // contents.
        listOf(File(appDir(context), "storage"), File(appDir(context), "bootstrap/cache")).forEach { dir ->
            runCatching { Os.chmod(dir.absolutePath, 511 /* 0777 octal == 511 decimal */) }
        }
    }

    /**
     * Overwrites the whole file each time, so template changes take effect on the next
     * ensureInstalled call without re-extraction.
     */
    private fun writeCaddyfile(context: Context) {
        val appRoot = appDir(context).absolutePath
        serverDir(context).mkdirs()
        caddyFile(context).writeText(CADDYFILE_TEMPLATE.replace("__APP_ROOT__", appRoot))
    }

    /** Walks an asset tree under [path] and copies it to [dest], decoding the `__dot__` prefix. */
    private fun copyAssets(context: Context, path: String, dest: File) {
        val am = context.assets
        // AssetManager.list returns an empty array for a file path; a null result is treated the
        // same way.
        val children = am.list(path) ?: emptyArray()
        // Reached only when the top-level path is itself a file; the recursive call below only
        // ever passes directories.
        if (children.isEmpty()) {
            // A leaf file: copy it into dest.
            val fileName = realName(path.substringAfterLast('/'))
            val out = File(dest, fileName)
            out.parentFile?.mkdirs()
            // Copies with a 131072-byte buffer (1 shl 17). Each use block closes its stream even
            // if the copy throws.
            am.open(path).use { input -> FileOutputStream(out).use { input.copyTo(it, 1 shl 17) } }
            return
        }
        for (child in children) {
            val childPath = "$path/$child"
            val name = realName(child)
            val out = File(dest, name)
            val grandChildren = am.list(childPath) ?: emptyArray()
            if (grandChildren.isEmpty()) {
                am.open(childPath).use { input -> FileOutputStream(out).use { input.copyTo(it, 1 shl 17) } }
            } else {
                // For a directory, create it first, then recurse so its children land inside it.
                out.mkdirs()
                copyAssets(context, childPath, out)
            }
        }
    }

    /**
     * Turns the prefix into the dot that it stands for; other names pass through unchanged.
     */
    private fun realName(name: String): String =
        if (name.startsWith(DOT_PREFIX)) "." + name.substring(DOT_PREFIX.length) else name
}
