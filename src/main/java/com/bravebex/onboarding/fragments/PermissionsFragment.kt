/*
 * Shows the onboarding permissions screen as a passive view for PermissionsPresenter. Button
 * clicks and permission results go to the presenter, which calls back into this fragment to fill
 * the list, enable the request button, show dialogs, open pages or move on. The list is backed by
 * one lazily created adapter: setPermissions hands it the items and updatePermissions refreshes
 * it. Permission requests use a fixed request code, and only results carrying that code reach the
 * presenter. The presenter's isDaydreamActivity flag is set in onCreate, before any view exists.
 */
package com.bravebex.onboarding.fragments

import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.bravebex.common.framework.Utilities
import com.bravebex.main.BaseMvpFragment
import com.bravebex.onboarding.R
import com.bravebex.onboarding.adapters.PermissionsAdapter
import com.bravebex.onboarding.dialogs.ContinueWithoutPermissionsDialog
import com.bravebex.onboarding.models.PermissionItem
import com.bravebex.onboarding.presenters.PermissionsPresenter
import com.bravebex.onboarding.views.PermissionsView
import `in`.bravebex.launcher.activities.LauncherActivity
import `in`.bravebex.launcher.dialogs.GoToApplicationInfoDialog
import org.jetbrains.anko.browse

open class PermissionsFragment : BaseMvpFragment<PermissionsView, PermissionsPresenter>(), PermissionsView {

    override val baseView = this

    override val contentResId: Int
        get() = R.layout.fragment_permissions

    override fun createPresenter() = PermissionsPresenter()

    override fun showProgress() {}

    override fun hideProgress() {}

    /**
     * Created on first use, so setPermissions and onViewCreated share the same instance whichever
     * one touches it first.
     */
    private val adapter: PermissionsAdapter by lazy { PermissionsAdapter() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // viewer type 1 is the Daydream viewer
        presenter.isDaydreamActivity = Utilities.getViewerType(activity) == 1
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // getView() is set once onViewCreated runs; each !! lookup throws if the layout lacks that
        // id.
        getView()!!.findViewById<TextView>(R.id.policyButton)!!.apply {
            // The string resource holds HTML, which is converted to a Spanned so its markup
            // renders in the TextView.
            text = Utilities.fromHtmlToSpanned(this@PermissionsFragment.getString(R.string.permissions_policy))

            setOnClickListener {
                presenter.onPolicyButtonClick()
            }
        }

        getView()!!.findViewById<TextView>(R.id.usageButton)!!.apply {
            text = Utilities.fromHtmlToSpanned(this@PermissionsFragment.getString(R.string.usage_policy))

            setOnClickListener {
                presenter.onTermsButtonClick()
            }
        }

        getView()!!.findViewById<Button>(R.id.requestButton)!!.apply {
            setOnClickListener {
                presenter.onRequestButtonClick()
            }
        }

        getView()!!.findViewById<Button>(R.id.skipButton)!!.apply {
            setOnClickListener {
                presenter.onSkipButtonClick()
            }
        }

        getView()!!.findViewById<RecyclerView>(R.id.recyclerView)!!.apply {
            layoutManager = LinearLayoutManager(this@PermissionsFragment.context)
            // Qualified with this@PermissionsFragment because inside apply a bare adapter would
            // resolve to the RecyclerView's own property.
            adapter = this@PermissionsFragment.adapter
        }

        getView()!!.findViewById<TextView>(R.id.permissionsIntroMessage)!!.apply {
            text = getString(R.string.permissions_message_single_app)
        }
    }

    /**
     * Results with any other request code are dropped here; the presenter receives only the
     * permission names, as a List.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQUEST_CODE_PERMISSIONS_VR_ONBOARDING) {
            presenter.onPermissionResult(permissions.toList())
        }
    }

    override fun setPermissions(permissions: List<PermissionItem>) {
        adapter.permissions = permissions
    }

    /**
     * Rebinds every row, for cases where the presenter changed items already handed over through
     * setPermissions.
     */
    override fun updatePermissions() {
        adapter.notifyDataSetChanged()
    }

    override fun showContinueDialog() {
        // Shown in the child fragment manager and tagged with the dialog's class name.
        ContinueWithoutPermissionsDialog().show(childFragmentManager, ContinueWithoutPermissionsDialog::class.java.canonicalName)
    }

    override fun showGoToApplicationInfoDialog() {
        val messageTitle = getString(R.string.base_permissions_app_info_dialog_title)
        val messageBody = getString(R.string.base_permissions_app_info_dialog_content)
        GoToApplicationInfoDialog.newInstance(messageTitle, messageBody).show(childFragmentManager, "go_to_settings_confirmation")
    }

    override fun showTerms() {
        baseActivity.browse("http://launcher.example/terms-condition.html", false)
    }

    override fun showPolicy() {
        baseActivity.browse("http://launcher.example/privacy-policy.html", false)
    }

    /**
     * Looks the button up again on each call, so this needs the view to exist; getView()!! throws
     * otherwise.
     */
    override fun setRequestButtonEnable(enabled: Boolean) {
        getView()!!.findViewById<Button>(R.id.requestButton)!!.apply {
            isEnabled = enabled
        }
    }

    override fun requestPermissions(permissions: List<String>) {
        // Uses the fragment's own requestPermissions, so the answer comes back to
        // onRequestPermissionsResult above with the same code.
        requestPermissions(permissions.toTypedArray(), REQUEST_CODE_PERMISSIONS_VR_ONBOARDING)
    }

    override fun openNextFragment() {
        // Inside a LauncherActivity the onboarding moves to its next step; in any other host the
        // activity finishes instead.
        baseActivity.let { if (it is LauncherActivity<*, *>) it.onNextFragment() else it.finish() }
    }

    override fun shouldShowRequestPermissionRationale(permission: String): Boolean {
        // Checked against the host activity; Android returns true when the permission was denied
        // before without "don't ask again".
        return ActivityCompat.shouldShowRequestPermissionRationale(baseActivity, permission)
    }

    companion object {

        /**
         * The same constant is used to send the request and to filter results, so both sides must
         * keep using it.
         */
        const val REQUEST_CODE_PERMISSIONS_VR_ONBOARDING = 9471

        fun newInstance(): PermissionsFragment {
            return PermissionsFragment()
        }
    }
}
