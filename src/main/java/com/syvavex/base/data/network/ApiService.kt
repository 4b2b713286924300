/*
 * Declares the HTTP endpoints the app calls, as a Retrofit interface whose methods each build one
 * request from their arguments and return an unsent Call that runs only once the caller executes
 * or enqueues it. Paths are relative, resolved against the base URL of the Retrofit instance that
 * creates the interface, and are named by constants in the companion object. Most methods send GET
 * query strings and a few send multipart POST forms. Bodies are turned into the declared model
 * types by the converter Retrofit was built with, except where a method returns a raw
 * ResponseBody.
 */
package com.syvavex.base.data.network

import com.syvavex.base.data.model.GameConfigResponse
import com.syvavex.base.data.model.ReplyList
import com.syvavex.base.data.model.SendCodeResponce
import com.syvavex.base.data.model.TopicList
import com.syvavex.base.data.model.account.AccountInfo
import com.syvavex.base.data.model.account.AccountResponse
import com.syvavex.base.data.model.challenge.ChallengeCanCreate
import com.syvavex.base.data.model.challenge.ChallengeChat
import com.syvavex.base.data.model.challenge.ChallengeList
import com.syvavex.base.data.model.changeLogin.ChangeLoginResponse
import com.syvavex.base.data.model.changeName.ChangeNameResponse
import com.syvavex.base.data.model.changePassword.ChangePasswordResponse
import com.syvavex.base.data.model.checkName.CheckNameResponse
import com.syvavex.base.data.model.contactUs.ContactUsResponse
import com.syvavex.base.data.model.fullSignUp.FullSignUpResponse
import com.syvavex.base.data.model.graphicalReport.ResponseGraphicalReport
import com.syvavex.base.data.model.ladderInfo.LadderInfoResponse
import com.syvavex.base.data.model.login.LoginResponse
import com.syvavex.base.data.model.mode.ModeResponse
import com.syvavex.base.data.model.points.LadderPoints
import com.syvavex.base.data.model.registration.RegistrationResponse
import com.syvavex.base.data.model.search.SearchPlayerResult
import com.syvavex.base.data.model.ticket.TicketResponse
import com.syvavex.base.data.model.tournament.TournamentResponse
import com.syvavex.base.ladder.model.CalculatePlayerInfo
import com.syvavex.base.ladder.model.LadderPlayerInfo
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Many methods share one path and differ only in the query values they send, chiefly the do value
 * the caller passes in. A null for any nullable String? parameter drops that key from the URL,
 * while a non-null empty string is still sent as an empty value.
 */
interface ApiService {

    /**
     * All three values are required strings, so the caller formats numbers and flags as text
     * before calling.
     */
    @GET(PLAYER_INFO)
    fun getLadderPlayerInfo(
        @Query("json") json: String,
        @Query("gid") gid: String,
        @Query("uid") uid: String
    ): Call<LadderPlayerInfo>

    /**
     * Sends two session values, sessionId as a_sid and sessionId2 as sid, with playerId under usr
     * and userId under a_usr; only the annotation keys reach the server, not the Kotlin names.
     */
    @GET(LP_STATEMENT)
    fun getLadderPoints(
        @Query("usr") playerId: String,
        @Query("a_sid") sessionId: String,
        @Query("sid") sessionId2: String,
        @Query("a_usr") userId: String,
        @Query("uid") uid: String,
        @Query("pts") pts: String,
        @Query("gameid") id: String
    ): Call<LadderPoints>

    /**
     * FORUM_API already carries json=1, so Retrofit appends these keys after it with &; skip pages
     * the topic list, and the do value chooses the forum action.
     */
    @GET(FORUM_API)
    fun getTopicList(
        @Query("usr") usr: String, @Query("sid") sid: String,
        @Query("do") doTopicList: String, @Query("id") gid: String,
        @Query("skip") skip: String
    ): Call<TopicList>

    /**
     * Same path as getTopicList but without skip; the do parameter keeps the name doTopicList.
     */
    @GET(FORUM_API)
    fun getReplyList(
        @Query("usr") usr: String, @Query("sid") sid: String,
        @Query("do") doTopicList: String, @Query("id") gid: String
    ): Call<ReplyList>

    /**
     * The reply text goes through a GET, so message and Subject are URL-encoded into the query
     * string and long text makes a long URL. Keys are sent exactly as written, so the capital S in
     * Subject is kept.
     */
    @GET(FORUM_API)
    fun createReply(
        @Query("usr") usr: String,
        @Query("sid") sid: String,
        @Query("do") doGetReplyList: String,
        @Query("message") message: String,
        @Query("thread") threadId: String,
        @Query("Subject") subject: String
    ): Call<ReplyList>

    /**
     * Sends both do and action, puts subject under the topic key, and reads the answer as a
     * TopicList.
     */
    @GET(FORUM_API)
    fun createTopic(
        @Query("usr") usr: String,
        @Query("sid") sid: String,
        @Query("do") doCreateTopic: String,
        @Query("message") message: String,
        @Query("topic") subject: String,
        @Query("forum") forumId: String,
        @Query("action") action: String
    ): Call<TopicList>


    /**
     * usr and a_usr, sid and a_sid are distinct keys and all four are sent, so swapping two of
     * them changes the request.
     */
    @GET(CHALLENGE)
    fun getChallengeList(
        @Query("usr") usr: String,
        @Query("av") av: String,
        @Query("a_sid") a_sid: String,
        @Query("sid") sid: String,
        @Query("a_usr") a_usr: String,
        @Query("v") v: String,
        @Query("gid") gid: String,
        @Query("json") json: String,
    ): Call<ChallengeList>

    /**
     * The time arrives split into day, hour, minute and ampm strings; the reply is a raw
     * ResponseBody that the caller reads and parses itself.
     */
    @GET(CHALLENGE)
    fun createChallenge(
        @Query("action") action: String,
        @Query("a_usr") a_usr: String,
        @Query("a_sid") a_sid: String,
        @Query("gid") gid: String,
        @Query("room") room: String,
        @Query("day") day: String,
        @Query("hour") hour: String,
        @Query("minute") minute: String,
        @Query("ampm") ampm: String,
        @Query("rid") rid: String,
        @Query("note") note: String,
        @Query("json") json: String,
    ): Call<ResponseBody>

    /**
     * Needs only the a_usr and a_sid pair, while drawChallenge and changeChallenge send usr and
     * sid as well.
     */
    @GET(CHALLENGE)
    fun getChallengeInfo(
        @Query("chid") chid: String,
        @Query("a_usr") a_usr: String,
        @Query("a_sid") a_sid: String,
        @Query("json") json: String
    ): Call<ChallengeChat>

    /**
     * Each RequestBody becomes one form-data part named by its annotation, so the caller builds
     * every value, text included, as a RequestBody with its own media type.
     */
    @Multipart
    @POST(CHALLENGE)
    fun postMessage(
        @Part("json") json: RequestBody,
        @Part("gid") gid: RequestBody,
        @Part("note") note: RequestBody,
        @Part("chid") chid: RequestBody,
        @Part("action") action: RequestBody,
        @Part("a_usr") a_usr: RequestBody,
        @Part("a_sid") a_sid: RequestBody,
    ): Call<ResponseBody>


    /**
     * Same shape as changeChallenge without the time fields; the action string picks the
     * operation, and the body comes back unparsed.
     */
    @GET(CHALLENGE)
    fun drawChallenge(
        @Query("action") action: String,
        @Query("a_usr") a_usr: String,
        @Query("a_sid") a_sid: String,
        @Query("gid") gid: String,
        @Query("chid") chid: String,
        @Query("usr") usr: String,
        @Query("sid") sid: String,
        @Query("json") json: String,
    ): Call<ResponseBody>

    /**
     * Uses the same day, hour, minute and ampm split as createChallenge and sends both session
     * pairs.
     */
    @GET(CHALLENGE)
    fun changeChallenge(
        @Query("action") action: String,
        @Query("a_usr") a_usr: String,
        @Query("a_sid") a_sid: String,
        @Query("gid") gid: String,
        @Query("chid") chid: String,
        @Query("day") day: String,
        @Query("hour") hour: String,
        @Query("minute") minute: String,
        @Query("ampm") ampm: String,
        @Query("usr") usr: String,
        @Query("sid") sid: String,
        @Query("json") json: String
    ): Call<ResponseBody>

    /**
     * Unlike the other challenge calls that use this path, the answer is converted to
     * ChallengeCanCreate instead of being returned raw.
     */
    @GET(CHALLENGE)
    fun canPlayerCreateChallenge(
        @Query("rid") rid: String,
        @Query("gid") gid: String,
        @Query("usr") usr: String,
        @Query("av") av: String,
        @Query("a_sid") a_sid: String,
        @Query("a_usr") a_usr: String,
        @Query("v") v: String,
        @Query("json") json: String
    ): Call<ChallengeCanCreate>

    /**
     * Retrofit URL-encodes name, so spaces and symbols in a search need no escaping by the caller.
     */
    @GET(FIND_PLAYER)
    fun searchPlayers(
        @Query("gid") gid: String,
        @Query("name") name: String,
        @Query("a_usr") a_usr: String,
        @Query("a_sid") a_sid: String,
        @Query("json") json: String,
    ): Call<SearchPlayerResult>

    /**
     * boardId goes out as gid, type as rankL and amount as rankR; the six date parts from yyf to
     * ddt are each passed as text.
     */
    @GET(GRAPHICAL_REPORT)
    fun getGraphicalReport(
        @Query("gid") boardId: String,
        @Query("rankL") type: String,
        @Query("rankR") amount: String,
        @Query("yyf") yyf: String,
        @Query("mmf") mmf: String,
        @Query("ddf") ddf: String,
        @Query("yyt") yyt: String,
        @Query("mmt") mmt: String,
        @Query("ddt") ddt: String,
        @Query("json") json: String,
    ): Call<ResponseGraphicalReport>

    /**
     * The first eight values and uid are nullable, so only the credentials the caller supplies
     * appear in the URL. uid defaults to null, which lets Kotlin callers omit it and leave the
     * uuid key out. The key in each annotation is what gets sent, not the parameter name.
     */
    @GET(BG_A1_SERVER)
    fun login(
        @Query("usr") username: String?,
        @Query("sid") password: String?,
        @Query("password") uuid: String?,
        @Query("fbtoken") fbToken: String?,
        @Query("twittertoken") twitterToken: String?,
        @Query("twittersecret") twitterSecret: String?,
        @Query("googletokenid") googleTokenId: String?,
        @Query("firebasetoken") firebaseToken: String?,
        @Query("uuid") uid: String? = null,
        @Query("do") doLogin: String,
        @Query("game_id") game_id: String,
        @Query("app") app: String,
        @Query("lang") lang: String,
        @Query("udid") udid: String,
    ): Call<LoginResponse>

    /**
     * Sends no session values, only json, app and do; the do parameter is named doGetTourneys here
     * too.
     */
    @GET(BG_A1_SERVER)
    fun getGameConfig(
        @Query("json") json: String,
        @Query("app") app: String,
        @Query("do") doGetTourneys: String,
    ): Call<GameConfigResponse>

    /**
     * usr, sid, gameId and acc are nullable, so a missing session or account just drops those
     * keys.
     */
    @GET(BG_A1_SERVER)
    fun getTourneys(
        @Query("usr") usr: String?,
        @Query("sid") sid: String?,
        @Query("do") doGetTourneys: String,
        @Query("gameid") gameId: String?,
        @Query("acc") acc: String?
    ): Call<TournamentResponse>

    /**
     * Reuses TournamentResponse as the answer type, like getTourneys and launchToggleTask.
     */
    @GET(BG_A1_SERVER)
    fun getTimeControl(
        @Query("usr") usr: String?,
        @Query("sid") sid: String?,
        @Query("do") doGetTimeControl: String,
        @Query("tid") tid: String
    ): Call<TournamentResponse>

    /**
     * The receipt argument is sent under the game_id key.
     */
    @GET(BG_A1_SERVER)
    fun refreshMode(
        @Query("usr") usr: String?,
        @Query("sid") sid: String?,
        @Query("do") doRefreshMode: String,
        @Query("game_id") receipt: String,
    ): Call<ModeResponse>

    /**
     * force is nullable and is left out of the URL when null.
     */
    @GET(BG_A1_SERVER)
    fun launchToggleTask(
        @Query("usr") usr: String?, @Query("sid") sid: String?,
        @Query("do") dotoggleTask: String, @Query("tid") tid: String?,
        @Query("force") force: String?
    ): Call<TournamentResponse>

    /**
     * The answer is read as a RegistrationResponse, the same type that both sign-up calls return.
     */
    @GET(BG_A1_SERVER)
    fun setPhoneTask(
        @Query("usr") usr: String?, @Query("sid") sid: String?,
        @Query("do") doSetPhoneTask: String, @Query("phone") phone: String?,
        @Query("token") token: String?
    ): Call<RegistrationResponse>


    /**
     * The answer is a raw body that the caller must parse; startItem sets where the page begins.
     */
    @GET(L_STANDINGS)
    fun getStandings(
        @Query("usr") usr: String, @Query("sid") sid: String,
        @Query("gid") gid: String, @Query("choice") choice: String,
        @Query("start") startItem: String,@Query("json") json: String,
    ): Call<ResponseBody>

    /**
     * All four values are required, and the body is parsed into CalculatePlayerInfo.
     */
    @GET(BG_A1_SERVER)
    fun getCalculatorPlayerInfo(
        @Query("do") doGetPlayerInfo: String,
        @Query("gameid") gameId: String,
        @Query("usr") usr: String,
        @Query("sid") sid: String
    ): Call<CalculatePlayerInfo>

    /**
     * Sends both the usr/sid and the a_usr/a_sid pairs alongside gameid.
     */
    @GET(BG_A1_SERVER)
    fun getTournamentResponse(
        @Query("do") doGetTournamentResponse: String,
        @Query("tid") tid: String, @Query("usr") usr: String,
        @Query("a_sid") a_sid: String, @Query("sid") sid: String,
        @Query("a_usr") a_usr: String, @Query("gameid") gameId: String
    ): Call<TournamentResponse>

    /**
     * Same keys as getTournamentResponse minus the a_ pair, but left as a raw ResponseBody instead
     * of a TournamentResponse.
     */
    @GET(BG_A1_SERVER)
    fun getTournamentBrackets(
        @Query("do") doGetTournamentResponse: String,
        @Query("tid") tid: String,
        @Query("usr") usr: String,
        @Query("sid") sid: String,
        @Query("gameid") gameId: String
    ): Call<ResponseBody>

    /**
     * No session keys are sent, only json and lang.
     */
    @GET(CONTACT_US)
    fun getContactUs(
        @Query("json") json: String, @Query("lang") lang: String
    ): Call<ContactUsResponse>

    /**
     * Works without a session; a null name drops the name key.
     */
    @GET(BG_A1_SERVER)
    fun checkAvailableName(
        @Query("do") doCheckAvailableName: String,
        @Query("name") name: String?
    ): Call<CheckNameResponse>

    /**
     * Each of phone, newusr and password may be null, in which case its key is left out.
     */
    @GET(BG_A1_SERVER)
    fun registrationWithPhone(
        @Query("do") doRegistrationWithPhone: String,
        @Query("phone") phone: String?,
        @Query("newusr") newusr: String?,
        @Query("password") password: String?
    ): Call<RegistrationResponse>

    /**
     * Same as registrationWithPhone but sends email instead of phone; the do parameter keeps the
     * phone name.
     */
    @GET(BG_A1_SERVER)
    fun registrationWithEmail(
        @Query("do") doRegistrationWithPhone: String,
        @Query("email") email: String?,
        @Query("newusr") newusr: String?,
        @Query("password") password: String?
    ): Call<RegistrationResponse>

    /**
     * email is required here, while the session pair may be null.
     */
    @GET(BG_A1_SERVER)
    fun resendCode(
        @Query("do") doResendCode: String,
        @Query("email") email: String,
        @Query("usr") usr: String?,
        @Query("sid") sid: String?
    ): Call<SendCodeResponce>

    /**
     * Shares the FullSignUpResponse answer type with setFullRegistration.
     */
    @GET(BG_A1_SERVER)
    fun checkZip(
        @Query("zip") zip: String,
        @Query("state") state: String,
        @Query("do") doCheckZip: String
    ): Call<FullSignUpResponse>

    /**
     * yob and zip are nullable and may be left out, while names, gender, country, state and terms
     * are always sent.
     */
    @GET(BG_A1_SERVER)
    fun setFullRegistration(
        @Query("usr") usr: String?,
        @Query("sid") sid: String?,
        @Query("first_name") first_name: String,
        @Query("last_name") last_name: String,
        @Query("yob") yob: String?,
        @Query("gender") gender: String,
        @Query("country") country: String,
        @Query("state") state: String,
        @Query("zip") zip: String?,
        @Query("terms") terms: String,
        @Query("do") doFullRegistration: String
    ): Call<FullSignUpResponse>

    /**
     * Apart from the session pair, the only key sent is do.
     */
    @GET(BG_A1_SERVER)
    fun getAccount(
        @Query("usr") usr: String?,
        @Query("sid") sid: String?,
        @Query("do") doGetAccount: String
    ): Call<AccountInfo>

    /**
     * The range is given as six separate fields, fy to td, each passed as text.
     */
    @GET(BG_A1_SERVER)
    fun getAccountStatment(
        @Query("usr") usr: String?,
        @Query("sid") sid: String?,
        @Query("do") doSetAccountStatement: String,
        @Query("fy") fy: String,
        @Query("ty") ty: String,
        @Query("fm") fm: String,
        @Query("tm") tm: String,
        @Query("fd") fd: String,
        @Query("td") td: String
    ): Call<AccountResponse>

    /**
     * Either name may be null, which omits that key from the request.
     */
    @GET(BG_A1_SERVER)
    fun changeName(
        @Query("usr") usr: String?,
        @Query("sid") sid: String?,
        @Query("do") doChangeName: String,
        @Query("lastname") lastname: String?,
        @Query("firstname") firstname: String?
    ): Call<ChangeNameResponse>

    /**
     * iconId goes under the id key, and the reply is parsed as ChangeLoginResponse, the type
     * changeLogin also uses.
     */
    @GET(BG_A1_SERVER)
    fun changeIcon(
        @Query("usr") usr: String?,
        @Query("sid") sid: String?,
        @Query("do") doChangeIcon: String,
        @Query("id") iconId: String?,
    ): Call<ChangeLoginResponse>

    /**
     * The old password and the new one, twice, all travel in the query string.
     */
    @GET(BG_A1_SERVER)
    fun changePassword(
        @Query("usr") usr: String?,
        @Query("sid") sid: String?,
        @Query("do") doChangePassword: String,
        @Query("oldPassword") oldPassword: String?,
        @Query("newPassword") newPassword: String?,
        @Query("newPassword2") newPassword2: String?,
    ): Call<ChangePasswordResponse>

    /**
     * new_login is required, unlike the nullable session pair.
     */
    @GET(BG_A1_SERVER)
    fun changeLogin(
        @Query("usr") usr: String?,
        @Query("sid") sid: String?,
        @Query("do") doChangeLogin: String,
        @Query("new_login") newLogin: String,
    ): Call<ChangeLoginResponse>

    /**
     * Shares the TicketResponse answer type with sendTicketReceipt.
     */
    @GET(BG_A1_SERVER)
    fun requestCanBuyTicket(
        @Query("usr") usr: String?,
        @Query("sid") sid: String?,
        @Query("do") doRequestCanBuy: String
    ): Call<TicketResponse>

    /**
     * receipt is required and is URL-encoded into the query.
     */
    @GET(BG_A1_SERVER)
    fun sendTicketReceipt(
        @Query("usr") usr: String?,
        @Query("sid") sid: String?,
        @Query("do") doSetTicketReceipt: String,
        @Query("receipt") receipt: String
    ): Call<TicketResponse>

    /**
     * Every value is nullable, so names that are absent are simply not sent.
     */
    @GET(BG_A1_SERVER)
    fun getLadderRank2(
        @Query("usr") usr: String?,
        @Query("sid") sid: String?,
        @Query("do") doGetLadderRank: String,
        @Query("game_id") gameId: String?,
        @Query("player_name1") playerNameFirst: String?,
        @Query("player_name2") playerNameSecond: String?
    ): Call<LadderInfoResponse>

    /**
     * Posts to the same api.plx path as BG_A1_SERVER. file is a complete MultipartBody.Part, so
     * the caller sets its part name and file name. The answer is read as Any, which Gson maps to
     * maps, lists, strings or numbers.
     */
    @Multipart
    @POST("api.plx")
    fun uploadImage(
        @Part file: MultipartBody.Part,
        @Part("usr") usr: RequestBody,
        @Part("sid") sid: RequestBody,
        @Part("do") doInviteFriend: RequestBody

    ): Call<Any>

    /**
     * type is sent as issue and message as Your_Comments. A null logFile adds no part, so the form
     * goes without an attachment.
     */
    @Multipart
    @POST(CONTACT_US)
    fun postSubmitContactUs(
        @Part("json") json: RequestBody,
        @Part("usr") usr: RequestBody,
        @Part("sid") sid: RequestBody,
        @Part("gameid") gameId: RequestBody,
        @Part("issue") type: RequestBody,
        @Part("name") name: RequestBody,
        @Part("email") email: RequestBody,
        @Part("category") category: RequestBody,
        @Part("Your_Comments") message: RequestBody,
        @Part("key") key: RequestBody,
        @Part logFile: MultipartBody.Part?,
    ): Call<ContactUsResponse>

    /**
     * All of these paths except AVATAR are private and visible only inside ApiService.
     */
    companion object {
        private const val BG_A1_SERVER = "api.plx"
        private const val LP_STATEMENT = "lpstatement.plx"
        private const val CHALLENGE = "challenge.plx"
        private const val PLAYER_INFO = "playerinfo.plx"
        private const val GRAPHICAL_REPORT = "lspot.plx"
        // Carries its own query string, so every forum call sends json=1 ahead of the keys its
        // method adds.
        private const val FORUM_API = "forumapi.plx?json=1"
        private const val FIND_PLAYER = "findplayer.plx"
        private const val L_STANDINGS = "lstandings.plx"
        private const val CONTACT_US = "contactus2.plx"

        // Public, unlike the other paths, so code outside this interface can refer to it.
        const val AVATAR = "get_avatar.plx"

    }
}
