/*
 * Tests sign-up and sign-in against an API server built the same way as the app's, and the session
 * kept in shared preferences. Refusals come as ValidationException. The issues helper collects
 * their messages into a set, so tests compare them in any order. Answers that cannot be used must
 * instead surface as RuntimeException with a reason in the message. Usernames get a random suffix,
 * so repeated runs against the same server do not collide.
 */
package com.galvira.auroraboard

import android.content.Context

import com.galvira.auroraboard.failure.ValidationException
import com.galvira.auroraboard.local.sharedPreferencesDeleteSession
import com.galvira.auroraboard.local.sharedPreferencesSaveSession
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.SignInDetails
import com.galvira.auroraboard.model.SignUpDetails
import com.galvira.auroraboard.net.APIServer
import com.galvira.auroraboard.net.StdAPIServer
import com.galvira.auroraboard.net.StdDeleteRequest
import com.galvira.auroraboard.net.StdGetImageRequest
import com.galvira.auroraboard.net.StdPostRequest
import com.galvira.auroraboard.net.StdPutRequest
import com.galvira.auroraboard.remote.centralServerSignIn
import com.galvira.auroraboard.remote.centralServerSignUp
import com.galvira.auroraboard.service.AllServices

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import java.util.UUID

/** Jobs 2, 3 and 4 against the central server stand-in (stubs/central_server.py). */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built through the companion helper, which SyncTest shares.
     */
    private val apiServer = apiServer(app)

    /**
     * Returns an empty set when the block succeeds, so a test expecting issues fails on the
     * comparison; any exception other than ValidationException propagates.
     */
    private fun issues(block: () -> Unit): Set<String> = try {
        block()
        emptySet()
    } catch (exception: ValidationException) {
        exception.issues.map { it.message }.toSet()
    }

    @Test
    fun signUpThenSignIn() {
        val username = newUsername()
        val session = centralServerSignUp(apiServer, SignUpDetails(username, "secret1", "$username@example.com"))
        val again = centralServerSignIn(apiServer, SignInDetails(username, "secret1"))
        // Sign-in returns the user id that sign-up created.
        assertEquals(session.userId, again.userId)
        assertTrue(again.token.isNotEmpty())
        assertEquals(setOf("password_incorrect"), issues { centralServerSignIn(apiServer, SignInDetails(username, "wrong!!")) })
        assertEquals(setOf("username_unknown"), issues { centralServerSignIn(apiServer, SignInDetails(newUsername(), "secret1")) })
        // Empty fields report both missing values in one exception.
        assertEquals(setOf("username_required", "password_required"), issues { centralServerSignIn(apiServer, SignInDetails("", "")) })
    }

    @Test
    fun signUpRefusesInvalidDetails() {
        val username = newUsername()
        centralServerSignUp(apiServer, SignUpDetails(username, "secret1", "$username@example.com"))
        // One call reports several issues at once: a taken username, a short password and an
        // invalid address.
        assertEquals(setOf("username_taken", "password_too_short", "email_address_invalid"),
                     issues { centralServerSignUp(apiServer, SignUpDetails(username, "abc", "nowhere")) })
        // ".a-b" breaks both the leading-period rule and the character rule; an empty email
        // reports required rather than invalid.
        assertEquals(setOf("username_cannot_start_with_period", "username_invalid_characters", "email_address_required"),
                     issues { centralServerSignUp(apiServer, SignUpDetails(".a-b", "secret1", "")) })
    }

    @Test
    fun unusableAnswersThrowRuntimeException() {
        // Each triple is a status code, a body and the text expected in the exception message.
        val answers = listOf(
            Triple(422, "{}", "no_response_errors"),
            Triple(422, """{"errors":{"other":[{"message":"x"}]}}""", "could_not_parse_response_errors"),
            Triple(500, "{}", "Unsupported response code 500"))
        for ((code, answer, reason) in answers) {
            // Answers every post with the triple's code and body, whatever the path.
            val server = object : APIServer {
                override fun post(path: String, token: String?, contentType: String, body: String) = Pair(code, answer)
                override fun getImage(filename: String) = Pair<Int, ByteArray?>(404, null)
            }
            val signIn = assertThrows(RuntimeException::class.java) { centralServerSignIn(server, SignInDetails("a", "b")) }
            val signUp = assertThrows(RuntimeException::class.java) { centralServerSignUp(server, SignUpDetails("a", "b", "c")) }
            // For each answer, both calls must fail with the same reason.
            assertTrue(signIn.message!!.contains(reason) && signUp.message!!.contains(reason))
        }
    }

    @Test
    fun sessionIsKeptInThePreferences() {
        // The file name and the key must match the ones the app reads, or readSession would find
        // nothing.
        val preferences = app.getSharedPreferences("aurora_board_app", Context.MODE_PRIVATE)
        val sessionKey = app.getString(R.string.sessionKey)
        sharedPreferencesSaveSession(preferences, Session("token1", 7), sessionKey)
        // readSession reads what sharedPreferencesSaveSession wrote, so both agree on the stored
        // form.
        assertEquals(7, AllServices.readSession()!!.userId)
        assertEquals("token1", AllServices.readSession()!!.token)
        sharedPreferencesDeleteSession(preferences, sessionKey)
        assertNull(AllServices.readSession())
        // An entry without a token reads as no session and is deleted.
        preferences.edit().putString(sessionKey, """{"user_id":7}""").commit()
        assertNull(AllServices.readSession())
        assertFalse(preferences.contains(sessionKey))
    }

    companion object {
        /**
         * Eight characters of a random UUID keep usernames unique across runs.
         */
        fun newUsername() = "climber_" + UUID.randomUUID().toString().take(8)

        /** The API server as Application builds it. */
        fun apiServer(context: Context): APIServer = StdAPIServer(
            "https", context.getString(R.string.api_host), "img",
            StdPostRequest(), StdPutRequest(), StdDeleteRequest(), StdGetImageRequest())
    }
}
