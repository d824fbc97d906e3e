/*
 * Delivers a device config to the user in one of two ways. A "uri" config is shared as plain text.
 * Any other config is first written by save into Downloads, and present then shows a dialog that
 * can pass the file to another app through open. The optional onDone callback runs once the flow
 * ends: right after the text share, after the failure toast, or when the dialog is dismissed.
 */
package pro.norrinix.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

object ConfigFiles {

    /** Persists config text into the public Downloads collection; on failure the pending entry is deleted and null returned. */
    fun save(ctx: Context, filename: String, content: String): Uri? {
        val resolver = ctx.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, filename)
            put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream")
            // Marking the entry pending keeps it hidden from other apps until the write finishes
            // and the flag is reset to 0 below.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return null
        return try {
            resolver.openOutputStream(uri)?.use { it.write(content.toByteArray(Charsets.UTF_8)) }
            values.clear()
            values.put(MediaStore.Downloads.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            uri
        } catch (_: Exception) {
            // Removes the half-written pending entry so no empty or partial file is left behind in
            // Downloads.
            resolver.delete(uri, null, null)
            null
        }
    }

    /** Shares a "uri" config as text; otherwise tells the user where the file landed and offers to hand it to another app. */
    fun present(activity: Activity, cfg: Api.Config, uri: Uri?, onDone: (() -> Unit)? = null) {
        if (cfg.kind == "uri") {
            val send = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, cfg.content) }
            activity.startActivity(Intent.createChooser(send, activity.getString(R.string.open_with)))
            // Runs as soon as the chooser has been launched, without waiting for the user to pick
            // an app.
            onDone?.invoke()
            return
        }
        // onDone still runs here, so the caller finishes even though the file was not saved.
        if (uri == null) { Toast.makeText(activity, R.string.save_failed, Toast.LENGTH_LONG).show(); onDone?.invoke(); return }
        AlertDialog.Builder(activity)
            .setTitle(R.string.config_saved_title)
            .setMessage(activity.getString(R.string.config_saved_body, cfg.filename))
            .setPositiveButton(R.string.open_now) { _, _ -> open(activity, uri) }
            .setNegativeButton(R.string.got_it, null)
            .setOnDismissListener { onDone?.invoke() }
            .show()
    }

    private fun open(activity: Activity, uri: Uri) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "application/octet-stream"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Grants the receiving app temporary read access to the Downloads entry.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            activity.startActivity(Intent.createChooser(send, activity.getString(R.string.open_with)))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.no_vpn_app, Toast.LENGTH_LONG).show()
        }
    }
}
