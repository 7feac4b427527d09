/*
 * Turns server JSON into a ProfileItem, an achievements map or a CompletionResponse. parseProfile
 * hands a nested achievements object to parseAchievements. Fields that are absent fall back to
 * null, zero or empty values instead of throwing.
 */
package com.bravebex.social.services.parsers

import `in`.bravebex.social.model.ProfileItem
import org.json.JSONObject

class AuthParser {
  fun parseProfile(jsonObject: JSONObject) =
      ProfileItem().apply {
        uid = jsonObject.optString("_id", null)
        email = jsonObject.optString("email", null)
        username = jsonObject.optString("username", null)
        referralsCount = jsonObject.optInt("referralsCount", 0)
        firstName = jsonObject.optString("firstName", null)
        lastName = jsonObject.optString("lastName", null)
        connectionCount = jsonObject.optInt("connectionCount", 0)
        // The profile description is read from the title key, and defaults to an empty string
        // rather than null.
        description = jsonObject.optString("title", "")
        val achievementsJson = jsonObject.optJSONObject("achievements")
        if (achievementsJson != null) {
          // When there is no achievements object, the ProfileItem keeps its initial achievements
          // value.
          achievements = parseAchievements(achievementsJson)
        }
      }

  fun parseAchievements(achievementsJson: JSONObject): HashMap<String, String> {
    val userAchievements = HashMap<String, String>()

    val names = achievementsJson.keys()
    while (names.hasNext()) {
      val achievement = names.next()
      if (achievement != null) {
        // Every key becomes a map entry whose value is that key's content read as a string.
        val dateTime = achievementsJson.optString(achievement)
        userAchievements[achievement] = dateTime ?: ""
      }
    }
    return userAchievements
  }

  fun parseCompletionResponse(jsonObject: JSONObject): CompletionResponse {
    val success = jsonObject.optBoolean("success", false)
    // A missing code yields an empty string, which matches the data class default.
    val code = jsonObject.optString("code")

    return CompletionResponse(success, code)
  }
}
