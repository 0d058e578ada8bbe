package com.lantetor.navexplorer.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

object ContactHelper {

    /**
     * Builds a support mail whose body is the logcat dump read here, then lets the user pick the
     * mail app through a chooser.
     */
    fun startEmail(context: Context) {
        val emailIntent = Intent(Intent.ACTION_SENDTO)

        val logs = StringBuilder()
        logs.append("I'm having a problem with your app. Here are my logs: \n")

        var process: Process? = null
        try {
            // start logcat output
            process = Runtime.getRuntime().exec("logcat -d")
            val bufferedReader = BufferedReader(InputStreamReader(process.inputStream))

            while (true) {
                // readLine returns null once the dump is exhausted, which ends the loop.
                val line = bufferedReader.readLine() ?: break
                logs.append(line)
                logs.append("\n")
            }

            // end logcat output
        }catch (e: IOException){
            // the mail is still sent without the logs
        }catch (o: OutOfMemoryError){
            // the mail is still sent with whatever was read so far
        }finally {
            // ends logcat and closes its streams
            process?.destroy()
        }

        // The "mailto:" data with ACTION_SENDTO limits the chooser to apps that handle email.
        emailIntent.data = Uri.parse("mailto:")

        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mail.example"))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "NavExplorer Support")
        emailIntent.putExtra(Intent.EXTRA_TEXT, logs.toString())

        // A failure to start the chooser is only logged, so asking for support never crashes the
        // app.
        try {
            context.startActivity(Intent.createChooser(emailIntent, "Send mail..."))
        }catch (e: RuntimeException){
            e.printStackTrace()
        }

    }

}
