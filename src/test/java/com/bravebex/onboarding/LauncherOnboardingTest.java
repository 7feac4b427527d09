package com.bravebex.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravebex.main.BaseActivity;
import com.bravebex.onboarding.dialogs.CommentDialogFragment;
import com.bravebex.onboarding.dialogs.ContinueWithoutPermissionsDialog;
import com.bravebex.onboarding.dialogs.RateDialogFragment;
import com.bravebex.onboarding.fragments.InstallShellFragment;
import com.bravebex.onboarding.fragments.OnboardingFragment;
import com.bravebex.onboarding.fragments.OrientationFragment;
import com.bravebex.onboarding.fragments.PermissionsFragment;
import com.bravebex.onboarding.fragments.RateAppFragment;
import com.bravebex.onboarding.fragments.SignInFragment;
import com.bravebex.onboarding.fragments.VoyagerFirstTimeFragment;

import de.greenrobot.event.EventBus;

import in.bravebex.AppHarness;
import in.bravebex.launcher.AccessTokenPreference;
import in.bravebex.launcher.BravebexAuthenticationPreference;
import in.bravebex.launcher.dialogs.GoToApplicationInfoDialog;
import in.bravebex.launcher.dialogs.RetryDialog;
import in.bravebex.launcher.events.ReferralUrlReadyEvent;
import in.bravebex.playlist.launcher.PlaylistIntroLauncherActivity;
import in.bravebex.playlist.launcher.PlaylistLauncherActivity;
import in.bravebex.social.events.AuthenticatedEvent;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** The launcher icon: onboarding steps 12, 2, 0, 3, 4, then the VR home; the intro start: 7, 0, 8, 4. */
@RunWith(RobolectricTestRunner.class)
public class LauncherOnboardingTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void freshBus() {
        AppHarness.freshBus();
        assertNotNull(AppHarness.social);
    }

    @Test
    public void launcherRunsEveryStepInOrderThenOpensVr() {
        // The launch that makes the stored count 1 is a rate-dialog launch.
        prefs().edit().putInt("executecount", 0).commit();
        AppHarness app = new AppHarness(PlaylistLauncherActivity.class);

        current(app, InstallShellFragment.class).getView().findViewById(R.id.proceedButtonView).performClick();
        app.runFor(100);
        current(app, PermissionsFragment.class).getView().findViewById(R.id.skipButton).performClick();
        app.runFor(100);
        click(dialog(current(app, PermissionsFragment.class).getChildFragmentManager(), ContinueWithoutPermissionsDialog.class), DialogAction.POSITIVE);
        app.runFor(100);

        current(app, SignInFragment.class).getView().findViewById(R.id.skipButtonView).performClick();
        assertTrue(app.runUntil(() -> fragment(app) instanceof RateAppFragment, 10_000));
        // The guest account made by the social backend is kept on the phone.
        String key = BravebexAuthenticationPreference.INSTANCE.getPermanentKey(context);
        assertTrue(AppHarness.social.snapshot().toString().contains(key));
        assertNotNull(AccessTokenPreference.Companion.getBraveBexAccessToken(context));

        RateDialogFragment rate = dialog(((BaseActivity) app.activity()).getSupportFragmentManager(), RateDialogFragment.class);
        RatingBar bar = rate.getDialog().findViewById(R.id.ratingBar);
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, 5f, true);
        app.runFor(100);
        assertEquals("market://details?id=in.bravebex.launcher", shadowOf(app.activity()).getNextStartedActivity().getDataString());
        assertTrue(prefs().getBoolean("isRateDialogProcessed", false));

        // Turning the phone to landscape on the last step recreates the screen and opens VR.
        current(app, OrientationFragment.class);
        RuntimeEnvironment.setQualifiers("+land");
        app.controller.recreate();
        app.runFor(100);
        Intent vr = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals("in.bravebex.launcher.MainActivity", vr.getComponent().getClassName());
        assertTrue(app.activity().isFinishing());
    }

    @Test
    public void secondLaunchInTheSameProcessShowsTheRateStepAndSendsItsComment() {
        prefs().edit().putBoolean("PERMISSIONS_SHOWN", true).putInt("executecount", 2).commit();
        AppHarness first = new AppHarness(PlaylistLauncherActivity.class);
        current(first, InstallShellFragment.class).getView().findViewById(R.id.proceedButtonView).performClick();
        first.runFor(100);
        current(first, SignInFragment.class).getView().findViewById(R.id.skipButtonView).performClick();
        assertTrue(first.runUntil(() -> fragment(first) instanceof OrientationFragment, 10_000));
        first.controller.pause().stop().destroy();

        // The count is now 4: the rate step is due after the sign-in that the bus still holds.
        AppHarness app = new AppHarness(PlaylistLauncherActivity.class);
        current(app, InstallShellFragment.class).getView().findViewById(R.id.proceedButtonView).performClick();
        app.runFor(100);
        current(app, RateAppFragment.class);
        FragmentManager manager = ((BaseActivity) app.activity()).getSupportFragmentManager();
        RatingBar bar = dialog(manager, RateDialogFragment.class).getDialog().findViewById(R.id.ratingBar);
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, 2f, true);
        app.runFor(100);
        CommentDialogFragment comment = dialog(manager, CommentDialogFragment.class);
        ((EditText) comment.getDialog().findViewById(R.id.commentView)).setText("Too dark");
        click(comment, DialogAction.POSITIVE);
        assertTrue(app.runUntil(() -> AppHarness.social.snapshot().get("feedbacks").toString().contains("Too dark"), 10_000));
        current(app, OrientationFragment.class);
    }

    @Test
    public void signInErrorFromTheBackendOffersRetryAndStaysOnTheStep() {
        shellInstalled();
        prefs().edit().putBoolean("PERMISSIONS_SHOWN", true).commit();
        BravebexAuthenticationPreference.INSTANCE.setPermanentKey(context, "key-the-server-never-gave");
        AppHarness app = new AppHarness(PlaylistLauncherActivity.class);

        SignInFragment signIn = current(app, SignInFragment.class);
        signIn.getView().findViewById(R.id.skipButtonView).performClick();
        FragmentManager manager = ((BaseActivity) app.activity()).getSupportFragmentManager();
        assertTrue(app.runUntil(() -> manager.findFragmentByTag(SignInFragment.RETRY_DIALOG_TAG) != null, 10_000));

        assertTrue(fragment(app) instanceof SignInFragment);
        assertTrue(manager.findFragmentByTag(SignInFragment.RETRY_DIALOG_TAG) instanceof RetryDialog);
        assertEquals(null, AccessTokenPreference.Companion.getBraveBexAccessToken(context));
    }

    @Test
    public void deniedPermissionsAreAskedOnceThenSentToAppSettings() {
        shellInstalled();
        // CAMERA was allowed earlier.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(context).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE);
        AppHarness app = new AppHarness(PlaylistLauncherActivity.class);

        PermissionsFragment permissions = current(app, PermissionsFragment.class);
        RecyclerView list = permissions.getView().findViewById(R.id.recyclerView);
        // INTERNET (granted at install), granted CAMERA and never-listed WRITE_EXTERNAL_STORAGE are left out.
        assertEquals(3, list.getAdapter().getItemCount());

        // The unticked first row is not asked for.
        list.getChildAt(0).performClick();
        permissions.getView().findViewById(R.id.requestButton).performClick();
        Activity activity = app.activity();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(asked));
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(code, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(prefs().getBoolean("PERMISSIONS_SHOWN", false));
        assertTrue(permissions.getView().findViewById(R.id.requestButton).isEnabled());

        // Denied before and no rationale offered: the app-info dialog instead of a new request.
        permissions.getView().findViewById(R.id.requestButton).performClick();
        app.runFor(100);
        assertNotNull(permissions.getChildFragmentManager().findFragmentByTag("go_to_settings_confirmation"));
        assertTrue(permissions.getChildFragmentManager().findFragmentByTag("go_to_settings_confirmation") instanceof GoToApplicationInfoDialog);

        permissions.getView().findViewById(R.id.skipButton).performClick();
        app.runFor(100);
        click(dialog(permissions.getChildFragmentManager(), ContinueWithoutPermissionsDialog.class), DialogAction.NEGATIVE);
        app.runFor(100);
        assertTrue(fragment(app) instanceof PermissionsFragment);
        permissions.getView().findViewById(R.id.skipButton).performClick();
        app.runFor(100);
        click(dialog(permissions.getChildFragmentManager(), ContinueWithoutPermissionsDialog.class), DialogAction.POSITIVE);
        app.runFor(100);
        assertTrue(fragment(app) instanceof SignInFragment);
    }

    @Test
    public void introStartPagesThenSignInSharesTheUsersReferralLinkThenVr() {
        AppHarness.installShareTarget();
        AppHarness app = new AppHarness(PlaylistIntroLauncherActivity.class);
        OnboardingFragment intro = current(app, OnboardingFragment.class);
        ViewPager pager = intro.getView().findViewById(R.id.onboardingViewPager);
        for (int page = 0; page < 3; page++) {
            assertEquals(page, pager.getCurrentItem());
            intro.getView().findViewById(R.id.nextButtonView).performClick();
            app.runFor(100);
        }

        current(app, SignInFragment.class).getView().findViewById(R.id.skipButtonView).performClick();
        assertTrue(app.runUntil(() -> fragment(app) instanceof VoyagerFirstTimeFragment, 10_000));
        View voyager = fragment(app).getView();
        assertFalse(voyager.findViewById(R.id.nextButtonView).isEnabled());
        // The link comes from the backend after sign-in; Share waits for nothing else.
        assertTrue(app.runUntil(() -> EventBus.getDefault().getStickyEvent(ReferralUrlReadyEvent.class) != null, 10_000));
        voyager.findViewById(R.id.shareButtonView).performClick();
        Intent shared = shadowOf(app.activity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String user = EventBus.getDefault().getStickyEvent(AuthenticatedEvent.class).getProfile().getUid();
        assertEquals(AppHarness.social.getBaseUrl() + "/join?referrer=" + user, shared.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(voyager.findViewById(R.id.nextButtonView).isEnabled());

        voyager.findViewById(R.id.nextButtonView).performClick();
        app.runFor(100);
        current(app, OrientationFragment.class).getView().findViewById(R.id.startupSkipView).performClick();
        assertEquals("in.bravebex.launcher.MainActivity", shadowOf(app.activity()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aUserWhoAlreadySharedMayGoOnAtOnce() {
        prefs().edit().putBoolean("LINK_SHARED", true).putBoolean("MULTISCREEN_ONBOARDIND_SHOWN", true).commit();
        AppHarness app = new AppHarness(PlaylistIntroLauncherActivity.class);
        current(app, SignInFragment.class).getView().findViewById(R.id.skipButtonView).performClick();
        assertTrue(app.runUntil(() -> fragment(app) instanceof VoyagerFirstTimeFragment, 10_000));
        assertTrue(fragment(app).getView().findViewById(R.id.nextButtonView).isEnabled());
    }

    private android.content.SharedPreferences prefs() {
        return context.getSharedPreferences(context.getPackageName() + "_preference", Context.MODE_PRIVATE);
    }

    public static void shellInstalled() {
        PackageInfo shell = new PackageInfo();
        shell.packageName = "in.bravebex.shell";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(shell);
    }

    public static Fragment fragment(AppHarness app) {
        return ((BaseActivity) app.activity()).getCurrentFragment();
    }

    private static <T extends Fragment> T current(AppHarness app, Class<T> type) {
        Fragment fragment = fragment(app);
        assertTrue("showing " + fragment, type.isInstance(fragment));
        return type.cast(fragment);
    }

    private static <T extends DialogFragment> T dialog(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + manager.getFragments());
    }

    public static void click(DialogFragment dialog, DialogAction action) {
        ((MaterialDialog) dialog.getDialog()).getActionButton(action).performClick();
    }
}
