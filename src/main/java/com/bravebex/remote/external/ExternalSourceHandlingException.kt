/*
 * Carries the failing method name and details beside the message; toString prints all three.
 */
package com.bravebex.remote.external

class ExternalSourceHandlingException(message: String, val location: String, val details: String) : Exception(message) {
    override fun toString(): String {
        return "ExternalSourceHandlingException: $message location: $location \ndetails: $details"
    }
}
