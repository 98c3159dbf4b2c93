/*
 * Creates an account by posting username, password and email address as JSON to the users endpoint
 * with login=1 in the query. A 200 or 201 reply returns a Session built from the token and user id
 * of its login object. A 422 reply has each field's messages translated to short keys and gathered
 * as username, password or email address issues into one ValidationException. Other codes, or a
 * 422 without usable errors, raise RuntimeException.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.failure.ConcreteValidationIssue
import com.galvira.auroraboard.failure.EmailAddressValidationIssue
import com.galvira.auroraboard.failure.PasswordValidationIssue
import com.galvira.auroraboard.failure.UsernameValidationIssue
import com.galvira.auroraboard.failure.ValidationException
import com.galvira.auroraboard.failure.ValidationIssue
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.SignUpDetails
import com.galvira.auroraboard.net.APIServer

import org.json.JSONObject

fun centralServerSignUp(apiServer: APIServer, signUpDetails: SignUpDetails): Session {
    val username = signUpDetails.username
    val password = signUpDetails.password
    val emailAddress = signUpDetails.emailAddress

    // Body
    val bodyObject = JSONObject()
    bodyObject.put("username", username)
    bodyObject.put("password", password)
    bodyObject.put("email_address", emailAddress)
    bodyObject.put("tou", "accepted")
    // As with sign-in, tou and pp always go out as accepted.
    bodyObject.put("pp", "accepted")

    val body = bodyObject.toString()

    // Try
    val (responseCode, responseBody) = apiServer.post("/v1/users?login=1", null,"application/json", body)
    // Parsed before the code check, so a non-JSON reply throws here for any code.
    val response = JSONObject(responseBody)

    // Validate response code
    if (responseCode == 200 || responseCode == 201) {
        val login = response.getJSONObject("login")
        return Session(login.getString("token"), login.getInt("user_id"))
    } else if (responseCode == 422) {
        // Issues are collected in a set, so issues that compare equal are kept once.
        val validationErrors = mutableSetOf<ValidationIssue>()
        if (response.has("errors")) {

            // Get keys
            val errors = response.getJSONObject("errors")
            val keys = errors.keys()
            while (keys.hasNext()) {
                val key = keys.next()

                // Get array
                val errorsInfoArray = errors.getJSONArray(key)

                // An empty array gives the range 0..-1 and adds nothing for that key.
                for (i in 0..errorsInfoArray.length() -1) {
                    // Get object
                    val errorInfo = errorsInfoArray.getJSONObject(i)

                    // Get message
                    var message = errorInfo.getString("message")
                    // Messages not in this table are kept verbatim. For example, "Username is not
                    // available." becomes username_taken, while an unlisted message reaches the
                    // issue in the server's own wording.
                    when (message) {
                        "Create a password at least 6 characters long."      -> {message = "password_too_short"}
                        "Password too long. Maximum 40 characters."          -> {message = "password_too_long"}
                        "Username too long. Maximum 30 characters."          -> {message = "username_too_long"}
                        "Email address too long. Maximum 100 characters."    -> {message = "email_address_too_long"}
                        "Only letters, numbers, underscores, and periods."   -> {message = "username_invalid_characters"}
                        "Enter a valid email address."                       -> {message = "email_address_invalid"}
                        "Username cannot start with period." -> {message = "username_cannot_start_with_period"}
                        "Username cannot end with period."   -> {message = "username_cannot_end_with_period"}
                        "Password is required."              -> {message = "password_required"}
                        "Username is required."              -> {message = "username_required"}
                        "Email address is required."         -> {message = "email_address_required"}
                        "Username is not available."         -> {message = "username_taken"}
                    }

                    // Username
                    when (key) {
                        "username" -> {
                            val issue = ConcreteValidationIssue(message)
                            validationErrors += UsernameValidationIssue(issue)
                        }

                        // Password
                        "password" -> {
                            val issue = ConcreteValidationIssue(message)
                            validationErrors += PasswordValidationIssue(issue)
                        }

                        // Email address
                        "email_address" -> {
                            // Keys other than username, password and email_address fall through
                            // this when and are dropped.
                            val issue = ConcreteValidationIssue(message)
                            validationErrors += EmailAddressValidationIssue(issue)
                        }
                    }
                }
            }

            // Reached when errors exist but every entry sat under an unhandled key, or the errors
            // object was empty.
            if (validationErrors.size < 1) {
                throw RuntimeException("CentralServerSignUp: validation failure: could_not_parse_response_errors")
            }
        } else {
            throw RuntimeException("CentralServerSignUp: validation failure: no_response_errors")
        }
        // Only reached with at least one issue, since the empty case threw above.
        throw ValidationException(validationErrors)
    } else {
        // Covers every code besides 200, 201 and 422, such as 500.
        throw RuntimeException("CentralServerSignUp: Unsupported response code ${responseCode}.")
    }
}
