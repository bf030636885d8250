package cz.jalmevel.cityguide.preparator

import androidx.lifecycle.LiveData
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import cz.jalmevel.cityguide.App
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.api.LiveDataCallAdapterFactory
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Clients of the city's editor and SMS registration servers. Each access builds its client from
 * App.config.clientBaseUrl, so a changed URL is used from the next call on.
 */
object CityguideClient {

    /**
     * KotlinJsonAdapterFactory maps Kotlin properties by name, so the JSON keys must match the
     * property names, e.g. attribute_type.
     */
    val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    /**
     * One OkHttpClient is shared by every Retrofit instance, so they all share its connection
     * pool.
     */
    private val httpClient = OkHttpClient()

    /**
     * A new Retrofit and a new proxy are built on every access. Keep the instance for a series of
     * calls instead of reading this again.
     */
    val editorInstance: EditorApi
        get() = retrofit().create(EditorApi::class.java)

    val smsRegistrationInstance: SMSRegistrationApi
        get() = retrofit().create(SMSRegistrationApi::class.java)

    /**
     * baseUrl throws when the URL is not valid or does not end in "/". The LiveData adapter serves
     * EditorApi; the SMS API returns plain Calls.
     */
    private fun retrofit(): Retrofit = Retrofit.Builder()
        .baseUrl(App.config.clientBaseUrl)
        .client(httpClient)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .addCallAdapterFactory(LiveDataCallAdapterFactory())
        .build()
}

/**
 * The editor API, paths relative to the client base URL (`user` is the OneSignal id):
 * - `GET editor/sections/{slug}/items?user=` the items of the section that the user created
 * - `POST editor/sections/{slug}/items` creates an item; its creator is `data.oneSignalID`
 * - `PUT editor/items/{id}?user=` replaces the item; only its creator may
 * - `POST editor/items/{id}/sell_status?user=&status=` sets its SELL_STATUS attribute; only its creator may
 *
 * Refusals come back as HTTP 200 with `errorCode` and `message` in the body.
 */
interface EditorApi {

    /**
     * HTTP success does not mean the request was accepted; check errorCode in the body.
     */
    @GET("editor/sections/{slug}/items")
    fun getItems(@Path("slug") slug: String, @Query("user") oneSignalId: String): LiveData<ApiResponse<EditorListResponse>>

    @POST("editor/items/{id}/sell_status")
    fun changeSellStatus(
        @Path("id") id: Int,
        @Query("user") oneSignalId: String,
        @Query("status") status: Int
    ): LiveData<ApiResponse<EditorSingleItemResponse>>

    /**
     * There is no user query here; the creator is taken from data.oneSignalID.
     */
    @POST("editor/sections/{slug}/items")
    fun createItem(
        @Path("slug") sectionSlug: String,
        @Body data: EditorItemRequestContainer
    ): LiveData<ApiResponse<EditorSingleItemResponse>>

    @PUT("editor/items/{id}")
    fun updateItem(
        @Path("id") id: Int,
        @Query("user") oneSignalId: String,
        @Body data: EditorItemRequestContainer
    ): LiveData<ApiResponse<EditorSingleItemResponse>>
}

/**
 * The SMS registration API, paths relative to the client base URL: `GET sms/topics`,
 * `POST sms/register`, `POST sms/verify`, `POST sms/logout`. Refusals come back as HTTP 200 with
 * `errorCode`, `message` and `description` in the body.
 */
interface SMSRegistrationApi {

    /**
     * Each Call runs once, with execute or enqueue; clone it to send it again.
     */
    @GET("sms/topics")
    fun topics(): Call<SMSRegistrationTopics>

    @POST("sms/register")
    fun register(@Body request: SMSRegistrationReq): Call<SMSRegistrationResp>

    @POST("sms/verify")
    fun verifyCode(@Body request: CodeVerifyReq): Call<SMSRegistrationResp>

    @POST("sms/logout")
    fun logout(@Body request: CodeVerifyReq): Call<SMSRegistrationError>
}
