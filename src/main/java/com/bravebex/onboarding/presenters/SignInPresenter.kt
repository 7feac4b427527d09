/*
 * Drives the sign-in screen by linking its buttons to authentication traffic on the event bus.
 * `status` mirrors the last AuthenticatedEvent seen. On resume, an idle or failed status calls
 * requestProfile. That method sends a sticky profile request with the stored access token, retries
 * every second while no one subscribes, or posts a failed status when there is no token. Skip and
 * retry send the stored permanent key for authentication. A successful reply stores new
 * credentials and requests the profile again. Status events then show progress, open the next
 * fragment, or hide progress.
 */
package com.bravebex.onboarding.presenters

import android.content.Context
import android.os.Handler

import com.bravebex.handlers.BravebexAuthRequestEvent
import com.bravebex.handlers.BravebexAuthResponseEvent
import com.bravebex.infrastructure.events.IResponseEvent
import com.bravebex.main.BaseMvpPresenter
import com.bravebex.onboarding.IOnboardingConfig
import com.bravebex.onboarding.views.SignInView
import com.bravebex.social.services.data.UserAuthenticatedData
import com.bravebex.social.services.events.UserAuthenticatedRequestEvent

import `in`.bravebex.launcher.AccessTokenPreference
import `in`.bravebex.launcher.BravebexAuthenticationPreference
import `in`.bravebex.launcher.utils.CountryCodeUtils
import `in`.bravebex.social.events.AuthenticatedEvent
import `in`.bravebex.social.events.SocialBaseEvent

import javax.inject.Inject

class SignInPresenter @Inject
constructor(
        private val config: IOnboardingConfig
) : BaseMvpPresenter<SignInView>() {

    // Holds STATUS_IDLE until an AuthenticatedEvent arrives, then that event's status code;
    // onResume reads it to decide whether to request the profile.
    private var status = STATUS_IDLE

    private val retryHandler by lazy { Handler() }

    // One shared instance, so removeCallbacks in requestProfile can cancel a queued retry and at
    // most one stays pending.
    private val retryProfileRequest = Runnable { requestProfile() }

    init {
        // Set in init, before attachView runs, because attachView reads the sticky
        // AuthenticatedEvent.
        hasStickyEvents = true
    }

    override fun attachView(v: SignInView) {
        super.attachView(v)

        // A sticky event posted before this view attached restores the last status; the sticky
        // registration in onStart hands the same event to onEventMainThread, which shows it once.
        val event = getStickyEvent(AuthenticatedEvent::class.java)
        if (event != null) {
            status = event.status
        }
    }

    override fun onStart() {
        super.onStart()

        // The phone-login button shows only when the upper-cased user country is in
        // phoneAuthCountries, so "in" must be listed as "IN"; nothing changes without a context or
        // view.
        val countries = config.phoneAuthCountries
        context?.let { context ->
            view?.let {
                it.setFirebaseLoginButtonVisible(
                        countries.contains(CountryCodeUtils.getUserCountry(context).toUpperCase())
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Loading, loaded or not-authorized states send no request, so coming back to the screen
        // during a load does not start a second one.
        if (status in listOf(STATUS_IDLE, SocialBaseEvent.STATUS_FAILED)) {
            requestProfile()
        }
    }

    fun onSignInButtonClick() {
        view?.openFacebookLogin()
    }

    fun onPhoneNumberButtonClick() {
        view?.openFirebaseLogin()
    }

    fun onSkipButtonClick() {
        view?.showProgress()

        // Progress stays up until a later status update or an error view replaces it.
        doBravebexAuth()
    }

    fun onTermsButtonClick() {
        view?.showTerms()
    }

    fun onPolicyButtonClick() {
        view?.showPolicy()
    }

    fun onRetryClick() {
        view?.showProgress()

        doBravebexAuth()
    }

    fun onRetryCancelClick() {
        view?.onBack()
    }

    fun onEventMainThread(event: AuthenticatedEvent) {
        // Handles both the replayed sticky event and live ones, so the screen catches up to a
        // status posted while it was away.
        status = event.status
        updateStatus()
    }

    fun onEventMainThread(event: BravebexAuthResponseEvent) {
        when (event.status) {
            IResponseEvent.SUCCESS -> {
                // Both credentials are written before requestProfile, which reads the token just
                // stored; without a context the writes are skipped and requestProfile posts a
                // failed status.
                context?.let { context ->
                    BravebexAuthenticationPreference.setPermanentKey(
                            context,
                            event.permanentKey
                    )

                    AccessTokenPreference.setBraveBexAccessToken(
                            context,
                            event.sessionId
                    )
                }

                requestProfile()
            }
            // Any other response status is ignored.
            IResponseEvent.TEMPORARY_ERROR -> view?.showTemporaryError()
            IResponseEvent.PERMANENT_ERROR -> view?.showPermanentError()
        }
    }

    private fun updateStatus() {
        when (status) {
            SocialBaseEvent.STATUS_LOADING -> view?.showProgress()
            SocialBaseEvent.STATUS_LOADED -> openNextFragment()
            SocialBaseEvent.STATUS_FAILED,
            SocialBaseEvent.STATUS_NOT_AUTHORIZED -> view?.hideProgress()
        }
    }

    private fun requestProfile() {
        // Clears a pending retry first so repeated calls never stack timers.
        retryHandler.removeCallbacks(retryProfileRequest)
        view?.showProgress()

        context?.let { context ->
            AccessTokenPreference.getBraveBexAccessToken(context)?.let { token ->
                if (!hasSubscriberForEvent(UserAuthenticatedRequestEvent::class.java)) {
                    // Retry later until someone listens for the profile request
                    retryHandler.postDelayed(retryProfileRequest, 1_000)
                } else {
                    // Posted sticky so a subscriber that registers later still receives the
                    // request.
                    postSticky(
                            UserAuthenticatedRequestEvent(
                                    UserAuthenticatedData("bravebex", token)
                            )
                    )
                }

                // Skips the failure post below; reached only when a token exists.
                return
            }
        }

        // Reached without a context or token; the event comes back through onEventMainThread,
        // hides progress, and the next onResume tries again.
        postSticky(AuthenticatedEvent(SocialBaseEvent.STATUS_FAILED))
    }

    private fun openNextFragment() {
        view?.openNextFragment()
    }

    // Without a context nothing is sent, and any progress shown by the caller stays visible.
    private fun doBravebexAuth() {
        context?.let { context ->
            post(
                    BravebexAuthRequestEvent(
                            0,
                            BravebexAuthenticationPreference.getPermanentKey(context)
                    )
            )
        }
    }

    companion object {
        /**
         * Marks that no AuthenticatedEvent has been received yet.
         */
        private const val STATUS_IDLE = -1
    }
}
