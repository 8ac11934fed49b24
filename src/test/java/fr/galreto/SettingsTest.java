/*
 * Exercises SettingsActivity, and the IBAN screen it opens, under Robolectric and against the
 * backend. Settings stored through profileClient must show in the controls, a save must send the
 * controls' values back, and the menu actions must end the session or delete the account. open
 * waits for the pending tasks after setup, so every check sees the loaded settings. Dialogs are
 * answered with clickDialog, and screens the activity starts are read from its shadow's queue of
 * intents rather than run.
 */
package fr.galreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import fr.galreto.activity.EditProfileActivity;
import fr.galreto.activity.IBANActivity;
import fr.galreto.activity.SettingsActivity;
import fr.galreto.model.FeatureEnum;
import fr.galreto.model.SexEnum;
import fr.galreto.model.UserSettings;

import java.util.EnumSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends BackendBase {

    /** Stores 30 km, OTHER, notifications and vibrate on, ages 20 to 40, men. */
    private User signUpWithSettings() throws Exception {
        User user = signUp("carl");
        UserSettings settings = new UserSettings();
        settings.setDistance(30);
        settings.setFeatures(EnumSet.of(FeatureEnum.OTHER));
        // The two switches travel as shorts, 1 for on and 0 for off, which is how the later
        // asserts read them.
        settings.setNotification((short) 1);
        settings.setVibrate((short) 1);
        settings.setAgeMin(20);
        settings.setAgeMax(40);
        settings.setWantedSex(SexEnum.MALE);
        profileClient.updateSettings(user.email, user.token, settings);
        return user;
    }

    private SettingsActivity open() throws Exception {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        waitForTasks();
        return activity;
    }

    @Test
    public void loadShowsTheServerSettings() throws Exception {
        signUpWithSettings();
        SettingsActivity activity = open();

        // The seek bar's progress is the stored distance itself, 30, with no scaling.
        assertEquals(30, ((SeekBar) activity.findViewById(R.id.distance_bar)).getProgress());
        assertTrue(((Switch) activity.findViewById(R.id.notification_switch)).isChecked());
        assertTrue(((Switch) activity.findViewById(R.id.vibrate_switch)).isChecked());
        assertEquals("20", ((TextView) activity.findViewById(R.id.ageMinValueText)).getText().toString());
        assertEquals("40", ((TextView) activity.findViewById(R.id.ageMaxValueText)).getText().toString());
        // The wanted sex stored as MALE selects the male radio button.
        assertTrue(((RadioButton) activity.findViewById(R.id.maleSettingRadioButton)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.settingsOtherCheckBox)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.settingsWheelchairCheckBox)).isChecked());

        // The button only starts EditProfileActivity; the test reads the started intent instead of
        // running that screen.
        activity.findViewById(R.id.edit_profile_button).performClick();
        assertEquals(EditProfileActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void saveSendsTheControlsAndKeepsAnUntouchedAgeRange() throws Exception {
        User user = signUpWithSettings();
        SettingsActivity activity = open();
        ((CheckBox) activity.findViewById(R.id.settingsWheelchairCheckBox)).setChecked(true);
        ((Switch) activity.findViewById(R.id.notification_switch)).setChecked(false);
        // Only the wheelchair box and the notification switch changed, so every other value must
        // come back as signUpWithSettings stored it.
        activity.findViewById(R.id.save_settings_button).performClick();
        waitForTasks();

        UserSettings saved = profileClient.getUserSettings(user.email, user.token);
        // The newly ticked wheelchair joins the OTHER loaded from the server, since every ticked
        // box is sent.
        assertEquals(EnumSet.of(FeatureEnum.WHEELCHAIR, FeatureEnum.OTHER), saved.getFeatures());
        assertEquals(0, saved.getNotification());
        assertEquals(30, saved.getDistance());
        // The age controls were never touched, yet the range still reads 20 to 40. The screen
        // sends back the loaded range, not a default.
        assertEquals(20, saved.getAgeMin());
        assertEquals(40, saved.getAgeMax());
        assertEquals(SexEnum.MALE, saved.getWantedSex());
        // A successful save closes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveWithNoFeatureWarnsAndSendsNothing() throws Exception {
        User user = signUpWithSettings();
        SettingsActivity activity = open();
        ((CheckBox) activity.findViewById(R.id.settingsOtherCheckBox)).setChecked(false);
        // With no feature box ticked the save stops at a warning dialog; idle is enough since no
        // request goes out.
        activity.findViewById(R.id.save_settings_button).performClick();
        idle();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The server still holds OTHER alone, so nothing was sent.
        assertEquals(EnumSet.of(FeatureEnum.OTHER), profileClient.getUserSettings(user.email, user.token).getFeatures());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void resetSearchOffersRefusedCandidatesAgain() throws Exception {
        User refused = signUpCandidate("dana");
        User user = signUp("eric");
        swapClient.refuseCandidate(user.email, user.token, refused.id);
        assertFalse(candidates(user).contains(refused.id));

        // Reset asks for confirmation first, and only the positive answer clears the refusals,
        // after which the refused user is offered again.
        open().findViewById(R.id.reset_search_button).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        assertTrue(candidates(user).contains(refused.id));
    }

    @Test
    public void logoutEndsTheSessionAndOpensSignIn() throws Exception {
        User user = signUp("fred");
        SettingsActivity activity = open();
        // The logout menu item kills the token on the server and opens the sign-in screen.
        shadowOf(activity).clickMenuItem(R.id.action_settings_logout);
        waitForTasks();

        assertFalse(userClient.doCheckToken(user.email, user.token));
        // The token preference is emptied while the email preference keeps the address.
        assertEquals("", pref(R.string.pref_token));
        assertEquals(user.email, pref(R.string.pref_email));
        assertEquals(ProudLoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteAccountRemovesTheUser() throws Exception {
        User user = signUp("gina");
        SettingsActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.action_settings_delete_account);
        // Deletion happens only after the positive answer to a confirmation dialog.
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        // Logging in with secret now gives null, so the account can no longer sign in.
        assertNull(userClient.doLogin(user.email, "secret"));
        assertEquals("", pref(R.string.pref_token));
        // Unlike logout, deletion empties the email preference too and closes the screen.
        assertEquals("", pref(R.string.pref_email));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRejectedSaveOrDeleteKeepsTheScreenAndTheSession() throws Exception {
        User user = signUpWithSettings();
        SettingsActivity activity = open();
        // Logging out through the client leaves the screen holding a dead token, so both requests
        // below are refused.
        userClient.doLogout(user.email, user.token);
        activity.findViewById(R.id.save_settings_button).performClick();
        waitForTasks();
        assertEquals(context.getString(R.string.error_request_failed), ShadowToast.getTextOfLatestToast());

        // The refused delete must leave both preferences as they were, start no screen and keep
        // this one open.
        shadowOf(activity).clickMenuItem(R.id.action_settings_delete_account);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(user.email, pref(R.string.pref_email));
        assertEquals(user.token, pref(R.string.pref_token));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void donateOpensTheIbanScreenWhichCopiesTheIban() throws Exception {
        signUp("hugo");
        SettingsActivity activity = open();
        activity.findViewById(R.id.settings_donate_button).performClick();
        Intent donate = shadowOf(activity).getNextStartedActivity();
        assertEquals(IBANActivity.class.getName(), donate.getComponent().getClassName());

        // Built from the very intent SettingsActivity started, so whatever that intent carries
        // reaches the IBAN screen.
        IBANActivity iban = Robolectric.buildActivity(IBANActivity.class, donate).setup().get();
        iban.findViewById(R.id.copyIbanButton).performClick();
        ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
        // The first clipboard item must hold exactly this IBAN text, and a confirmation toast must
        // follow.
        assertEquals("FR7600000000000000000000000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(context.getString(R.string.iban_copied), ShadowToast.getTextOfLatestToast());
    }
}
