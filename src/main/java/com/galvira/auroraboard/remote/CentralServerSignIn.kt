/*
 * Signs in by posting the user's credentials as JSON to the logins endpoint and turning the reply
 * into a Session or an exception. A 200 or 201 reply yields the token and user id from its login
 * object. A 422 reply has its per-field error messages mapped to short keys and wrapped as
 * username or password issues inside one ValidationException. Any other code, or a 422 with no
 * usable errors, raises RuntimeException.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.failure.ConcreteValidationIssue
import com.galvira.auroraboard.failure.PasswordValidationIssue
import com.galvira.auroraboard.failure.UsernameValidationIssue
import com.galvira.auroraboard.failure.ValidationException
import com.galvira.auroraboard.failure.ValidationIssue
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.SignInDetails
import com.galvira.auroraboard.net.APIServer

import org.json.JSONObject

fun centralServerSignIn(apiServer: APIServer, signInDetails: SignInDetails): Session {
    val username = signInDetails.username
    val password = signInDetails.password

    // Body
    val bodyObject = JSONObject()
    bodyObject.put("username", username)
    bodyObject.put("password", password)
    // The tou and pp fields are sent as the fixed string accepted on every call.
    bodyObject.put("tou", "accepted")
    bodyObject.put("pp", "accepted")

    val body = bodyObject.toString()

    // Try
    val (responseCode, responseBody) = apiServer.post("/v1/logins", null,"application/json", body)
    // The body is parsed before the code is checked, so a reply that is not a JSON object throws
    // from here whatever its code.
    val response = JSONObject(responseBody)

    // Validate response code
    if (responseCode == 200 || responseCode == 201) {
        val login = response.getJSONObject("login")
        return Session(login.getString("token"), login.getInt("user_id"))
    } else if (responseCode == 422) {
        val validationErrors = mutableSetOf<ValidationIssue>()
        if (response.has("errors")) {

            // Get keys
            val errors = response.getJSONObject("errors")
            val keys = errors.keys()
            while (keys.hasNext()) {
                val key = keys.next()

                // Get array
                val errorsInfoArray = errors.getJSONArray(key)

                // An empty array makes this range 0..-1, which runs no iterations and adds nothing
                // for that key.
                for (i in 0..errorsInfoArray.length() -1) {
                    // Get object
                    val errorInfo = errorsInfoArray.getJSONObject(i)

                    // Get message
                    var message = errorInfo.getString("message")
                    // Known server messages become short keys and any other message passes through
                    // unchanged. For example, "Incorrect password." under key password becomes a
                    // PasswordValidationIssue holding password_incorrect.
                    when (message) {
                        "Password is required." -> {message = "password_required"}
                        "Incorrect password." -> {message = "password_incorrect"}
                        "Username is required." -> {message = "username_required"}
                        "Unknown username." -> {message = "username_unknown"}
                    }

                    // Username
                    if (key == "username") {
                        val issue = ConcreteValidationIssue(message)
                        validationErrors += UsernameValidationIssue(issue)
                    }

                    // Password
                    else if (key == "password") {
                        val issue = ConcreteValidationIssue(message)
                        validationErrors += PasswordValidationIssue(issue)
                    }
                }
            }

            // Errors under keys other than username and password are skipped, so a reply holding
            // only such keys, or an empty errors object, ends here.
            if (validationErrors.size < 1) {
                throw RuntimeException("CentralServerSignIn: validation failure: could_not_parse_response_errors")
            }
        } else {
            throw RuntimeException("CentralServerSignIn: validation failure: no_response_errors")
        }
        throw ValidationException(validationErrors)
    } else {
        throw RuntimeException("CentralServerSignIn: Unsupported response code ${responseCode}.")
    }
}
