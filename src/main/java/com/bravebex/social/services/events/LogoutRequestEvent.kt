/*
 * Holds no data, so only the class itself tells listeners what happened.
 */
package com.bravebex.social.services.events

class LogoutRequestEvent
