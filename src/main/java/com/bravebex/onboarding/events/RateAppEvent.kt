/*
 * Immutable event object that carries a single integer rating value.
 */
package com.bravebex.onboarding.events

class RateAppEvent(val rate: Int)
