/*
 * Persists the signed-in user as one object under a fixed CacheUtils key. initCache must run
 * before any other call, and each operation logs failures and reports them through its return
 * value instead of throwing.
 */
package auth.session;

import android.content.Context;

import com.zenratra.auth.m.YFUser;
import com.zenratra.utils.CacheUtils;
import com.zenratra.utils.DLog;

public class CurrentUserCache {
    private static CacheUtils cacheUtils;

    public static void initCache(Context context){
        cacheUtils = CacheUtils.get(context);
    }

    public static boolean saveCurrentUser(YFUser yfUser){
        // A null user is refused without touching the stored entry; clearing goes through
        // clearCurrentUser.
        if (yfUser == null) return false;

        try {
            cacheUtils.putObject("YiFans_Current_User", yfUser);
            return true;
        }catch (Exception e){
            DLog.e(e);
        }

        return false;
    }

    public static YFUser getCurrentUser(){
        YFUser yfUser = null;
        try {
            // Returns null when nothing is stored or when the read or cast fails.
            yfUser = (YFUser) cacheUtils.getObject("YiFans_Current_User");
        }catch (Exception e){
            DLog.e(e);
        }

        return yfUser;
    }

    public static boolean clearCurrentUser(){
        try{
            cacheUtils.remove("YiFans_Current_User");
            return true;
        }catch (Exception e){
            DLog.e(e);
        }

        return false;
    }
}
