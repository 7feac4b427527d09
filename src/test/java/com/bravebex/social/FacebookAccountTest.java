package com.bravebex.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.afollestad.materialdialogs.DialogAction;
import com.bravebex.authentication.facebook.activities.LinkFacebookActivity;
import com.bravebex.main.BaseActivity;
import com.bravebex.onboarding.LauncherOnboardingTest;
import com.bravebex.onboarding.R;
import com.bravebex.onboarding.fragments.SignInFragment;
import com.bravebex.remote.fragments.ExoPlayerControl;
import com.bravebex.remote.scenes.NewCommentScene;
import com.bravebex.remote.scenes.VideoPlayerScene;
import com.bravebex.security.AuthenticationHelpers;
import com.bravebex.social.services.FacebookSecurityContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

import in.bravebex.AppHarness;
import in.bravebex.launcher.AccessTokenPreference;
import in.bravebex.launcher.ContextExtensionsKt;
import in.bravebex.launcher.MainActivity;
import in.bravebex.playlist.launcher.PlaylistLauncherActivity;
import in.bravebex.social.events.AuthenticatedEvent;
import in.bravebex.social.events.SocialAuthRequestEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Signing in with Facebook on the onboarding's sign-in step, and linking a guest to Facebook. */
@RunWith(RobolectricTestRunner.class)
public class FacebookAccountTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshBus() {
        AppHarness.freshBus();
        AppHarness.facebookError = null;
    }

    /** The launcher on its sign-in step (the shell installed, permissions asked before). */
    private AppHarness signInStep() {
        LauncherOnboardingTest.shellInstalled();
        ContextExtensionsKt.setProperty(context, "PERMISSIONS_SHOWN", true);
        AppHarness app = new AppHarness(PlaylistLauncherActivity.class);
        assertTrue(LauncherOnboardingTest.fragment(app) instanceof SignInFragment);
        return app;
    }

    /** Clicks "Continue with Facebook" and returns the login screen that opens over the step. */
    private static AppHarness continueWithFacebook(AppHarness app) throws Exception {
        LauncherOnboardingTest.fragment(app).getView().findViewById(R.id.signInButtonView).performClick();
        return app.openStarted();
    }

    private static JsonObject serverUser(String id) {
        for (JsonElement e : AppHarness.social.snapshot().getAsJsonArray("users")) {
            if (id.equals(e.getAsJsonObject().get("_id").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean stored(String list, String type, String userId) {
        for (JsonElement e : AppHarness.social.snapshot().getAsJsonArray(list)) {
            JsonObject o = e.getAsJsonObject();
            if (type.equals(o.get("type").getAsString()) && o.has("userId") && userId.equals(o.get("userId").getAsString())) {
                return true;
            }
        }
        return false;
    }

    private static AuthenticatedEvent auth() {
        return EventBus.getDefault().getStickyEvent(AuthenticatedEvent.class);
    }

    @Test
    public void facebookUserSignsInMovesOnAndCommentsAndReactsInVr() throws Exception {
        AppHarness.facebookUser = "Grace Hopper";
        AppHarness app = signInStep();
        AppHarness login = continueWithFacebook(app);
        assertTrue(login.runUntil(() -> login.activity().isFinishing(), 10_000));
        login.back();
        assertTrue(app.runUntil(() -> !(LauncherOnboardingTest.fragment(app) instanceof SignInFragment), 10_000));

        // A new user with the Facebook provider; the permissions granted in the dialog let it comment and vote.
        String id = auth().getProfile().getUid();
        assertEquals("Grace", serverUser(id).get("firstName").getAsString());
        assertEquals("facebook", serverUser(id).getAsJsonArray("providers").get(0).getAsJsonObject().get("name").getAsString());
        FacebookSecurityContext facebook = (FacebookSecurityContext) auth().getSecurityContexts().get(0);
        assertEquals(Arrays.asList("public_profile", "user_friends", "email"), Arrays.asList(facebook.getFacebookScopes()));
        assertTrue(AuthenticationHelpers.INSTANCE.canComment(auth().getSecurityContexts()));

        AppHarness vr = new AppHarness(MainActivity.class);
        String title = "Cat in the Attic (360 Horror)";
        assertTrue(vr.runUntil(() -> AppHarness.texts(vr.activeScene()).contains(title), 10_000));
        VideoPlayerScene scene = (VideoPlayerScene) vr.click(title);
        Object timeline = AppHarness.field(scene, "timelineFragment");
        ExoPlayerControl player = (ExoPlayerControl) AppHarness.field(scene, "playerControl");
        assertTrue(vr.runUntil(() -> AppHarness.field(timeline, "intervalsByIndex") != null && player.getPosition() > 0, 10_000));
        SocialPlayerTest.click(vr, AppHarness.field(timeline, "commentFragment"), "composeCommentButton");
        NewCommentScene compose = (NewCommentScene) AppHarness.dialogue(scene);
        compose.onTextChange("Meow?");
        SocialPlayerTest.click(vr, compose, "submitButton");
        assertTrue(vr.runUntil(() -> stored("posts", "comment", id) && AppHarness.dialogue(scene) == null, 10_000));
        SocialPlayerTest.click(vr, AppHarness.field(scene, "controlsFragment"), "reactionsButton");
        assertTrue(vr.runUntil(() -> stored("reactions", "like", id), 10_000));
    }

    @Test
    public void cancelledSignInStaysOnTheStepAndAnErrorOffersARetryThatWorks() throws Exception {
        AppHarness app = signInStep();
        AppHarness.facebookUser = null;
        AppHarness login = continueWithFacebook(app);
        assertTrue(login.runUntil(() -> login.activity().isFinishing(), 10_000));
        login.back();
        app.runFor(500);
        assertTrue(LauncherOnboardingTest.fragment(app) instanceof SignInFragment);
        assertNull(AccessTokenPreference.Companion.getBraveBexAccessToken(context));

        AppHarness.facebookUser = "Edsger Dijkstra";
        AppHarness.facebookError = "Network is unreachable";
        AppHarness retry = continueWithFacebook(app);
        FragmentManager manager = ((BaseActivity) retry.activity()).getSupportFragmentManager();
        assertTrue(retry.runUntil(() -> manager.findFragmentByTag("TRY_AGAIN_DIALOG") != null, 10_000));
        DialogFragment dialog = (DialogFragment) manager.findFragmentByTag("TRY_AGAIN_DIALOG");
        LauncherOnboardingTest.click(dialog, DialogAction.POSITIVE);
        assertTrue(retry.runUntil(() -> retry.activity().isFinishing(), 10_000));
        retry.back();
        assertTrue(app.runUntil(() -> !(LauncherOnboardingTest.fragment(app) instanceof SignInFragment), 10_000));
    }

    @Test
    public void linkingGivesTheSignedInGuestTheFacebookProvider() {
        AppHarness.facebookUser = "Alan Turing";
        AppHarness app = new AppHarness(MainActivity.class);
        EventBus.getDefault().post(new SocialAuthRequestEvent());
        assertTrue(app.runUntil(() -> SocialPlayerTest.signedIn(1), 10_000));
        String guest = auth().getProfile().getUid();

        AppHarness link = new AppHarness(LinkFacebookActivity.class);
        assertTrue(link.runUntil(() -> link.activity().isFinishing(), 10_000));
        assertEquals(SocialLinkingConstants.INSTANCE.getLINK_SUCCESS(), shadowOf(link.activity()).getResultCode());
        assertTrue(link.runUntil(() -> SocialPlayerTest.signedIn(2), 10_000));
        assertEquals(guest, auth().getProfile().getUid());
        assertEquals("facebook", serverUser(guest).getAsJsonArray("providers").get(1).getAsJsonObject().get("name").getAsString());
    }
}
