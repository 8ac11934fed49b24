/*
 * Calls the REST clients directly, with no activity, to check the rules the server applies. These
 * cover unique emails and token lifetime, which users the candidate search offers, and how
 * friendships form and end. friends turns the messaging friend list into ids so they compare with
 * List.of, and at builds a Location that holds only a latitude and a longitude.
 */
package fr.galreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import fr.galreto.model.UserDTO;
import fr.galreto.model.UserProfile;
import fr.galreto.task.ProudMessagingRestClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RestClientsTest extends BackendBase {
    private final ProudMessagingRestClient messagingClient = new ProudMessagingRestClient();

    private List<Long> friends(User user) {
        List<Long> ids = new ArrayList<>();
        for (UserDTO friend : messagingClient.getFriends(user.email, user.token)) {
            ids.add(friend.getId());
        }
        return ids;
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void takenEmailIsRefusedAndATokenDiesAtLogout() throws Exception {
        User user = signUp("quinn");
        // Reusing a taken email is refused even with another name and password.
        assertFalse(userClient.doCreateUser("other", user.email, "other"));
        assertTrue(userClient.doCheckToken(user.email, user.token));

        userClient.doLogout(user.email, user.token);
        assertFalse(userClient.doCheckToken(user.email, user.token));
        // Once the token is dead, settings requests are refused and the client gives null.
        assertNull(profileClient.getUserSettings(user.email, user.token));
    }

    @Test
    public void candidatesMatchTheSettingsAndRefusedOnesAreLeftOut() throws Exception {
        User match = signUpCandidate("rita");
        User tooOld = signUpCandidate("sara");
        UserProfile old = profileClient.getProfile(tooOld.email, tooOld.token);
        // At 80, sara is expected to fall outside the age range the searcher wants, so saving this
        // profile removes her from the results.
        old.setAge(80);
        profileClient.saveProfile(tooOld.email, tooOld.token, old);
        // A plain signUp profile is expected not to match the sex the searcher wants, unlike the
        // signUpCandidate ones.
        User man = signUp("theo");
        User refused = signUpCandidate("ursula");
        User user = signUp("victor");
        swapClient.refuseCandidate(user.email, user.token, refused.id);

        List<Long> ids = candidates(user);
        assertTrue(ids.contains(match.id));
        assertFalse(ids.contains(tooOld.id));
        assertFalse(ids.contains(man.id));
        assertFalse(ids.contains(refused.id));
        // The searcher is never offered as their own candidate.
        assertFalse(ids.contains(user.id));
    }

    @Test
    public void candidatesBeyondTheDistanceAreLeftOut() throws Exception {
        User near = signUpCandidate("wanda");
        // near is about 17 km from the searcher's point and far about 395 km away, so the search
        // distance is expected to fall between the two.
        swapClient.updateLocation(near.email, near.token, at(48.85, 2.35));
        User far = signUpCandidate("xena");
        swapClient.updateLocation(far.email, far.token, at(45.76, 4.84));
        User user = signUp("yves");
        swapClient.updateLocation(user.email, user.token, at(48.80, 2.13));

        List<Long> ids = candidates(user);
        assertTrue(ids.contains(near.id));
        assertFalse(ids.contains(far.id));
    }

    @Test
    public void mutualAcceptsMakeFriendsUntilUnmatched() throws Exception {
        User friend = signUpCandidate("zelda");
        User user = signUp("adam");
        // Accepting succeeds before the other side has answered; an id 100 past the user's own is
        // expected to match no account, so that accept gives false.
        assertTrue(swapClient.acceptCandidate(user.email, user.token, friend.id));
        assertFalse(swapClient.acceptCandidate(user.email, user.token, user.id + 100));
        // A one-sided accept makes no friendship yet already removes the accepted user from the
        // candidates.
        assertTrue(friends(user).isEmpty());
        assertFalse(candidates(user).contains(friend.id));

        // The second accept, from the other side, makes the pair friends both ways.
        swapClient.acceptCandidate(friend.email, friend.token, user.id);
        assertEquals(List.of(friend.id), friends(user));
        assertEquals(List.of(user.id), friends(friend));

        // Unmatching from one side ends the friendship for both.
        swapClient.unMatchFriend(user.email, user.token, friend.id);
        assertTrue(friends(user).isEmpty());
        assertTrue(friends(friend).isEmpty());
    }
}
