/*
 * Covers token refresh around authenticated calls. When a call answers with an expired-token
 * error, auth/refresh is called with the refresh token, the new access token is stored, and the
 * call is repeated. listAnswer accepts only access-2, so a successful answer proves the retry used
 * the refreshed token. Requests go through MainActivity's inbox in one test and through the
 * synchronous list helper in the others.
 */
package com.tallavex.genie

import androidx.recyclerview.widget.RecyclerView
import com.tallavex.genie.activities.MainActivity
import com.tallavex.genie.helpers.Preferences
import com.tallavex.genie.services.APIMain
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class SessionTest : AppTest() {
    /**
     * Only the refreshed token access-2 gets the fixture; any other header gets the given expired
     * response.
     */
    private fun listAnswer(expired: MockResponse): (RecordedRequest) -> MockResponse = { request ->
        if (request.getHeader("Authorization") == "Bearer access-2") json(fixture("general_list")) else expired
    }

    /**
     * Reads the stored token at call time, so each call reflects the latest refresh.
     */
    private fun list() = APIMain.require().generalServices.list(Preferences.getAccessToken(app), 1).execute()

    @Test
    fun expiredTokenIsRefreshedAndTheInboxLoads() {
        loggedIn()
        route("auth/refresh") { json("""{"access_token":"access-2"}""") }
        route("general/list", listAnswer(json("""{"msg":"token_expired"}""", 401)))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val rows = main.findViewById<RecyclerView>(R.id.rl_inbox)
        assertTrue(waitUntil { (rows.adapter?.itemCount ?: 0) > 0 })
        // The old token comes first and the retry with the refreshed token second.
        assertEquals(listOf("Bearer access-1", "Bearer access-2"), requestsTo("general/list").map { it.getHeader("Authorization") })
        assertEquals("Bearer refresh-1", requestsTo("auth/refresh").single().getHeader("Authorization"))
        assertEquals("Bearer access-2", Preferences.getAccessToken(app))
    }

    @Test
    fun expiredServerErrorIsRefreshedAndRetried() {
        loggedIn()
        route("auth/refresh") { json("""{"access_token":"access-2"}""") }
        // A 500 whose error says the signature has expired is handled like the 401 expiry.
        route("general/list", listAnswer(json("""{"error":"Signature has expired"}""", 500)))
        assertEquals(200, list().code())
        assertEquals("Bearer access-2", Preferences.getAccessToken(app))

        // a plain server error is given back as it is, without a refresh
        route("general/list") { json("""{"error":"database down"}""", 500) }
        // The 500 reaches the caller unchanged, and the refresh count stays at one from the
        // earlier call.
        assertEquals(500, list().code())
        assertEquals(1, requestsTo("auth/refresh").size)
    }

    @Test
    fun refreshGivesUpAfterTwoTriesOrWhenItFails() {
        loggedIn()
        route("auth/refresh") { json("""{"access_token":"access-3"}""") }
        route("general/list") { json("""{"msg":"token_expired"}""", 401) }
        // The list stays 401 even with access-3, so one refresh and one retry are made before the
        // 401 is returned.
        assertEquals(401, list().code())
        assertEquals(1, requestsTo("auth/refresh").size)
        assertEquals(2, requestsTo("general/list").size)

        Api.requests.clear()
        // When the refresh itself is refused, the list is sent once and the stored token stays
        // access-3.
        route("auth/refresh") { json("""{"msg":"token_expired"}""", 401) }
        assertEquals(401, list().code())
        assertEquals(1, requestsTo("general/list").size)
        assertEquals("Bearer access-3", Preferences.getAccessToken(app))
    }
}
