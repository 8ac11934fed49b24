/*
 * Drives the profile screens under Robolectric against the backend that BackendBase reaches. Each
 * test signs users up through the REST clients and opens EditProfileActivity or
 * FriendProfileActivity. It then lets pending work finish with waitForTasks or idle. Finally it
 * checks the widgets, the latest toast or dialog, or what the server now returns through
 * profileClient and swapClient. Pictures are built on the fly as blank PNGs of a chosen size, so a
 * test can tell which picture came back by its width and height alone.
 */
package fr.galreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import fr.galreto.activity.EditProfileActivity;
import fr.galreto.activity.FriendProfileActivity;
import fr.galreto.model.FeatureEnum;
import fr.galreto.model.SexEnum;
import fr.galreto.model.UserProfile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.EnumSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends BackendBase {

    /**
     * Encodes a blank ARGB_8888 bitmap of the given size as PNG. PNG is lossless, so the quality
     * of 100 has no effect, and the pixel size is the only property tests compare later.
     */
    private static byte[] picture(int width, int height) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /**
     * Writes an 8 by 8 PNG into the app cache and uploads it as the user's own picture, so screens
     * that load a picture have one to show. friendProfileShowsTheFriend relies on that width of 8.
     */
    private void uploadPicture(User user) throws Exception {
        File file = new File(context.getCacheDir(), "upload.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(picture(8, 8));
        }
        profileClient.uploadFile(user.email, user.token, file);
    }

    /**
     * Works for EditText too, since it extends TextView, and turns the CharSequence into a String
     * so assertEquals compares content.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void editProfileLoadsTheServerProfileAndPicture() throws Exception {
        User user = signUpCandidate("kim");
        uploadPicture(user);
        EditProfileActivity activity = Robolectric.setupActivity(EditProfileActivity.class);
        // The screen fills its fields only after setup returns, so the checks must wait for the
        // pending tasks or they would read empty views.
        waitForTasks();

        // These expected values are the ones the profile made by signUpCandidate carries: the
        // name, a greeting built from it, age 30, female, and wheelchair as the only feature.
        assertEquals("kim", text(activity, R.id.textNameprofile));
        assertEquals("Hello, I am kim", text(activity, R.id.textprofile));
        assertEquals("30", text(activity, R.id.ageProfile));
        assertTrue(((RadioButton) activity.findViewById(R.id.femaleProfileRadioButton)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.profileWheelchairCheckBox)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.profileOtherCheckBox)).isChecked());
        // Only checks that some drawable was set; the uploaded picture is what makes this
        // non-null.
        assertNotNull(((ImageView) activity.findViewById(R.id.targetimage)).getDrawable());
    }

    @Test
    public void pickedPictureAndProfileAreSaved() throws Exception {
        User user = signUp("leo");
        EditProfileActivity activity = Robolectric.setupActivity(EditProfileActivity.class);
        waitForTasks();
        // Registers a 40 by 20 PNG as the content behind this URI, so the activity can open it
        // when the pick result arrives.
        Uri uri = Uri.parse("content://media/external/images/media/1");
        shadowOf(context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(picture(40, 20)));
        activity.findViewById(R.id.loadimage).performClick();
        // Clicking load image starts an activity for result; its own intent is answered with
        // RESULT_OK and the URI as data, the way a picker would reply.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

        ((EditText) activity.findViewById(R.id.textprofile)).setText("I like trains");
        ((EditText) activity.findViewById(R.id.ageProfile)).setText("44");
        ((CheckBox) activity.findViewById(R.id.profileNeurodivergentCheckBox)).setChecked(true);
        activity.findViewById(R.id.save_profile).performClick();
        // The screen finishes only once the save went through, so this polls up to 100 times with
        // 50 ms sleeps (about 5 seconds), running the main looper each round, and stops as soon as
        // the activity is finishing.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            idle();
        }

        UserProfile saved = profileClient.getProfile(user.email, user.token);
        assertEquals("leo", saved.getName());
        assertEquals("I like trains", saved.getPresentation());
        assertEquals(44, saved.getAge());
        // No sex was chosen on screen, so the profile from signUp is expected to keep MALE.
        assertEquals(SexEnum.MALE, saved.getSex());
        // Only the neurodivergent box was ticked, and that is the whole set expected back.
        assertEquals(EnumSet.of(FeatureEnum.NEURODIVERGENT), saved.getFeatures());
        Bitmap stored = profileClient.getFile(user.email, user.token);
        // The picked 40 by 20 image is expected back as 1000 by 500, so the screen scales the
        // picture before upload and keeps its 2:1 ratio.
        assertEquals(1000, stored.getWidth());
        assertEquals(500, stored.getHeight());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void blankPresentationWarnsAndSendsNothing() throws Exception {
        User user = signUp("max");
        EditProfileActivity activity = Robolectric.setupActivity(EditProfileActivity.class);
        ((CheckBox) activity.findViewById(R.id.profileOtherCheckBox)).setChecked(true);
        ((EditText) activity.findViewById(R.id.textprofile)).setText("  ");
        // A presentation of only spaces counts as blank. The OTHER box ticked above must therefore
        // never reach the server.
        activity.findViewById(R.id.save_profile).performClick();
        // idle is enough because the check stops the save before any request; only the dialog
        // needs the looper to run.
        idle();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The features are still empty, which shows no save was sent.
        assertTrue(profileClient.getProfile(user.email, user.token).getFeatures().isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anAgeBeyondAnIntOrARejectedSaveKeepsTheScreenOpenAndSaysSo() throws Exception {
        User user = signUpCandidate("mia");
        uploadPicture(user);
        EditProfileActivity activity = Robolectric.setupActivity(EditProfileActivity.class);
        waitForTasks();
        ((EditText) activity.findViewById(R.id.textprofile)).setText("Changed");
        ((EditText) activity.findViewById(R.id.ageProfile)).setText("99999999999");
        // 99999999999 is larger than Integer.MAX_VALUE (2147483647), so reading the age as an int
        // fails. The test expects the same request-failed toast a server refusal gives, and the
        // old presentation left on the server.
        activity.findViewById(R.id.save_profile).performClick();
        waitForTasks();
        assertEquals(context.getString(R.string.error_request_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("Hello, I am mia", profileClient.getProfile(user.email, user.token).getPresentation());

        // Cleared so the second toast check cannot pass on the toast left by the first save.
        ShadowToast.reset();
        ((EditText) activity.findViewById(R.id.ageProfile)).setText("31");
        // Logging out outside the screen leaves it holding a dead token, so this save is refused
        // by the server.
        userClient.doLogout(user.email, user.token);
        activity.findViewById(R.id.save_profile).performClick();
        waitForTasks();
        assertEquals(context.getString(R.string.error_request_failed), ShadowToast.getTextOfLatestToast());
        // An upload with the logged-out token is refused as well; the client reports that as
        // false.
        assertFalse(profileClient.uploadFile(user.email, user.token, new File(context.getFilesDir(), "picFile.jpg")));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void friendProfileShowsTheFriend() throws Exception {
        User friend = signUpCandidate("nina");
        uploadPicture(friend);
        User user = signUp("omar");
        // Only friends may read each other's profile, as the null for a stranger at the end shows.
        befriend(user, friend);

        // FRIEND_ID in the starting intent selects whose profile the screen loads.
        FriendProfileActivity activity = Robolectric.buildActivity(FriendProfileActivity.class,
                new Intent(context, FriendProfileActivity.class).putExtra("FRIEND_ID", friend.id)).setup().get();
        waitForTasks();

        assertEquals("nina", text(activity, R.id.friendname));
        assertEquals("Hello, I am nina", text(activity, R.id.friendtext));
        // The bitmap is 8 pixels wide, the size uploadPicture made, so the friend's own picture
        // was loaded.
        Bitmap picture = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.friendimage)).getDrawable()).getBitmap();
        assertEquals(8, picture.getWidth());
        // A user who was just signed up is nobody's friend, so the client gives null instead of a
        // profile.
        assertNull(swapClient.getFriendProfile(user.email, user.token, signUp("paul").id));
    }
}
