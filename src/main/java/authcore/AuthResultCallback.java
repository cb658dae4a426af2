/*
 * Receives an auth result: the user on success, or an error code and message.
 */
package authcore;

import com.zenratra.auth.m.YFUser;

public interface AuthResultCallback {
    void onSuccess(YFUser user);

    void onError(int code, String message);
}
