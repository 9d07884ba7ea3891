/*
 * Implements SwimApi over HTTP using HttpURLConnection and org.json. Each public call builds a
 * path and an optional JSON body, then passes them to request. request runs on the IO dispatcher,
 * attaches an optional bearer token and hands the raw response text to a per-call parse lambda.
 * Parse lambdas unwrap the response envelope with successRoot or successData, which reject any
 * body whose success flag is not true, then map fields through converters such as workout, lap and
 * the optional-field helpers. The class keeps no state besides baseUrl, and only listWorkouts
 * issues more than one request per call.
 */
package com.elnetra.swimai.network

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Every path starts with "/" and is joined to baseUrl by plain string concatenation.
 */
class HttpSwimApi(private val baseUrl: String = "https://api.example") : SwimApi {
    override suspend fun requestRegistrationCode(email: String, language: String) {
        // The result of successData is discarded; the call only checks that the envelope reports
        // success and contains a data object, and anything else becomes an exception.
        request("/v1/auth/register/code", "POST", null, JSONObject().put("email", email.trim()).put("language", language).toString()) { successData(it) }
    }
    /**
     * Uses the same endpoint as register and registerWithConsent; authenticate adds the code and
     * legalConsent fields only when they are given.
     */
    override suspend fun registerVerified(email: String, password: String, code: String, consent: LegalConsent) = authenticate("/v1/auth/register", email, password, consent, code)
    override suspend fun requestPasswordResetLocalized(email: String, language: String) {
        // Uses the same endpoint as requestPasswordReset, but this version also sends the
        // language.
        request("/v1/auth/password/reset/request", "POST", null, JSONObject().put("email", email.trim()).put("language", language).toString()) { successData(it) }
    }
    // A missing legal endpoint (404) means no documents are published.
    override suspend fun legalDocuments(language: String): LegalDocuments? = try {
        // Any language other than exactly "en" is requested as zh-CN; for example, "fr" or "en-US"
        // both map to zh-CN.
        request("/v1/legal?language=${if (language == "en") "en" else "zh-CN"}", "GET", null, null) { json ->
            val data = successData(json)
            // Documents are returned only when published is true. For English requests the server
            // must also echo language "en"; otherwise the result is null rather than text in
            // another language. Non-English requests do not check the echoed language.
            if (data.optBoolean("published") && (language != "en" || data.optString("language") == "en")) LegalDocuments(
                parseDocument(data, "privacy"), parseDocument(data, "terms"), data.getString("operator"), data.getString("contactEmail")
            ) else null
        }
    } catch (error: SwimApiException) {
        // Timeout and network exceptions built in request carry no status code, so they are
        // rethrown here.
        if (error.statusCode == 404) null else throw error
    }
    /**
     * A missing title, version or paragraphs key throws JSONException, which request turns into
     * INVALID_RESPONSE because parse runs inside its try block.
     */
    private fun parseDocument(data: JSONObject, key: String): LegalDocument {
        val item = data.getJSONObject(key)
        val paragraphs = item.getJSONArray("paragraphs")
        return LegalDocument(item.getString("title"), item.getString("version"), List(paragraphs.length()) { index -> paragraphs.getString(index) })
    }
    override suspend fun registerWithConsent(email: String, password: String, consent: LegalConsent) = authenticate("/v1/auth/register", email, password, consent)
    /**
     * optBoolean turns a missing feedback flag into false, and a 404 from the endpoint also yields
     * false.
     */
    override suspend fun feedbackAvailable(): Boolean = try {
        request("/v1/support/capabilities", "GET", null, null) { successData(it).optBoolean("feedback") }
    } catch (error: SwimApiException) {
        if (error.statusCode == 404) false else throw error
    }
    override suspend fun submitFeedback(accessToken: String, id: String, message: String, appVersion: String) =
        request("/v1/feedback", "POST", accessToken, JSONObject().put("id", id).put("message", message).put("appVersion", appVersion).toString()) { feedback(successData(it)) }
    /**
     * The data field here is an array, not an object, so the root is read directly instead of
     * through successData.
     */
    override suspend fun listFeedback(accessToken: String) =
        request("/v1/feedback", "GET", accessToken, null) { json -> successRoot(json).getJSONArray("data").let { items -> List(items.length()) { feedback(items.getJSONObject(it)) } } }
    /**
     * A response that is absent, null or blank becomes null; for example, "  " maps to null.
     */
    private fun feedback(data: JSONObject) = FeedbackReceipt(data.getString("id"), data.getString("message"), data.getString("status"),
        data.getLong("createdAt"), optionalString(data, "response")?.ifBlank { null })
    override suspend fun accountSecurityCapabilities(): AccountSecurityCapabilities = try {
        request("/v1/auth/capabilities", "GET", null, null) { json ->
            val data = successData(json)
            // Each missing flag reads as false through optBoolean; a 404 falls back to the
            // default-constructed capabilities.
            AccountSecurityCapabilities(data.optBoolean("passwordRecovery"), data.optBoolean("passwordChange"), data.optBoolean("accountDeletion"))
        }
    } catch (error: SwimApiException) {
        if (error.statusCode == 404) AccountSecurityCapabilities() else throw error
    }
    /**
     * Same endpoint as requestPasswordResetLocalized, but no language is sent.
     */
    override suspend fun requestPasswordReset(email: String) {
        request("/v1/auth/password/reset/request", "POST", null, JSONObject().put("email", email.trim()).toString()) { successData(it) }
    }
    override suspend fun confirmPasswordReset(email: String, code: String, newPassword: String) {
        // Only the email is trimmed; the code and the new password are sent exactly as given.
        request("/v1/auth/password/reset/confirm", "POST", null, JSONObject().put("email", email.trim()).put("code", code).put("newPassword", newPassword).toString()) { successData(it) }
    }
    override suspend fun changePassword(accessToken: String, currentPassword: String, newPassword: String) {
        request("/v1/account/password", "POST", accessToken, JSONObject().put("currentPassword", currentPassword).put("newPassword", newPassword).toString()) { successData(it) }
    }
    override suspend fun deleteAccount(accessToken: String, password: String) {
        // A 2xx success response counts as failure unless its state is deletion_pending, so the
        // caller never assumes the deletion has started without that confirmation.
        request("/v1/account", "DELETE", accessToken, JSONObject().put("password", password).put("confirmation", "DELETE").toString()) { json ->
            if (successData(json).optString("state") != "deletion_pending") throw SwimApiException("注销状态未确认，请稍后重试。")
        }
    }

    override suspend fun register(email: String, password: String) = authenticate("/v1/auth/register", email, password)

    override suspend fun login(email: String, password: String) = authenticate("/v1/auth/login", email, password)

    override suspend fun generatePairingCode(accessToken: String): PairingCode =
        request("/v1/auth/pair/generate", "POST", accessToken, null) { json ->
            val data = successData(json)
            PairingCode(data.getString("code"), data.getLong("expiresAt"))
        }

    override suspend fun claimWatchQrPairing(accessToken: String, payload: WatchQrPayload) {
        request(
            "/v1/auth/pair/qr/challenges/${payload.challengeId}/claim",
            "POST",
            accessToken,
            JSONObject().put("pairingSecret", payload.pairingSecret).toString(),
        ) { json ->
            if (successData(json).getString("state") != "claimed") {
                // This exception carries no status code, unlike the errors built from HTTP
                // responses.
                throw SwimApiException("Unable to claim Watch pairing QR code")
            }
        }
    }

    override suspend fun getWatchPairingStatus(accessToken: String) =
        request("/v1/watch/pairing", "GET", accessToken, null) { json ->
            val data = successData(json)
            // isPaired is required. Every other field is null when its key is absent or explicitly
            // null.
            WatchPairingStatus(
                isPaired = data.getBoolean("isPaired"),
                pairedAt = if (data.has("pairedAt") && !data.isNull("pairedAt")) data.getLong("pairedAt") else null,
                deviceName = if (data.has("deviceName") && !data.isNull("deviceName")) data.getString("deviceName") else null,
                batteryPercent = if (data.has("batteryPercent") && !data.isNull("batteryPercent")) data.getInt("batteryPercent") else null,
                batteryUpdatedAt = if (data.has("batteryUpdatedAt") && !data.isNull("batteryUpdatedAt")) data.getLong("batteryUpdatedAt") else null,
            )
        }

    override suspend fun unpairWatch(accessToken: String) {
        // Sending "{}" instead of null makes request set doOutput and the JSON Content-Type for
        // this DELETE.
        request("/v1/watch/pairing", "DELETE", accessToken, "{}") { successData(it) }
    }

    override suspend fun listWorkouts(accessToken: String): List<WorkoutSummary> {
        val workouts = mutableListOf<WorkoutSummary>()
        // Pages are numbered from 1 and requested in order, so accumulated workouts keep the
        // server's page order.
        var page = 1
        // Fetch pages until the pagination rule says everything has been loaded.
        while (true) {
            val result = request(
                "/v1/workouts?page=$page&pageSize=${WorkoutPagination.pageSize}",
                "GET",
                accessToken,
                null,
            ) { json ->
                val root = successRoot(json)
                val data = root.getJSONArray("data")
                WorkoutListPage(
                    workouts = List(data.length()) { index -> workout(data.getJSONObject(index)) },
                    total = root.getJSONObject("meta").getInt("total"),
                )
            }
            workouts += result.workouts
            // The decision gets the accumulated count, the server total and the size of the page
            // just read; whenever it returns false, the full list is returned.
            if (!WorkoutPagination.shouldRequestNextPage(workouts.size, result.total, result.workouts.size)) return workouts
            page++
        }
    }

    override suspend fun getWorkoutReport(accessToken: String, workoutId: String) =
        request("/v1/workouts/$workoutId/report", "GET", accessToken, null) { json ->
            val data = successData(json)
            val analysis = data.getJSONObject("analysis")
            val laps = analysis.getJSONArray("laps")
            WorkoutReport(
                workout = workout(data.getJSONObject("workout")),
                analysis = WorkoutAnalysis(
                    source = analysis.getString("source"),
                    laps = List(laps.length()) { index -> lap(laps.getJSONObject(index)) },
                    lapSummary = optionalObject(analysis, "lapSummary")?.let(::lapSummary),
                ),
            )
        }

    /**
     * Shared by login and every register variant; only the email is trimmed, and the request is
     * sent without an access token.
     */
    private suspend fun authenticate(
        path: String,
        email: String,
        password: String,
        consent: LegalConsent? = null,
        code: String? = null,
    ): AccountSession {
        val json = JSONObject().put("email", email.trim()).put("password", password)
        if (code != null) json.put("code", code)
        if (consent != null) {
            // The consent is nested under legalConsent as the two document versions the user
            // accepted.
            json.put("legalConsent", JSONObject().put("privacyVersion", consent.privacyVersion).put("termsVersion", consent.termsVersion))
        }
        return request(path, "POST", null, json.toString()) { response ->
            val data = successData(response)
            AccountSession(
                accessToken = data.getString("accessToken"),
                email = data.getJSONObject("user").getString("email"),
                userId = data.getJSONObject("user").getString("id"),
                expiresAt = data.getLong("expiresAt"),
            )
        }
    }

    /**
     * Every failure thrown from inside the try block ends with the connection closed by the
     * finally block.
     */
    private suspend fun <T> request(path: String, method: String, accessToken: String? = null, requestJson: String? = null, parse: (String) -> T): T =
        withContext(Dispatchers.IO) {
            val connection = (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                // Both timeouts are 15,000 ms; when one expires, a SocketTimeoutException is
                // raised and mapped below.
                connectTimeout = 15_000
                readTimeout = 15_000
                setRequestProperty("Accept", "application/json")
                accessToken?.let { setRequestProperty("Authorization", "Bearer $it") }
                // Output is enabled only when there is a body, so GET calls with a null body send
                // none.
                if (requestJson != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
            }
            try {
                // Writing the body happens before responseCode is read, because reading the status
                // completes the request.
                requestJson?.let { connection.outputStream.bufferedWriter().use { writer -> writer.write(it) } }
                val status = connection.responseCode
                // errorStream can be null on a failed status; orEmpty then makes body "", and
                // errorMessage falls back to its generic text.
                val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
                    ?.bufferedReader()?.use { it.readText() }.orEmpty()
                // This carries the HTTP status, which callers compare against 404 to treat missing
                // endpoints as "unavailable".
                if (status !in 200..299) throw SwimApiException(errorMessage(body, status), status, errorCode(body))
                parse(body)
            } catch (exception: SocketTimeoutException) {
                throw SwimApiException("连接超时，请稍后重试。", errorCode = "NETWORK_TIMEOUT")
            } catch (exception: IOException) {
                throw SwimApiException("网络连接失败，请检查网络后重试。", errorCode = "NETWORK_ERROR")
            } catch (exception: JSONException) {
                throw SwimApiException("服务返回异常，请稍后重试。", errorCode = "INVALID_RESPONSE")
            } finally {
                connection.disconnect()
            }
        }

    private fun successData(body: String): JSONObject = successRoot(body).getJSONObject("data")
    private fun successRoot(body: String): JSONObject =
        JSONObject(body).also { if (!it.optBoolean("success")) throw SwimApiException(errorMessage(body, 500), errorCode = errorCode(body)) }

    /**
     * id, startDate, durationSeconds and schemaVersion are required. strokeStyles becomes an empty
     * list when missing, and lapCount is null when absent or null.
     */
    private fun workout(item: JSONObject) =
        WorkoutSummary(
            id = item.getString("id"),
            startDate = item.getLong("startDate"),
            durationSeconds = item.getDouble("durationSeconds"),
            distanceMeters = optionalDouble(item, "distanceMeters"),
            poolLengthMeters = optionalDouble(item, "poolLengthMeters"),
            lapCount = if (item.has("lapCount") && !item.isNull("lapCount")) item.getInt("lapCount") else null,
            averageHeartRateBpm = optionalDouble(item, "averageHeartRateBpm"),
            caloriesKcal = optionalDouble(item, "caloriesKcal"),
            strokeCount = optionalDouble(item, "strokeCount"),
            averagePaceSecondsPer100m = optionalDouble(item, "averagePaceSecondsPer100m"),
            averageSwolfScore = optionalDouble(item, "averageSwolfScore"),
            schemaVersion = item.getString("schemaVersion"),
            swimmingPaceSecondsPer100m = optionalDouble(item, "swimmingPaceSecondsPer100m"),
            swimmingCadencePerMinute = optionalDouble(item, "swimmingCadencePerMinute"),
            swimmingMetricCoverage = optionalDouble(item, "swimmingMetricCoverage"),
            strokeStyles = item.optJSONArray("strokeStyles")?.let { styles ->
                List(styles.length()) { index -> styles.getString(index) }
            }.orEmpty(),
        )

    /**
     * sequence and durationSeconds are required; every other lap field is optional.
     */
    private fun lap(item: JSONObject) =
        SwimLap(
            sequence = item.getInt("sequence"),
            durationSeconds = item.getDouble("durationSeconds"),
            strokeStyle = optionalString(item, "strokeStyle"),
            distanceMeters = optionalDouble(item, "distanceMeters"),
            strokeCount = optionalDouble(item, "strokeCount"),
            swolfScore = optionalDouble(item, "swolfScore"),
            averageHeartRateBpm = optionalDouble(item, "averageHeartRateBpm"),
            startOffsetSeconds = optionalDouble(item, "startOffsetSeconds"),
        )

    /**
     * Every summary field is optional, so an empty object yields a summary of nulls.
     */
    private fun lapSummary(item: JSONObject) =
        LapAnalysisSummary(
            lapDurationSeconds = optionalDouble(item, "lapDurationSeconds"),
            nonLapDurationSeconds = optionalDouble(item, "nonLapDurationSeconds"),
            fastestLapSequence = optionalInt(item, "fastestLapSequence"),
            lowestSwolfLapSequence = optionalInt(item, "lowestSwolfLapSequence"),
            heartRateCoveredLapCount = optionalInt(item, "heartRateCoveredLapCount"),
            distanceAndStrokeMatchedLapCount = optionalInt(item, "distanceAndStrokeMatchedLapCount"),
        )

    /**
     * Returns null for a missing or null key. A present value that is not a number, such as "abc",
     * still throws JSONException through getDouble.
     */
    private fun optionalDouble(json: JSONObject, name: String) =
        if (json.has(name) && !json.isNull(name)) json.getDouble(name) else null

    private fun optionalInt(json: JSONObject, name: String) =
        if (json.has(name) && !json.isNull(name)) json.getInt(name) else null

    private fun optionalString(json: JSONObject, name: String) =
        if (json.has(name) && !json.isNull(name)) json.getString(name) else null

    private fun optionalObject(json: JSONObject, name: String) =
        if (json.has(name) && !json.isNull(name)) json.getJSONObject(name) else null
    /**
     * Returns null when the body is not JSON or has no error.code; for example, an empty body
     * gives null.
     */
    private fun errorCode(body: String) = runCatching { JSONObject(body).getJSONObject("error").getString("code") }.getOrNull()

    /**
     * Holds one page of workouts together with the server-reported total across all pages.
     */
    private data class WorkoutListPage(
        val workouts: List<WorkoutSummary>,
        val total: Int,
    )

    /**
     * The status argument does not affect the result. Known codes map to fixed messages, and
     * unknown codes use the server's error.message; for example,
     * {"error":{"code":"X","message":"m"}} yields "m". A body without error.code, or with an
     * unknown code and no message, gets the generic fallback.
     */
    private fun errorMessage(body: String, status: Int) =
        runCatching {
            when (JSONObject(body).getJSONObject("error").getString("code")) {
                "EMAIL_IN_USE" -> "该邮箱已注册，请登录或找回密码。"
                "INVALID_CREDENTIALS" -> "邮箱或密码不正确。"
                "VALIDATION_ERROR" -> "请检查邮箱、验证码及密码。新密码需要 6–128 个字符。"
                "INVALID_RESET_CODE" -> "验证码错误、已过期或尝试次数过多，请重新获取。"
                "RECOVERY_UNAVAILABLE" -> "密码找回暂未开放，请稍后再试。"
                "PASSWORD_MISMATCH" -> "当前密码不正确。"
                "RATE_LIMITED" -> "操作过于频繁，请稍后再试。"
                "ACCOUNT_CHANGED" -> "账号状态已变化，请重新登录。"
                "UNAUTHENTICATED" -> "登录状态已失效，请重新登录。"
                "LEGAL_CONSENT_REQUIRED" -> "文档已更新，请重新进入注册并阅读同意。"
                "LEGAL_UNAVAILABLE" -> "正式文档暂未发布，暂不能注册。"
                "INVALID_REQUEST" -> "请求数据无效，请重试。"
                "INTERNAL_ERROR" -> "服务暂时不可用，请稍后重试。"
                "UNSUPPORTED_MEDIA_TYPE" -> "请求格式不受支持，请更新应用后重试。"
                "FEEDBACK_CONFLICT" -> "反馈内容已变化，请重新编辑后提交。"
                else -> JSONObject(body).getJSONObject("error").getString("message")
            }
        }.getOrDefault("请求失败，请稍后重试。")
}
