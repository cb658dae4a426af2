/*
 * Registered through AppInfoProvider.addUserStateListener, it is told the old and new user on each
 * change.
 */
package authcore;

import com.zenratra.auth.m.YFUser;

public interface UserStateListener {
    /** newUser is null after a logout. */
    void onStateChanged(YFUser oldUser, YFUser newUser);
}
