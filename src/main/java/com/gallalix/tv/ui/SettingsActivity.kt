/*
 * Lets the user change the server port on a TV screen. The field starts with the stored port. Save
 * checks the input against the store's range, then stores it and restarts the server service.
 * Invalid input shows a long toast and keeps the screen open. An unchanged port just closes it.
 * Buttons grow while they hold D-pad focus.
 */
package com.gallalix.tv.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.gallalix.tv.GallalixServerService
import com.gallalix.tv.R
import com.gallalix.tv.util.SettingsStore

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val input = findViewById<EditText>(R.id.input_port)
        val hint = findViewById<TextView>(R.id.tv_port_hint)
        val btnSave = findViewById<Button>(R.id.btn_save)
        val btnCancel = findViewById<Button>(R.id.btn_cancel)

        // Initial state
        val current = SettingsStore.getPort(this)
        input.setText(current.toString())
        // Puts the cursor after the prefilled digits, so typing adds to the end.
        input.setSelection(input.text.length)
        hint.text = getString(R.string.settings_port_hint,
            SettingsStore.MIN_PORT, SettingsStore.MAX_PORT, SettingsStore.DEFAULT_PORT)

        // Visible D-pad focus on buttons
        applyFocusBoost(btnSave)
        applyFocusBoost(btnCancel)

        btnCancel.setOnClickListener { finish() }

        btnSave.setOnClickListener {
            val raw = input.text?.toString()?.trim().orEmpty()
            val port = raw.toIntOrNull()
            // Empty, non-numeric or out-of-range text all fail here, for example "abc" or MAX_PORT
            // + 1. toIntOrNull also returns null for digits too large for an Int.
            if (port == null || port !in SettingsStore.MIN_PORT..SettingsStore.MAX_PORT) {
                Toast.makeText(
                    this,
                    getString(R.string.settings_port_invalid, SettingsStore.MIN_PORT, SettingsStore.MAX_PORT),
                    Toast.LENGTH_LONG
                ).show()
                return@setOnClickListener
            }
            // When the port is unchanged, the screen closes without saving or restarting the
            // server.
            if (port == SettingsStore.getPort(this)) {
                finish()
                return@setOnClickListener
            }
            // The port is stored before the restart. The restart gets applicationContext, which
            // outlives this activity when it finishes just below.
            SettingsStore.setPort(this, port)
            // Restart the server on the new port.
            GallalixServerService.restart(applicationContext)
            Toast.makeText(
                this, getString(R.string.settings_port_saved, port), Toast.LENGTH_SHORT
            ).show()
            finish()
        }

        // Start with focus in the port field.
        input.requestFocus()
    }

    /**
     * Scales the view to 1.12x over 120 ms when it gains focus, and back to 1x when it loses
     * focus.
     */
    private fun applyFocusBoost(view: View) {
        view.setOnFocusChangeListener { v, hasFocus ->
            v.animate()
                .scaleX(if (hasFocus) 1.12f else 1f)
                .scaleY(if (hasFocus) 1.12f else 1f)
                .setDuration(120)
                .start()
        }
    }
}
