/*
 * Signs the user in against an API address they enter, prefilled from Session, and skips straight
 * to HomeActivity when a token is already stored. On tap the fields are checked, the button is
 * disabled, Api.login runs on IO, and the returned token, user id and display name are saved
 * through Session.saveLogin before home opens. A failure shows its message and enables the button
 * again.
 */
package com.zalmenex.party

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.zalmenex.party.databinding.ActivityLoginBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Session.token(this) != null) { openHome(); return }
        val b = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.apiBase.setText(Session.apiBase(this))
        b.signIn.setOnClickListener {
            // Trailing slashes are removed, so an address entered with a final "/" is stored
            // without it.
            val api = b.apiBase.text.toString().trim().trimEnd('/')
            val user = b.username.text.toString().trim()
            // The password is not trimmed, so leading or trailing spaces count.
            val pass = b.password.text.toString()
            if (api.isEmpty() || user.isEmpty() || pass.isEmpty()) {
                b.status.text = "Enter the API address, username, and password."
                return@setOnClickListener
            }
            b.status.text = "Signing in…"
            // Disabled to block a second request while one runs; only the failure path re-enables
            // it, since success finishes the activity.
            b.signIn.isEnabled = false
            lifecycleScope.launch {
                try {
                    val login = withContext(Dispatchers.IO) { Api.login(api, user, pass) }
                    val u = login.getJSONObject("user")
                    // Missing token, user, id or displayName fields throw here and land in the
                    // catch below, so nothing is saved.
                    Session.saveLogin(this@LoginActivity, api, login.getString("token"), u.getString("id"), u.getString("displayName"))
                    openHome()
                } catch (e: Exception) {
                    b.status.text = e.message
                    b.signIn.isEnabled = true
                }
            }
        }
    }
    /**
     * finish removes login from the back stack, so Back from home does not return here.
     */
    fun openHome() { startActivity(Intent(this, HomeActivity::class.java)); finish() }
}
