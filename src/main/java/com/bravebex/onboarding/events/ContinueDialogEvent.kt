/*
 * Immutable event object that carries a single boolean confirmation flag.
 */
package com.bravebex.onboarding.events

class ContinueDialogEvent(val confirm: Boolean)
