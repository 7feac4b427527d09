/*
 * Builds DeckModel and UserDeckModel objects from server deck JSON. parseDeckWithoutSources reads
 * the shared fields and resolves the owner profile. parseDeck then adds full source objects, while
 * parseCreatedDeck resolves source ids against an existing deck instead. parseUserDeck copies a
 * parsed deck into a UserDeckModel and localizes the texts of default decks. The list methods pass
 * each array element through the single-deck parsers.
 */
package com.bravebex.social.services.parsers

import com.bravebex.social.services.models.DeckModel
import com.bravebex.social.services.models.sources.SourceModel
import com.bravebex.social.services.subhandlers.IAuthDataProvider
import com.bravebex.social.services.subhandlers.IStringResourceProvider
import `in`.bravebex.social.R
import `in`.bravebex.social.model.ProfileItem
import `in`.bravebex.social.model.UserDeckModel
import org.json.JSONArray
import org.json.JSONObject

class PulseParser(
    val tokenProvider: IAuthDataProvider,
    val resourceProvider: IStringResourceProvider
) {
  /**
   * Used only to parse an embedded owner object when it does not belong to the signed-in user.
   */
  private val authParser = AuthParser()

  companion object {
    // These English strings are matched exactly against server titles and descriptions, so editing
    // one stops the localized replacement for that deck.
    const val DECK_TITLE_KEY_FEED = "Popular with Your Friends"
    const val DECK_TITLE_KEY_TRENDING = "Trending Everywhere"
    const val DECK_DESCRIPTION_KEY_FEED = "Based on views from friends"
    const val DECK_DESCRIPTION_KEY_TRENDING = "Based on views from all users"
  }

  fun parseUserDecks(decksJsonArray: JSONArray) =
      (0 until decksJsonArray.length()).map {
        // getJSONObject throws if an element is not an object, so one bad element fails the whole
        // list.
        parseUserDeck(decksJsonArray.getJSONObject(it))
      }.toCollection(ArrayList())

  fun parseUserDeck(deckJson: JSONObject): UserDeckModel {
    val deck = parseDeck(deckJson)

    // type is read with getString, so a deck without a type throws, and enabled defaults to true
    // when show is absent.
    return UserDeckModel(id = deck.id, type = deckJson.getString("type")).apply {
      enabled = deckJson.optBoolean("show", true)
      title = deck.title
      description = deck.description
      categoryName = deck.categoryName
      profile = deck.profile
      referencesCount = deck.referencesCount
      sources = deck.sources
      referredDecks = deck.referredDecks
      layout = deck.layout
      `public` = deck.`public`
      approvalStatus = deck.approvalStatus

      // Default decks carry server keys as title/description; replace them with localized strings
      if (this.type == "user_default") {
        // Only exact key matches are replaced: a default deck titled Trending Everywhere gets
        // social_trending_deck_title, and any other title stays unchanged.
        title = when (title) {
          DECK_TITLE_KEY_FEED -> resourceProvider.getById(R.string.social_feed_deck_title)
          DECK_TITLE_KEY_TRENDING -> resourceProvider.getById(R.string.social_trending_deck_title)
          else -> this@apply.title
        }

        description = when (description) {
          DECK_DESCRIPTION_KEY_FEED -> resourceProvider.getById(R.string.social_feed_deck_description)
          DECK_DESCRIPTION_KEY_TRENDING -> resourceProvider.getById(R.string.social_trending_deck_description)
          else -> this@apply.description
        }
      }
    }
  }

  fun parseDecks(decksJson: JSONArray) =
      (0 until decksJson.length()).map {
        parseDeck(decksJson.getJSONObject(it))
      }.toCollection(ArrayList())

  fun parseDeck(deckJson: JSONObject) = parseDeckWithoutSources(deckJson).apply {
    val sourcesJson = deckJson.optJSONArray("sources")
    if (sourcesJson != null) {
      SourceModelParser.parseSources(sourcesJson).forEach {
        // Sources are stored under their id, so a later source with a duplicate id replaces the
        // earlier one.
        sources.put(it.id, it)
      }
    }
  }

  fun parseCreatedDeck(deckJson: JSONObject, initialDeck: DeckModel): UserDeckModel {
    val deck = parseDeckWithoutSources(deckJson).apply {
      // Here the array holds only id strings, and each is looked up in initialDeck.sources. Ids
      // not found there are dropped, and unlike parseDeck a missing array throws.
      val sourcesJson = deckJson.getJSONArray("sources")
      for (i in 0 until sourcesJson.length()) {
        val sourceId = sourcesJson.optString(i)
        if (sourceId != null) {
          val source = initialDeck.sources[sourceId]
          if (source != null) {
            sources.put(sourceId, source)
          }
        }
      }
    }
    return UserDeckModel(deck, deckJson.getString("type"), true)
  }

  fun parseDeckWithoutSources(deckJson: JSONObject) =
      DeckModel(id = deckJson.getString("_id")).apply {
        title = deckJson.optString("title", "")
        description = deckJson.optString("description", "")
        categoryName = deckJson.optString("category", "")
        referencesCount = deckJson.optInt("referencesCount", 0)
        `public` = deckJson.optBoolean("public", false)

        val approvalJson = deckJson.optJSONObject("approval")
        if (approvalJson != null) {
          // approvalStatus is set only when an approval object exists, and a missing status inside
          // it becomes idle.
          approvalStatus = approvalJson.optString("status", "idle")
        }

        layout = deckJson.optString("layout", "grid")

        val referredDecksJson = deckJson.optJSONArray("referredDecks")
        if (referredDecksJson != null) {
          (0 until referredDecksJson.length()).forEach {
            val referredDeck = referredDecksJson.optString(it)
            if (referredDeck != null) {
              referredDecks.add(referredDeck)
            }
          }
        }

        val ownerJson = deckJson.optJSONObject("owner")
        if (ownerJson != null) {
          val userProfile = tokenProvider.getProfile()
          // If the owner id matches the signed-in user's uid, the locally held profile is reused
          // instead of the embedded copy.
          if (userProfile != null && ownerJson.optString("_id") == userProfile.uid) {
            profile = userProfile
          }
          // An empty uid here means there was no match, so the embedded owner object is parsed
          // instead.
          if (profile.uid.isEmpty()) {
            profile = authParser.parseProfile(ownerJson)
          }
        }
        if (profile.uid.isEmpty()) {
          // This covers an owner sent as a bare id string, building a ProfileItem that carries
          // only that uid.
          val ownerId: String? = deckJson.optString("owner", null)
          if (ownerId != null) {
            profile = ProfileItem().apply {
              uid = ownerId
            }
          }
        }
      }
}
