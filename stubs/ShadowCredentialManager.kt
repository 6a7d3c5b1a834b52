// Stands in for Google sign-in (a sign-in service): Robolectric has no shadow of the framework CredentialManager,
// so this one answers getCredential with a Google ID token credential for the account set in the system
// properties "stub.google.email" / "stub.google.name" (sub = the email), or with "no credential" when none is set.
package stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = android.credentials.CredentialManager::class, minSdk = 34)
class ShadowCredentialManager {
    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>
    ) {
        val email = System.getProperty("stub.google.email")
        if (email.isNullOrBlank()) {
            executor.execute { callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account")) }
            return
        }
        val name = System.getProperty("stub.google.name") ?: email.substringBefore('@')
        // Unsigned JWT-shaped token: header.payload.signature, each base64url
        val claims = JsonObject(mapOf("iss" to "https://accounts.google.com", "sub" to email, "email" to email, "name" to name)
            .mapValues { JsonPrimitive(it.value) })
        val token = listOf("""{"alg":"none","typ":"JWT"}""", claims.toString(), "stub")
            .joinToString(".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) }
        val data = GoogleIdTokenCredential.Builder().setId(email).setIdToken(token).setDisplayName(name).build().data
        executor.execute {
            callback.onResult(GetCredentialResponse(Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data)))
        }
    }
}
