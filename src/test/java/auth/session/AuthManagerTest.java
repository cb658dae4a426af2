/*
 * Drives AuthManager against the local auth server, capturing each callback through Await.call. As
 * the assertions read it, element 0 of the returned list is the callback's name and the elements
 * after it are its arguments, such as the YFUser at 1 or an error code of 404. setUp starts the
 * servers, initialises AppInfoProvider and records every user change as an old and new pair in
 * changes, which the cases check in order.
 */
package auth.session;

import static com.zenratra.storage.Await.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.zenratra.auth.m.SType;
import com.zenratra.auth.m.YFUser;
import com.zenratra.storage.Await;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import auth.session.AuthEndpoints.AuthAction;
import authcore.AppInfoProvider;
import authcore.AuthResultCallback;
import authcore.UpdateCallback;
import standin.StandinServers;

@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each element is {oldUser, newUser}, appended in the order the listener is called.
     */
    private final List<YFUser[]> changes = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StandinServers.start();
        AppInfoProvider.init(app);
        AppInfoProvider.addUserStateListener((oldUser, newUser) -> changes.add(new YFUser[]{oldUser, newUser}));
    }

    private static List<Object> auth(AuthAction action, String userId, SType type, String account) throws Exception {
        // The country argument is always DE; the login case still expects US, so the returned
        // user's country does not come from this argument.
        return call(AuthResultCallback.class, cb -> AuthManager.authenticate(action, userId, type, account, "DE", cb));
    }

    @Test
    public void registerLoginCachedAcrossRestartAndListenersTold() throws Exception {
        YFUser registered = Await.register();
        List<Object> login = auth(AuthAction.LOGIN, registered.getUserid(), null, null);
        YFUser loggedIn = (YFUser) login.get(1);
        assertEquals(registered.getUserid(), loggedIn.getUserid());
        assertEquals("US", loggedIn.getCountryCode());
        // The register call gives the change null to registered, and the login call gives
        // registered to loggedIn; assertSame requires these to be the very objects returned.
        assertNull(changes.get(0)[0]);
        assertSame(registered, changes.get(0)[1]);
        assertSame(registered, changes.get(1)[0]);
        assertSame(loggedIn, changes.get(1)[1]);

        // Initialising again has to read the signed-in user back from storage.
        AppInfoProvider.init(app);  // a restart reads the cached user
        assertEquals(registered.getUserid(), AppInfoProvider.getCurrentUserId());

        // An unknown user id yields onError with code 404.
        assertEquals(Arrays.asList("onError", 404), auth(AuthAction.LOGIN, "nobody", null, null).subList(0, 2));
    }

    @Test
    public void socialLoginBindUnbindUpdateLogout() throws Exception {
        YFUser social = (YFUser) auth(AuthAction.SOCIAL_LOGIN, "", SType.FACEBOOK, "fb-1").get(1);
        assertEquals(SType.FACEBOOK, social.getStype());
        // Logging in with the same social account twice must return the same user id.
        assertEquals(social.getUserid(), ((YFUser) auth(AuthAction.SOCIAL_LOGIN, "", SType.FACEBOOK, "fb-1").get(1)).getUserid());

        YFUser other = Await.register();
        YFUser bound = (YFUser) auth(AuthAction.BIND, other.getUserid(), SType.GOOGLE, "g-1").get(1);
        assertEquals(SType.GOOGLE, bound.getStype());
        // fb-1 already belongs to the social user, so binding it to another user fails.
        assertEquals("onError", auth(AuthAction.BIND, other.getUserid(), SType.FACEBOOK, "fb-1").get(0));
        assertEquals(other.getUserid(), ((YFUser) auth(AuthAction.SOCIAL_LOGIN, "", SType.GOOGLE, "g-1").get(1)).getUserid());

        YFUser unbound = (YFUser) auth(AuthAction.UNBIND, other.getUserid(), SType.GOOGLE, "g-1").get(1);
        assertNull(unbound.getStype());
        // After the unbind, g-1 no longer leads to other, and a social login with it yields a
        // different user id.
        assertNotEquals(other.getUserid(), ((YFUser) auth(AuthAction.SOCIAL_LOGIN, "", SType.GOOGLE, "g-1").get(1)).getUserid());

        // An update with an empty user id fails.
        assertEquals("onError", call(UpdateCallback.class, cb -> AuthManager.updateUserInfo("", "n", "i", "FR", cb)).get(0));
        auth(AuthAction.LOGIN, other.getUserid(), null, null);
        // After logging in as other, the update succeeds with a null image, and the name and
        // country it sets are returned by the next login.
        assertEquals(Arrays.asList("onSuccess"), call(UpdateCallback.class, cb -> AuthManager.updateUserInfo(other.getUserid(), "Bob", null, "FR", cb)));
        assertEquals("Bob", AuthManager.getCurrentUser().getUserName());
        YFUser again = (YFUser) auth(AuthAction.LOGIN, other.getUserid(), null, null).get(1);
        assertEquals("Bob", again.getUserName());
        assertEquals("FR", again.getCountryCode());

        AuthManager.logout();
        assertNull(AppInfoProvider.getCurrentUserId());
        // Logout reports the last signed-in user as old and null as new.
        assertSame(again, changes.get(changes.size() - 1)[0]);
        assertNull(changes.get(changes.size() - 1)[1]);
    }

    @Test
    public void offlineAnswers404() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, REGISTER answers onError with code 404.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(Arrays.asList("onError", 404), auth(AuthAction.REGISTER, null, null, null).subList(0, 2));
    }
}
