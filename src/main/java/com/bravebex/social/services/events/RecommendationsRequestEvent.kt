/*
 * Holds a resource id, how many items to request, and the fields and filter strings.
 */
package com.bravebex.social.services.events

class RecommendationsRequestEvent(val resourceId: String,
                                  val quantityToRequest: Int,
                                  val fields: String,
                                  val filter: String)
