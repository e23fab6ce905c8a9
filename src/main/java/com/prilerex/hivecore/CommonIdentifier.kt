/*
 * Builds JSON request bodies from HiveKeys entries and turns null or blank values into
 * JSONObject.NULL. Every write goes through putCheck, which cleans the value with checkJsonNull
 * and stores NULL if the underlying put throws. putCI and putHiveTimeZone fill only keys that are
 * missing or NULL, so values set earlier survive, and both return the same object for chaining.
 */
package com.prilerex.hivecore

import org.json.JSONObject

/**
 * Writes an explicit JSONObject.NULL placeholder, so the key exists even without a value.
 */
infix fun JSONObject.put(key: HiveKeys): JSONObject {
    return this.putCheck(key.value, JSONObject.NULL)
}

fun JSONObject.put(key: HiveKeys, value: Any?): JSONObject {
    var result = this

    // A null or blank value for a listed key leaves the object unchanged, while other keys store
    // NULL; put(KEY_mcc, "  ") adds nothing, but put(KEY_zone_id, "  ") stores zone_id as NULL.
    when (key) {
        HiveKeys.KEY_language,
        HiveKeys.KEY_game_language,
        HiveKeys.KEY_device_country,
        HiveKeys.KEY_hive_country,
        HiveKeys.KEY_server_id,
        HiveKeys.KEY_sdk_version,
        HiveKeys.KEY_timezone,
        HiveKeys.KEY_analytics_id,
        HiveKeys.KEY_app_version,
        HiveKeys.KEY_mac, HiveKeys.KEY_mcc, HiveKeys.KEY_mnc,
        HiveKeys.KEY_mq_mac, HiveKeys.KEY_mq_mcc, HiveKeys.KEY_mq_mnc, HiveKeys.KEY_mq_imei,
        HiveKeys.KEY_oq_mac, HiveKeys.KEY_oq_mcc, HiveKeys.KEY_oq_mnc -> {
            // These keys are only stored when they carry a non-blank value
            checkJsonNull(value).let { v ->
                if (JSONObject.NULL != v)
                    result = result.putCheck(key.value, v)
            }
        }
        else -> result = result.putCheck(key.value, value)
    }

    return result
}

fun JSONObject.putCI(): JSONObject {
    // isNull is true both for a missing key and for one holding NULL, so placeholders written by
    // put(key) are filled here.
    if (this.isNull(HiveKeys.KEY_language.value))
        this.putCheck(HiveKeys.KEY_language.value, Platform.language)

    if (this.isNull(HiveKeys.KEY_game_language.value))
        this.putCheck(HiveKeys.KEY_game_language.value, Configuration.gameLanguage)

    if (this.isNull(HiveKeys.KEY_device_country.value))
        this.putCheck(HiveKeys.KEY_device_country.value, Platform.country)

    if (this.isNull(HiveKeys.KEY_hive_country.value))
        this.putCheck(HiveKeys.KEY_hive_country.value, Configuration.hiveCountry)

    if (this.isNull(HiveKeys.KEY_server_id.value))
        this.putCheck(HiveKeys.KEY_server_id.value, Configuration.serverId)

    if (this.isNull(HiveKeys.KEY_sdk_version.value))
        this.putCheck(HiveKeys.KEY_sdk_version.value, Configuration.sdkVersion)

    if (this.isNull(HiveKeys.KEY_timezone.value))
        this.putCheck(HiveKeys.KEY_timezone.value, Configuration.timezone)

    if (this.isNull(HiveKeys.KEY_analytics_id.value))
        this.putCheck(HiveKeys.KEY_analytics_id.value, Configuration.analyticsId)

    if (this.isNull(HiveKeys.KEY_app_version.value))
        this.putCheck(HiveKeys.KEY_app_version.value, Product.buildVersion)

    // The flag is written only when true, so a false setting leaves the key absent.
    if (this.isNull(HiveKeys.KEY_age_gate_u13.value))
        if (Configuration.ageGateU13)
            this.putCheck(HiveKeys.KEY_age_gate_u13.value, true)

    return this
}

/**
 * Makes sure all seven time zone keys exist by adding NULL where none is set.
 */
fun JSONObject.putHiveTimeZone(): JSONObject {
    if (this.isNull(HiveKeys.KEY_zone_id.value))
        this.put(HiveKeys.KEY_zone_id)

    if (this.isNull(HiveKeys.KEY_country_code.value))
        this.put(HiveKeys.KEY_country_code)

    if (this.isNull(HiveKeys.KEY_zone_name.value))
        this.put(HiveKeys.KEY_zone_name)

    if (this.isNull(HiveKeys.KEY_country_name.value))
        this.put(HiveKeys.KEY_country_name)

    if (this.isNull(HiveKeys.KEY_abbreviation.value))
        this.put(HiveKeys.KEY_abbreviation)

    if (this.isNull(HiveKeys.KEY_gmt_offset.value))
        this.put(HiveKeys.KEY_gmt_offset)

    if (this.isNull(HiveKeys.KEY_dst.value))
        this.put(HiveKeys.KEY_dst)

    return this
}

fun JSONObject.putCheck(name: String, value: Any?): JSONObject {
    return try {
        this.put(name, checkJsonNull(value))
    } catch (e: Exception) {
        Logger.coreLog("key: $name Exception - $e", Logger.LogType.Warning)
        this.put(name, JSONObject.NULL)
    }
}

/**
 * Whitespace-only strings count as blank. A null input skips the String branch, keeps result null
 * and becomes NULL at the final elvis. Every other value is returned unchanged.
 */
fun checkJsonNull(ref: Any?): Any {
    var result = ref

    if (ref is String)
        if (ref.isBlank())
            result = JSONObject.NULL
    else
        if (ref == null)
            result = JSONObject.NULL

    return result ?: JSONObject.NULL
}

// Plain-function forms of the extensions above, for the callers that pass the JSONObject first.
@JvmName("putKey")
fun put(json: JSONObject, key: HiveKeys): JSONObject = json.put(key)

@JvmName("putKeyValue")
fun put(json: JSONObject, key: HiveKeys, value: Any?): JSONObject = json.put(key, value)

@JvmName("putCommonIdentifier")
fun putCI(json: JSONObject): JSONObject = json.putCI()
