/*
 * Shows the profile screen. Its labels and buttons depend on whether a session token exists.
 * Signed-in users get entries to Shared Play and friends plus sign-out, while signed-out users are
 * pointed to login.
 */
package com.zalmenex.party

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.zalmenex.party.databinding.ActivityProfileBinding

class ProfileActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val b = ActivityProfileBinding.inflate(layoutInflater)
        setContentView(b.root)
        Chrome.bind(this, "profile")

        // The session is checked once here, so the screen keeps its state if the session changes
        // while it stays open.
        val signedIn = Session.token(this) != null
        b.name.text = if (signedIn) Session.displayName(this) ?: "Signed in" else "Not signed in"
        b.detail.text = if (signedIn) "Your library stays on this phone. This account is only used for Shared Play."
        else "Sign in when you want to watch YouTube, Netflix, and the other services together."
        b.shared.text = if (signedIn) "Shared Play" else "Sign in"
        b.signOut.isEnabled = signedIn
        b.friends.isEnabled = signedIn

        b.friends.setOnClickListener {
            startActivity(
                Intent(
                    this,
                    if (signedIn) FriendsActivity::class.java else LoginActivity::class.java,
                )
            )
        }
        b.shared.setOnClickListener {
            startActivity(Intent(this, if (signedIn) HomeActivity::class.java else LoginActivity::class.java))
        }
        b.signOut.setOnClickListener {
            Session.clear(this)
            // CLEAR_TOP brings back an existing LibraryActivity by removing the activities above
            // it, and finish closes this screen as well.
            startActivity(Intent(this, LibraryActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish()
        }
    }
}
