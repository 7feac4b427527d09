/*
 * Extends SocialBaseEvent with a list of ResourceModel items and a total, which default to an
 * empty list and zero.
 */
package `in`.bravebex.social.events

import android.os.Bundle

import com.bravebex.pulse.services.data.ResourceModel

class SocialDiveEvent(
    requestIdentity: Int,
    status: Int,
    bundle: Bundle,
    val list: ArrayList<ResourceModel> = arrayListOf(),
    val total: Int = 0) : SocialBaseEvent(requestIdentity, status, bundle)
