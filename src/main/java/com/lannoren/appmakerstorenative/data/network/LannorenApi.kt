/*
 * Declares the HTTP surface of the app's backend as a Retrofit 1 interface: each method maps one
 * endpoint, with its verb, path, query, form or body parameters, and the Gson type its reply is
 * parsed into. Most paths sit under a versioned native API prefix that has the app identifier
 * written into the literal. Gadget endpoints are further keyed by an added-widget id in the path.
 * Most take-away cart and payment calls also take an api_session_token, sent as a query or form
 * field depending on the endpoint. The methods return values directly instead of taking callbacks,
 * so each call blocks its thread until the reply arrives and reports failures by throwing
 * RetrofitError.
 */
package com.lannoren.appmakerstorenative.data.network

import com.lannoren.appmakerstorenative.data.entity.AppCredentials
import com.lannoren.appmakerstorenative.data.entity.CalendarDataModel
import com.lannoren.appmakerstorenative.data.entity.Captcha
import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse
import com.lannoren.appmakerstorenative.data.entity.EventsAllAttendsResponse
import com.lannoren.appmakerstorenative.data.entity.EventsCheckGuestStatusResponse
import com.lannoren.appmakerstorenative.data.entity.EventsRefuseAttendResponse
import com.lannoren.appmakerstorenative.data.entity.PromoCarts
import com.lannoren.appmakerstorenative.data.entity.RequestAccessModel
import com.lannoren.appmakerstorenative.data.entity.SearchItem
import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartEntity
import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartResponse
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrdersResponse
import com.lannoren.appmakerstorenative.data.entity.TakeAwayUpdateCartEntity
import com.lannoren.appmakerstorenative.data.entity.login.LoginModel
import com.lannoren.appmakerstorenative.data.entity.login.SignUpModel
import com.lannoren.appmakerstorenative.data.entity.login.SocialModel
import com.lannoren.appmakerstorenative.data.entity.program.FormResult
import com.lannoren.appmakerstorenative.data.entity.program.Participation
import com.lannoren.appmakerstorenative.data.entity.program.Program
import com.lannoren.appmakerstorenative.data.entity.rpc.JsonRpcRequest
import com.lannoren.appmakerstorenative.data.entity.rpc.JsonRpcResponse
import com.lannoren.appmakerstorenative.data.gadget_item.RealmAparatItem
import com.lannoren.appmakerstorenative.data.gadget_item.RealmEventsItem
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem
import com.lannoren.appmakerstorenative.data.network.request.CreateEmailListItemRequest
import com.lannoren.appmakerstorenative.data.realm.AppPublishData
import com.lannoren.appmakerstorenative.data.realm.Country
import com.lannoren.appmakerstorenative.data.realm.InfoRating
import com.lannoren.appmakerstorenative.data.realm.RealmAppContent
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.data.realm.RealmPromoContent
import com.lannoren.appmakerstorenative.data.realm.TakeAwayTabsGadgetItems
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.gadgets.booking.BookingDayJson
import com.lannoren.appmakerstorenative.gadgets.forecast.model.ForecastItem
import com.lannoren.appmakerstorenative.gadgets.stamp.StampResponse
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayGadgetItemWrapper
import com.lannoren.appmakerstorenative.gadgets.take_away.payment.TakeAwayPaymentFragment
import com.lannoren.appmakerstorenative.gadgets.twitter.realm.TwitterResponse
import com.google.gson.JsonObject

import retrofit.http.Body
import retrofit.http.DELETE
import retrofit.http.Field
import retrofit.http.FieldMap
import retrofit.http.FormUrlEncoded
import retrofit.http.GET
import retrofit.http.Headers
import retrofit.http.POST
import retrofit.http.PUT
import retrofit.http.Path
import retrofit.http.Query
import retrofit.http.QueryMap
import retrofit.mime.MultipartTypedOutput

/**
 * Retrofit builds a runtime proxy for this interface, and the leading-slash paths resolve against
 * whatever endpoint that adapter is given. Annotation values must be compile-time literals, so the
 * companion's APP_UID and API_VERSION are not what fills these paths. Changing the app id or API
 * version means editing every path string as well as the constants.
 */
interface LannorenApi {

    @POST("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/stamp/clear.json")
    fun clearStamp(@Path("added-widget-id") addedWidgetId: Long, @Query("stamp_data_id") id : Long?, @Query("session_id") sessionId : String?, @Body body: JsonObject): StampResponse.StampCreate

    /**
     * The Void return means no parsed payload reaches the caller, so only a thrown error tells
     * failure apart from success. requestNewSmsCode posts to the sibling confirm.json path.
     */
    @POST("/native/api/v17/apps/YOUR_APP_UID/end_users/me/confirm/sms.json")
    fun confirmUserSms(@Body body: JsonObject): Void

    /**
     * The body is a free-form JsonObject, so its keys are not checked at compile time. A missing
     * or misspelt field only shows up as an error thrown from this call.
     */
    @Headers("Accept: application/json", "Content-type: application/json")
    @POST("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/booking/create.json")
    fun createBooking(@Path("added-widget-id") addedWidgetId: Long, @Body body: JsonObject): Void

    /**
     * Here stamp_data_id is a non-null Long and is always sent, while a null session_id is
     * dropped. For example, id 42 with a null session gives create.json?stamp_data_id=42.
     */
    @POST("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/stamp/create.json")
    fun createStamp(@Path("added-widget-id") addedWidgetId: Long, @Query("stamp_data_id") id : Long, @Query("session_id") sessionId : String?, @Body body: JsonObject): StampResponse.StampCreate

    /**
     * Uses PUT on the me resource, while resetPassword and restorePassword use POST; all three
     * carry untyped JSON bodies.
     */
    @PUT("/native/api/v17/apps/YOUR_APP_UID/end_users/me/change_password.json")
    fun changePassword(@Body body: JsonObject): Void

    /**
     * Signup and endUserUpdate both send a SignUpModel and both parse the reply into RealmUser.
     */
    @POST("/native/api/v17/apps/YOUR_APP_UID/end_users/signup.json")
    fun endUserSignUp(@Body loginModel: SignUpModel): RealmUser

    /**
     * Same reply type as signup, but the request body is the narrower LoginModel.
     */
    @POST("/native/api/v17/apps/YOUR_APP_UID/end_users/signin.json")
    fun endUserLogin(@Body loginModel: LoginModel): RealmUser

    /**
     * Updates the current user with a PUT, reusing the signup body type.
     */
    @PUT("/native/api/v17/apps/YOUR_APP_UID/end_users/me/update.json")
    fun endUserUpdate(@Body loginModel: SignUpModel): RealmUser

    /**
     * Takes no arguments, so which user "me" resolves to is decided by state outside this method's
     * parameters.
     */
    @GET("/native/api/v17/apps/YOUR_APP_UID/end_users/me.json")
    fun getLoginUserItem(): RealmUser

    @GET("/native/api/v17/apps/YOUR_APP_UID/gadgets/{gadget-id}.json")
    fun getGadget(@Path("gadget-id") id: Long, @QueryMap fields: Map<String, String>?): RealmGadget

    /**
     * Both query values are optional and omitted when null. A call with two nulls requests the app
     * resource with no query string at all.
     */
    @GET("/native/api/v17/apps/YOUR_APP_UID.json")
    fun getAppContent(@Query("session_id") sessionId: String?, @Query("added_widget_ids") ids: String?): RealmAppContent

    /**
     * Paged item listing for one take-away widget. Every filter is nullable and dropped when null,
     * so category, search, scope and paging combine freely. Example: (5, 12, 2, 20, null, null,
     * null) requests gadgets/5/take_away/datas.json?category_id=12&page=2&per_page=20. The load
     * parameter is bound to the argument named offline.
     */
    @GET("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/take_away/datas.json")
    fun getTakeAwayGadgetItems(@Path("added-widget-id") id: Long,
                               @Query("category_id") categoryId: Long?,
                               @Query("page") page: Int?,
                               @Query("per_page") perPage: Int?,
                               @Query("search[text]") searchText: String?,
                               @Query("scope") scope: String?,
                               @Query("load") offline: String?): TakeAwayGadgetItemWrapper

    /**
     * This overload has no widget id and hits a separate app-wide search path. Kotlin picks
     * between the two overloads by argument count and types, and both parse into
     * TakeAwayGadgetItemWrapper.
     */
    @GET("/native/api/v17/apps/YOUR_APP_UID/ta_datas_search.json")
    fun getTakeAwayGadgetItems(@Query("page") page: Int?,
                               @Query("per_page") perPage: Int?,
                               @Query("search[text]") searchText: String?): TakeAwayGadgetItemWrapper

    /**
     * The next-or-prev argument is substituted into the path as given, after URL encoding. For
     * example, category 3 with "next" ends the path in categories/3/next.json. per_page is
     * optional.
     */
    @GET("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/take_away/categories/{category-id}/{next-or-prev}.json")
    fun getTakeAwayNextCategoryItems(@Path("added-widget-id") id: Long, @Path("category-id") categoryId: Long, @Path("next-or-prev") next: String, @Query("per_page") perPage: Int?): RealmTakeAwayItem

    /**
     * A single category is parsed into RealmTakeAwayItem, the same type the item endpoints return.
     */
    @GET("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/take_away/categories/{category-id}.json")
    fun getTakeAwaCategoryById(@Path("added-widget-id") id: Long, @Path("category-id") categoryId: Long): RealmTakeAwayItem

    @GET("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/take_away/tabs.json")
    fun getTakeAwayTabsItems(@Path("added-widget-id") id: Long): TakeAwayTabsGadgetItems

    /**
     * Same URL and verb as getInformationGadgetItem. Only the Gson target type differs, so calling
     * the wrong one for a widget parses the reply into the wrong model even though the request is
     * identical.
     */
    @GET("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/datas/{item-id}.json")
    fun getTakeAwayGadgetItem(@Path("added-widget-id") id: Long, @Path("item-id") itemId: Long): RealmTakeAwayItem

    @GET("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/datas/{item-id}.json")
    fun getInformationGadgetItem(@Path("added-widget-id") id: Long, @Path("item-id") itemId: Long): RealmInformationItem

    /**
     * Item-level counterpart of getTakeAwayNextCategoryItems. The direction string becomes the
     * last path segment before .json.
     */
    @GET("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/take_away/datas/{item-id}/{next-or-prev}.json")
    fun getTakeAwayNextItem(@Path("added-widget-id") id: Long, @Path("item-id") itemId: Long, @Path("next-or-prev") next: String): RealmTakeAwayItem

    /**
     * The bracketed field name nests the address under email_data in the form body. A null email
     * is not sent, which leaves the form empty.
     */
    @POST("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/email/datas.json")
    @FormUrlEncoded
    fun createEmailListItem(@Path("added-widget-id") id: Long, @Field("email_data[email]") email: String?): Void

    /**
     * Rating is created under a specific information item, so both the widget id and the item id
     * must be known first.
     */
    @POST("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/information/{item-id}/ratings/create.json")
    fun createRating(@Path("added-widget-id") id: Long, @Path("item-id") itemId: Long, @Body body: JsonObject): InfoRating

    /**
     * Creates an information item from untyped JSON. The reply is the stored item, which carries
     * the id that the update endpoints need.
     */
    @POST("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/information.json")
    fun createInformationItem(@Path("added-widget-id") id: Long, @Body body: JsonObject): RealmInformationItem

    @POST("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/guestlist.json")
    fun createEventsItem(@Path("added-widget-id") id: Long, @Body body: JsonObject): RealmEventsItem

    /**
     * Shares its URL and POST with updateInformationItem. This variant sends a multipart body so a
     * file part can travel with the fields, while the other sends JSON. The guestlist pair below
     * follows the same split but uses PUT.
     */
    @POST("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/information/{item-id}/update.json")
    fun updateInformationItemImage(@Path("added-widget-id") id: Long, @Path("item-id") itemId: Long, @Body body: MultipartTypedOutput): RealmInformationItem

    @POST("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/information/{item-id}/update.json")
    fun updateInformationItem(@Path("added-widget-id") id: Long, @Path("item-id") itemId: Long, @Body body: JsonObject): RealmInformationItem

    /**
     * Multipart twin of updateEventsItem on the same guestlist item URL.
     */
    @PUT("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/guestlist/{item-id}.json")
    fun updateEventsItemImage(@Path("added-widget-id") id: Long, @Path("item-id") itemId: Long, @Body body: MultipartTypedOutput): RealmEventsItem

    @PUT("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/guestlist/{item-id}.json")
    fun updateEventsItem(@Path("added-widget-id") id: Long, @Path("item-id") itemId: Long, @Body body: JsonObject): RealmEventsItem

    /**
     * Each FieldMap entry becomes one form field, so the map keys must already be the server's
     * field names.
     */
    @POST("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/form_editor/create_result.json")
    @FormUrlEncoded
    fun formEditorSendRequest(@Path("added-widget-id") id: Long, @FieldMap fields: Map<String, String>?): Void

    /**
     * Two ids are in play: the widget id in the gadgets segment and the channel id in the aparat
     * segment.
     */
    @GET("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/aparat/channel/{id}.json")
    fun getAparatVideos(@Path("added-widget-id") addedWidgetId: Long, @Path("id") id : Long): RealmAparatItem.RealmAparatItemsWrapper

    /**
     * uuid is optional and omitted when null; eventId selects the event whose attendees are
     * listed.
     */
    @GET("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/events/{eventId}/attends.json")
    fun eventsAllAttends(@Path("added-widget-id") addedWidgetId: Long, @Path("eventId") eventId: Long, @Query("uuid") uuid: String?): EventsAllAttendsResponse

    /**
     * The request id travels as the query parameter "id" rather than in the path, and a null uuid
     * is left out.
     */
    @GET("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/events/check_status.json")
    fun eventsCheckGuestStatus(@Path("added-widget-id") addedWidgetId: Long, @Query("id") requestId: Long, @Query("uuid") uuid: String?): EventsCheckGuestStatusResponse.EventsCheckGuestStatusResponseList

    /**
     * Both form fields are nullable, and Retrofit skips a null field, so a call with a null id
     * posts only the uuid.
     */
    @POST("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/events/refuse.json")
    @FormUrlEncoded
    fun eventsRefusedAttend(@Path("added-widget-id") addedWidgetId: Long, @Field("id") requestId: Long?, @Field("uuid") uuid: String?): EventsRefuseAttendResponse

    /**
     * Attendee fields come from a FieldMap, so their names are fixed by the caller. This path has
     * no .json suffix, unlike the other events routes.
     */
    @POST("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/events/create")
    @FormUrlEncoded
    fun eventsCreateAttendee(@Path("added-widget-id") addedWidgetId: Long, @FieldMap fields: Map<String, String>?): Void

    /**
     * The provider name fills the path segment, and the reply is parsed into the same SocialModel
     * type that was sent.
     */
    @PUT("/native/api/v17/apps/YOUR_APP_UID/end_users/authentications/link/{provider}.json")
    fun linkEndUserAuthentication(@Path("provider") name: String, @Body socialModel: SocialModel): SocialModel

    /**
     * DELETE sends no body here; only the provider name selects the link to remove.
     */
    @DELETE("/native/api/v17/apps/YOUR_APP_UID/end_users/authentications/unlink/{provider}.json")
    fun unlinkEndUserAuthentication(@Path("provider") name: String): SocialModel

    /**
     * Not under the app prefix. Coordinates are passed as strings, and any null value, including
     * the locale, is dropped from the query.
     */
    @GET("/native/api/v17/forecast/ten_days.json")
    fun getForecastItem(@Query("latitude") latitude: String?, @Query("longitude") longitude: String?, @Query("locale") locale: String?): ForecastItem

    /**
     * Returns a raw JsonObject, so callers must read the keys they need themselves.
     */
    @GET("/native/api/v17/apps/YOUR_APP_UID/end_users/me/check.json")
    fun isUserExists(): JsonObject

    /**
     * Listing and creating delivery locations share one path and differ only by verb.
     */
    @GET("/native/api/v17/apps/YOUR_APP_UID/end_users/locations.json")
    fun getDeliveryLocations(): DeliveryLocation.DeliveryLocationList

    @POST("/native/api/v17/apps/YOUR_APP_UID/end_users/locations.json")
    fun createDeliveryLocation(@Body deliveryLocation: JsonObject): DeliveryLocation

    /**
     * Update and remove address a location by id, and both reply with a single DeliveryLocation.
     */
    @PUT("/native/api/v17/apps/YOUR_APP_UID/end_users/locations/{id}.json")
    fun updateDeliveryLocation(@Path("id") id: Long, @Body deliveryLocation: JsonObject): DeliveryLocation

    @DELETE("/native/api/v17/apps/YOUR_APP_UID/end_users/locations/{id}.json")
    fun removeDeliveryLocation(@Path("id") id: Long): DeliveryLocation

    /**
     * resetPassword and restorePassword are separate POST routes, and both bodies are untyped
     * JSON.
     */
    @POST("/native/api/v17/apps/YOUR_APP_UID/end_users/reset_password.json")
    fun resetPassword(@Body body: JsonObject): Void

    @POST("/native/api/v17/apps/YOUR_APP_UID/end_users/forgot_password.json")
    fun restorePassword(@Body body: JsonObject): Void

    /**
     * Country list is global, not scoped to this app.
     */
    @GET("/native/api/v17/countries.json")
    fun getCountryItems(): Country.CountryList

    @POST("/native/api/v17/apps/YOUR_APP_UID/end_users/me/confirm.json")
    fun requestNewSmsCode(@Body body: JsonObject): Void

    /**
     * The period fills a path segment, so its text must form a valid route.
     */
    @GET("/native/api/v17/apps/YOUR_APP_UID/end_users/orders/period/{period}.json")
    fun getOrderHistory(@Path("period") period: String?): TakeAwayOrdersResponse

    /**
     * Promo-menu methods
     */

    @GET("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/promo/datas.json")
    fun getPromoContent(@Path("added-widget-id") id: Long): RealmPromoContent

    /**
     * Reads the promo cart; the session token is optional and omitted when null.
     */
    @GET("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/promo/carts.json")
    fun promoShowCartItems(@Path("added-widget-id") id: Long, @Query("api_session_token") apiSessionToken: String?): PromoCarts


    /**
     * Take Away methods
     */
    @Headers("Accept: application/json", "Content-type: application/json")
    @POST("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/take_away/cart/items.json")
    fun takeAwayAddToCart(@Path("added-widget-id") id: Long, @Body request: TakeAwayAddToCartEntity): TakeAwayAddToCartResponse

    /**
     * Adds one product by id in the path, reusing the request entity and response type of the full
     * add-to-cart call.
     */
    @POST("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/take_away/cart/products/{product-id}/add.json")
    fun takeAwayAddToCartFast( @Path("added-widget-id") id: Long,
                               @Path("product-id") productId: Long,
                               @Body request: TakeAwayAddToCartEntity): TakeAwayAddToCartResponse

    /**
     * DELETE carries no body, so the session token goes in the query string instead.
     */
    @DELETE("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/take_away/cart/products/{product-id}/remove.json")
    fun takeAwayRemoveFromCartFast(@Path("added-widget-id") id: Long,
                                   @Path("product-id") productId: Long,
                                   @Query("api_session_token") apiSessionToken: String?): TakeAwayAddToCartResponse

    /**
     * The item-type string picks the kind of cart entry being removed, and the reply is parsed as
     * ErrorResponse.
     */
    @Headers("Accept: application/json", "Content-type: application/json")
    @DELETE("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/take_away/cart/{item-type}/{item-id}.json")
    fun takeAwayRemoveItemFromCart(@Path("added-widget-id") id: Long, @Path("item-type") itemType: String, @Path("item-id") itemId: Long, @Query("api_session_token") apiSessionToken: String?): ErrorResponse

    /**
     * Current cart contents for the widget, parsed as TakeAwayOrder.
     */
    @GET("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/take_away/cart.json")
    fun takeAwayShowCartItems(@Path("added-widget-id") id: Long, @Query("api_session_token") apiSessionToken: String?): TakeAwayOrder

    /**
     * The whole update travels in TakeAwayUpdateCartEntity; the Void return yields no cart, so
     * callers must re-read it with takeAwayShowCartItems to see the result.
     */
    @PUT("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/take_away/cart.json")
    fun takeAwayUpdateCartItems(@Path("added-widget-id") id: Long,
                             @Body updateCart: TakeAwayUpdateCartEntity): Void

    /**
     * Rebuilds a cart from a past order id and returns the resulting TakeAwayOrder.
     */
    @POST("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/take_away/orders/{order-id}/reorder.json")
    fun takeAwayReorder(@Path("added-widget-id") id: Long, @Path("order-id") orderId: Long, @Body jsonObject: JsonObject): TakeAwayOrder

    /**
     * The payment and confirmation calls from here on send the session token as a form field
     * rather than a query parameter, and each reply is parsed as ErrorResponse.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/take_away/cart/confirm.json")
    fun takeAwayConfirmPaypalOrder(@Path("added-widget-id") id: Long, @Field("identifier") paypalIdentifier: String?, @Field("api_session_token") apiSessionToken: String?) : ErrorResponse


    /**
     * The Stripe token and the session token both travel as form fields; a null value is left out
     * of the form.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/take_away/cart/purchase/stripe.json")
    fun takeAwayStripePurchase(@Path("added-widget-id") id: Long, @Field("stripe_token") stripeToken: String?, @Field("api_session_token") apiSessionToken: String?) : ErrorResponse


    /**
     * Only the session token is sent; everything else about the purchase is taken from the
     * server-side cart.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/take_away/cart/purchase/points.json")
    fun takeAwayPointsPurchase(@Path("added-widget-id") id: Long, @Field("api_session_token") apiSessionToken: String?) : ErrorResponse


    /**
     * Same shape as the points purchase, posted to the invoice route.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/take_away/cart/request_invoice.json")
    fun takeAwayRequestInvoice(@Path("added-widget-id") id: Long, @Field("api_session_token") apiSessionToken: String?) : ErrorResponse

    /**
     * GET with the token in the query. The return type is nullable, so callers must handle a null
     * result.
     */
    @GET("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/take_away/cart/midtrans/token.json")
    fun takeAwayGetMidtransToken(@Path("added-widget-id") id: Long, @Query("api_session_token") sessionToken: String?) : TakeAwayPaymentFragment.MidtransResponse?

    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/take_away/cart/process.json")
    fun takeAwayProcessOrder(@Path("added-widget-id") id: Long, @FieldMap fields: Map<String, String>) : ErrorResponse

    /**
     * Sends a typed RequestAccessModel as JSON and reads the reply as ErrorResponse.
     */
    @Headers("Accept: application/json", "Content-type: application/json")
    @POST("/native/api/v17/apps/YOUR_APP_UID/end_users/request_access.json")
    fun requestAccess(@Body requestAccessModel: RequestAccessModel): ErrorResponse

    /**
     * App-level reads below take no arguments; the app id is already in each path.
     */
    @GET("/native/api/v17/apps/YOUR_APP_UID/credentials.json")
    fun getAppCredentials() : AppCredentials

    @GET("/native/api/v17/apps/YOUR_APP_UID/publish_datas/android.json")
    fun getAppPublishData() : AppPublishData

    @GET("/native/api/v17/apps/YOUR_APP_UID/status.json")
    fun getAppStatusRequest() : RealmAppStatus

    /**
     * Stamp items are read per widget with an optional session id, the same parameter the create
     * and clear calls send.
     */
    @GET("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/stamp/items.json")
    fun getStampItems(@Path("added-widget-id") id: Long, @Query("session_id") sessionId: String?): StampResponse

    /**
     * Served outside the native API prefix; the token query is dropped when null.
     */
    @GET("/api_captcha/new.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun getCaptcha(@Query("api_session_token") apiSessionToken: String?): Captcha

    /**
     * Year, month and day are each optional and omitted when null, so a partial date yields a
     * shorter query.
     */
    @GET("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/booking/day.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun getBooking(@Path("added-widget-id") id: Long, @Query("year") year: Int?, @Query("month") month: Int?, @Query("day") day: Int?): BookingDayJson

    /**
     * Program methods
     */

    @GET("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/program/datas.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun getPrograms(@Path("added-widget-id") id: Long): Program.ProgramsList

    /**
     * Lists participations for the widget; a single one is fetched by id below.
     */
    @GET("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/program/participations.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun getProgramParticipations(@Path("added-widget-id") id: Long): Participation.ParticipationsList

    /**
     * The path argument is nullable even though it fills a path segment, and its parameter name
     * differs from the placeholder it binds to.
     */
    @GET("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/program/participations/{participation_id}.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun getProgramParticipation(@Path("added-widget-id") id: Long, @Path("participation_id") program_id: Long?): Participation

    /**
     * The optional code is sent only when non-null; getProgramByCode finds a program by the code
     * alone.
     */
    @GET("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/program/datas/{program_data_id}.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun getProgramDetails(@Path("added-widget-id") id: Long, @Path("program_data_id") program_id: Long, @Query("code") code: String?): Program

    /**
     * The argument named programId is sent as the code query parameter.
     */
    @GET("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/program/datas/by_code.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun getProgramByCode(@Path("added-widget-id") id: Long, @Query("code") programId: String?): Program

    /**
     * saveProgramStep (PUT save_form) and sendProgramFormResultsToUser (POST send_form) share the
     * same participation and step prefix; only the save returns a FormResult.
     */
    @PUT("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/program/participations/{participation_id}/steps/{step_id}/save_form.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun saveProgramStep(@Path("added-widget-id") id: Long, @Path("participation_id") participation_id: Long,@Path("step_id") step_id: Long, @Body body: JsonObject): FormResult

    @POST("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/program/participations/{participation_id}/steps/{step_id}/send_form.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun sendProgramFormResultsToUser(@Path("added-widget-id") id: Long, @Path("participation_id") participation_id: Long,@Path("step_id") step_id: Long, @Body body: JsonObject): Void

    /**
     * my_list is a fixed segment at the same depth as a program id in getProgramDetails.
     */
    @GET("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/program/datas/my_list.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun getUserPrograms(@Path("added-widget-id") id: Long): Program.ProgramsList

    /**
     * Advancing a program is a PUT on the program data id, and the reply is the updated
     * Participation.
     */
    @PUT("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/program/datas/{program_data_id}/next_step.json")
    @Headers("Accept: application/json", "Content-type: application/json")
    fun moveProgramToNextStep(@Path("added-widget-id") id: Long, @Path("program_data_id") program_id: Long, @Body body: JsonObject): Participation

    /**
     * Twitter methods
     */

    @GET("/proxy/twitter")
    fun getTwitterItemResponseList(@Query("twitter_api[path]") getTweets: String?, @Query("twitter_api[params][screen_name]") screenName: String?): TwitterResponse.TwitterResponseList

    /**
     * Calendar methods
     */

    @Headers("Accept: application/json", "Content-type: application/json")
    @GET("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/calendar/datas/{calendar-data-id}.json")
    fun calendarGetData(@Path("added-widget-id") id: Long, @Path("calendar-data-id") calendarDataId: Long): CalendarDataModel.CalendarData

    /**
     * Both date bounds are optional and dropped when null; their string format is whatever the
     * caller passes.
     */
    @Headers("Accept: application/json", "Content-type: application/json")
    @GET("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/calendar/datas.json")
    fun calendarListData(@Path("added-widget-id") id: Long, @Query("search[start_at]") startDate: String?, @Query("search[end_at]") endDate: String?): CalendarDataModel.CalendarDataList

    /**
     * Create and edit send the typed CalendarDataModel and read back a single CalendarData.
     */
    @Headers("Accept: application/json", "Content-type: application/json")
    @POST("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/calendar/datas.json")
    fun calendarCreateData(@Path("added-widget-id") id: Long, @Body calendarDataModel: CalendarDataModel): CalendarDataModel.CalendarData

    /**
     * The calendar id is a String here but a Long in calendarGetData; both are written into the
     * path as text. The body's position among the arguments does not matter to Retrofit.
     */
    @Headers("Accept: application/json", "Content-type: application/json")
    @PUT("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/calendar/datas/{calendar-data-id}.json")
    fun calendarEditData(@Path("added-widget-id") id: Long, @Body calendarDataModel: CalendarDataModel, @Path("calendar-data-id") calendarDataId: String): CalendarDataModel.CalendarData

    /**
     * The id is nullable even though it fills a path segment.
     */
    @Headers("Accept: application/json", "Content-type: application/json")
    @DELETE("/native/api/v17/apps/YOUR_APP_UID/gadgets/{added-widget-id}/calendar/datas/{calendar-data-id}.json")
    fun calendarRemoveData(@Path("added-widget-id") id: Long, @Path("calendar-data-id") calendarDataId: String?): Void

    /**
     * App-wide search, not scoped to a widget; the text goes under the bracketed q key.
     */
    @Headers("Accept: application/json", "Content-type: application/json")
    @GET("/native/api/v17/apps/YOUR_APP_UID/datas_search.json")
    fun getSearchItems(@Query("q[text]") searchText: String?): SearchItem.SearchItemsList

    /**
     * Posts a JSON-RPC envelope to a route outside the native API prefix and parses the JSON-RPC
     * reply.
     */
    @POST("/pm_api/gcm_registration")
    fun registerForPushes(@Body jsonRpcEntity: JsonRpcRequest): JsonRpcResponse

    /**
     * Shared URL parts and identifiers for code that builds addresses outside this interface.
     */
    companion object {
        /**
         * Declared as a plain val rather than const, so it cannot be used in annotations or other
         * constant expressions.
         */
        val BASE_HTTPS_URL = "https://builder.example"
        const val BASE_URL = "http://portal.storefront.example"
        const val APP_UID = "YOUR_APP_UID"
        /**
         * Built at compile time from BASE_URL, the fixed appm segment and APP_UID joined by
         * slashes, since every part is const.
         */
        const val BASE_APPM_DOMAIN = "$BASE_URL/appm/$APP_UID"
        /**
         * Matches the v17 segment written into every path, but those literals do not read this
         * constant.
         */
        const val API_VERSION = 17
    }

}
