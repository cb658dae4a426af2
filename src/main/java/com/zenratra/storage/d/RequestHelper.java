/*
 * Reads, uploads and deletes a game's cloud archives over HTTP, sending each request as a protobuf
 * body with an app key header. query decodes fetched archives into a new GameStorage; the two save
 * overloads upload only changed archives plus a time entry "m"; del removes named keys; destroy
 * sends a keyless delete and then wipes local data. Each request method checks connectivity and a
 * non-empty user id before posting, and reports through an optional callback, skipping null
 * callbacks. All state is static and shared, and init must run first to set the context and app
 * key.
 */
package com.zenratra.storage.d;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.zenratra.storage.DeleteCallBack;
import com.zenratra.storage.DestroyCallBack;
import com.zenratra.storage.QueryCallBack;
import com.zenratra.storage.SaveCallBack;
import com.zenratra.storage.m.GameStorage;
import com.zenratra.storage.r.Storage;
import com.zenratra.utils.DLog;
import com.zenratra.utils.NetworkUtils;
import com.zenratra.utils.http.HttpUtils;
import com.zenratra.utils.http.Response;
import com.zenratra.utils.http.XCallback;
import com.google.protobuf.ByteString;
import com.ralvalor.unity.game.androidsupport.MetaDataReader;

import codec.ArchiveCodec;

import java.util.HashMap;
import java.util.Map;

import authcore.AppInfoProvider;

/**
 * Every member is static, so all callers share one context, one app key and one cloud switch.
 */
public class RequestHelper {
    /**
     * Set by init and passed to every connectivity check; it stays null until init runs.
     */
    private static Context applicationContext;
    /**
     * Cloud switch, loaded from the cache in init and written back by openCloudArchive; when
     * false, del and both save overloads fail before building a request, while query and destroy
     * ignore it.
     */
    private static boolean mOpenCloudArchive;
    /**
     * Sent as the X-AppKey header. init fills it from the APP_KEY metadata or the package name,
     * and it stays empty if init never runs or the metadata read throws.
     */
    private static String appKey = "";

    /**
     * Builds a fresh one-entry map for each request, so no header map is shared between calls.
     */
    private static Map<String, String> createRequestHeader(String key){
        Map<String, String> header = new HashMap<>();
        header.put("X-AppKey", key);
        return header;
    }


    public static void del(final String[] keys, final DeleteCallBack delArchiveCallBack){
        // Checks run in the order network, user, cloud switch; the first that fails reports
        // onDelFailed and returns without posting.
        if(!NetworkUtils.isConnected(applicationContext)){
            if(delArchiveCallBack != null)
                delArchiveCallBack.onDelFailed("Network is unable!");
            return;
        }
        final String userId = AppInfoProvider.getCurrentUserId();
        if(TextUtils.isEmpty(userId)){
            if(DLog.isDebug())
                DLog.e("[YiFans_Storage] http del currentUser is null");
            if(delArchiveCallBack != null)
                delArchiveCallBack.onDelFailed("Failed, currentUser is null!");
            return;
        }
        if(!isOpenedCloudArchive()){
            if(DLog.isDebug())
                DLog.e("[YiFans_Storage] http del Failed, CloudArchive is closed");
            if(delArchiveCallBack != null)
                delArchiveCallBack.onDelFailed("Failed, CloudArchive is closed");
            return;
        }

        // User, platform and bundle identify whose archives the request targets; the same three
        // fields start every request in this class.
        Storage.StorageDeleteRequest.Builder builder = Storage.StorageDeleteRequest.newBuilder()
                .setUserId(userId)
                .setPlatform(URLConfigs.getPlatformCode())
                .setBundleId(StorageBaseAgent.getInstance().getBundleid());
        // A null key array is allowed and sends a delete request with no archive keys.
        if(keys!= null) {
            for (String key : keys) {
                builder.addArchiveKeys(key);
            }
        }

        byte[] requestContet = builder.build().toByteArray();
        if(DLog.isDebug()){
            // The body is binary protobuf, so this log shows only readable fragments; the try
            // exists only for the checked encoding exception, and logging can never stop the
            // request.
            try {
                DLog.d("[YiFans_Storage] http del requestContet=> "+new String(requestContet,"utf-8"));
            }catch (Exception e){}
        }
        String backUrl = URLConfigs.getUrlAction(URLConfigs.Action.DELETE);
        try {
            // The response body is logged but not inspected, so any delivered response counts as
            // success; if post itself throws, the outer catch reports the failure instead.
            HttpUtils.post(backUrl, URLConfigs.getSignVersion(), null, true, createRequestHeader(appKey), requestContet,
                    new XCallback() {
                        @Override
                        public void onResponse(Response response) {
                            if (DLog.isDebug()) {
                                try {
                                    DLog.d("[YiFans_Storage] http del response=> " + new String(response.responseContent, "utf-8"));
                                } catch (Exception e) {}

                            }
                            try {
                                if (delArchiveCallBack != null)
                                    delArchiveCallBack.onDelSuccess();
                            } catch (Exception e) {
                                // If the success callback throws, the same callback is then told
                                // of failure with the exception's message.
                                DLog.e(e);
                                if (delArchiveCallBack != null)
                                    delArchiveCallBack.onDelFailed(e.getLocalizedMessage());
                            }
                        }

                        @Override
                        public void onFailure(Response response, int errorCode, String errorMsg) {
                            if (DLog.isDebug()) {
                                DLog.d("[YiFans_Storage] http del onFailure errorCode=> " + errorCode+"; errorMsg: "+errorMsg);
                            }
                            // The failure text joins code and message, e.g. code 500 and "timeout"
                            // give "errorCode: 500; errorMsg: timeout".
                            if (delArchiveCallBack != null)
                                delArchiveCallBack.onDelFailed("errorCode: "+errorCode+"; errorMsg: "+errorMsg);
                        }
                    });
        }catch (Exception e){
            DLog.e(e);
            if (delArchiveCallBack != null)
                delArchiveCallBack.onDelFailed(e.getLocalizedMessage());
        }
    }


    public static void destroy(final DestroyCallBack destroyCallBack){
        // Unlike del, destroy checks only network and user, not the cloud switch.
        if(!NetworkUtils.isConnected(applicationContext)){
            if(destroyCallBack != null)
                destroyCallBack.onDestroyFailed("Network is unable!");
            return;
        }
        final String userId = AppInfoProvider.getCurrentUserId();
        if(TextUtils.isEmpty(userId)){
            if(DLog.isDebug())
                DLog.e("[YiFans_Storage] destory currentUser is null");
            if(destroyCallBack != null)
                destroyCallBack.onDestroyFailed("Failed, currentUser is null!");
            return;
        }

        // No archive keys are added, so the delete request carries only user, platform and bundle.
        Storage.StorageDeleteRequest.Builder builder = Storage.StorageDeleteRequest.newBuilder()
                .setUserId(userId)
                .setPlatform(URLConfigs.getPlatformCode())
                .setBundleId(StorageBaseAgent.getInstance().getBundleid());

        byte[] requestContet = builder.build().toByteArray();
        if(DLog.isDebug()){
            try {
                DLog.d("[YiFans_Storage] destory requestContet=> "+new String(requestContet,"utf-8"));
            }catch (Exception e){}
        }
        String backUrl = URLConfigs.getUrlAction(URLConfigs.Action.DELETE);
        try {
            HttpUtils.post(backUrl, URLConfigs.getSignVersion(), null, true, createRequestHeader(appKey), requestContet,
                    new XCallback() {
                        @Override
                        public void onResponse(Response response) {
                            if (DLog.isDebug()) {
                                try {
                                    DLog.d("[YiFans_Storage] destory response=> " + new String(response.responseContent, "utf-8"));
                                } catch (Exception e) {}

                            }
                            // The local wipe happens only after the server responds; on onFailure
                            // or a thrown post, local archives and cache stay untouched.
                            GameStorage gameStorage = StorageBaseAgent.getInstance().getStorage();
                            // The agent may have no storage yet, in which case only the cache is
                            // cleared.
                            if(gameStorage != null)
                                gameStorage.removeAllArchives();
                            CacheHelper.destroy();
                            if (destroyCallBack != null)
                                destroyCallBack.onDestroySuccess();
                        }

                        @Override
                        public void onFailure(Response response, int errorCode, String errorMsg) {
                            if (DLog.isDebug()) {
                                DLog.d("[YiFans_Storage] destory onFailure errorCode=> " + errorCode+"; errorMsg: "+errorMsg);
                            }
                            if (destroyCallBack != null)
                                destroyCallBack.onDestroyFailed("errorCode: "+errorCode+"; errorMsg: "+errorMsg);
                        }
                    });
        }catch (Exception e){
            DLog.e(e);
            if (destroyCallBack != null)
                destroyCallBack.onDestroyFailed(e.getLocalizedMessage());
        }
    }


    public static void init(Context context) {
        // A null context is rejected at once, before any static field changes.
        if (context == null) {
            throw new RuntimeException("Context is null!");
        }
        // The switch is read from the cache, so the choice made through openCloudArchive in a
        // previous session takes effect again here.
        mOpenCloudArchive = CacheHelper.getOpenCloudArchiveSets();
        applicationContext = context.getApplicationContext();
        try {
            // The cast needs the passed context itself to be the Application; any other context
            // throws ClassCastException, which the catch below logs, leaving appKey unchanged.
            appKey = MetaDataReader.getMetaData((Application) context, "APP_KEY");
            // Empty or missing metadata falls back to the package name, so a successful read never
            // leaves the header empty.
            if (TextUtils.isEmpty(appKey)) {
                appKey = context.getPackageName();
            }
        }catch (Exception e){
            DLog.e(e);
        }

    }


    public static boolean isOpenedCloudArchive() {
        // Returns the in-memory flag, which reflects the cache only after init or openCloudArchive
        // has run.
        return mOpenCloudArchive;
    }

    /**
     * 开启、闭合云服务，(若闭合后，下次进入游戏，云服务则不会生效)
     */
    public static void openCloudArchive(boolean state){
        // Memory and cache are written together so the running session and the next init agree.
        mOpenCloudArchive = state;
        CacheHelper.saveOpenCloudArchiveSets(state);
    }


    /**
     * 从云端查询玩家存档(可选择多个Key查询)
     */
    public static void query(final String []keys, final QueryCallBack queryCallBack){
        // Query checks only network and user; it still runs when the cloud switch is off.
        if(!NetworkUtils.isConnected(applicationContext)){
            if(queryCallBack != null)
                queryCallBack.onQueryFailed("Network is unable!");
            return;
        }
        final String userid = AppInfoProvider.getCurrentUserId();
        if(TextUtils.isEmpty(userid)){
            if(DLog.isDebug())
                DLog.e("[YiFans_Storage] http query currentUser is null");
            if(queryCallBack != null)
                queryCallBack.onQueryFailed("Failed, currentUser is null!");
            return;
        }

        Storage.StorageFetchRequest.Builder builder = Storage.StorageFetchRequest.newBuilder()
                .setUserId(userid)
                .setPlatform(URLConfigs.getPlatformCode())
                .setBundleId(StorageBaseAgent.getInstance().getBundleid());

        // A null key array adds no keys to the fetch request.
        if(keys!= null){
            for(String key : keys){
                builder.addArchiveKeys(key);
            }
        }

        final byte[] requestContet = builder.build().toByteArray();
        if(DLog.isDebug()){
            try {
                DLog.d(requestContet.length+"[YiFans_Storage] http query requestContet=> "+new String(requestContet,"utf-8"));
            }catch (Exception e){}
        }
        String backUrl = URLConfigs.getUrlAction(URLConfigs.Action.FETCH);
        try {
            HttpUtils.post(backUrl, URLConfigs.getSignVersion(), null, true, createRequestHeader(appKey),requestContet,
                    new XCallback() {
                        @Override
                        public void onResponse(Response response) {
                            if (DLog.isDebug()) {
                                try {
                                    DLog.d("[YiFans_Storage] http query response=> " + new String(response.responseContent, "utf-8"));
                                }catch (Exception e){}
                            }
                            try {
                                // A body that fails to parse throws here and is reported through
                                // onQueryFailed by the catch below.
                                Storage.StorageFetchResponse pbResponse = Storage.StorageFetchResponse.parseFrom(response.responseContent);
                                Map<String, String> archives = new HashMap<>();
                                Map<String,ByteString> map = pbResponse.getArchiveMap();
                                if(map != null){
                                    for (Map.Entry<String,ByteString> entry : map.entrySet()){
                                        String storageKey = entry.getKey();
                                        ByteString value = entry.getValue();
                                        // Entries with an empty key, a null value or a zero-length
                                        // value are dropped before decoding.
                                        if(!TextUtils.isEmpty(storageKey) && value != null && !value.isEmpty()){
                                            try {
                                                // Each value is decoded on its own, so one bad
                                                // archive is logged and skipped while the rest are
                                                // kept; three entries with one failing decode yield
                                                // a map of two.
                                                archives.put(storageKey, ArchiveCodec.decode(value.toByteArray()));
                                            }catch (Exception e){ DLog.e(e);}

                                        }
                                    }
                                    // The decoded archives go into a new GameStorage, which is
                                    // passed to the callback.
                                    GameStorage gameStorage = new GameStorage(archives);
                                    long remoteTime = gameStorage.getTime();
                                    // Only a positive time is cached for the user, so a result of
                                    // zero or less leaves any earlier cached remote time in place.
                                    if(remoteTime > 0){
                                        CacheHelper.saveRemoteStorageTime(userid, remoteTime);
                                    }
                                    if(queryCallBack != null)
                                        queryCallBack.onQueryFinished(gameStorage);
                                }else{
                                    // A null archive map is reported as a failure, not as an empty
                                    // result.
                                    if(queryCallBack != null)
                                        queryCallBack.onQueryFailed("Failed, response has no archives! ");
                                }
                            }catch (Exception e){
                                DLog.e(e);
                                if(queryCallBack != null)
                                    queryCallBack.onQueryFailed(e.getLocalizedMessage());
                            }

                        }

                        @Override
                        public void onFailure(Response response, int errorCode, String errorMsg) {
                            if (DLog.isDebug()) {
                                DLog.d("[YiFans_Storage] http query onFailure errorCode=> " + errorCode+"; errorMsg: "+errorMsg);
                            }
                            if(queryCallBack != null)
                                queryCallBack.onQueryFailed("errorCode: "+errorCode+"; errorMsg: "+errorMsg);
                        }
                    });
        }catch (Exception e){
            DLog.e(e);
            if(queryCallBack != null)
                queryCallBack.onQueryFailed(e.getLocalizedMessage());
        }

    }



    /**
     *  保存存档到游戏云端
     */
    public static void save(final GameStorage storage, final SaveCallBack saveArchiveCallBack, boolean syncLastTime){
        // Checks run in the order network, empty storage, user, cloud switch, changed archives,
        // and each early exit reports through the callback and returns without posting.
        if(!NetworkUtils.isConnected(applicationContext)){
            if(saveArchiveCallBack != null)
                saveArchiveCallBack.onSavedFailed("Network is unable!");
            return;
        }
        // A null or empty storage is reported as success, and this is checked before the user and
        // switch, so it succeeds even when logged out or switched off.
        if(storage == null || storage.isEmpty()){
            if(DLog.isDebug())
                DLog.e("[YiFans_Storage] http save, Game Archive has no data!");
            if(saveArchiveCallBack != null)
                saveArchiveCallBack.onSavedSuccess();
            return;
        }
        String userid = AppInfoProvider.getCurrentUserId();
        if(TextUtils.isEmpty(userid)){
            if(saveArchiveCallBack != null)
                saveArchiveCallBack.onSavedFailed("Failed, user has't login!");
            return;
        }
        if(!isOpenedCloudArchive()){
            if(DLog.isDebug())
                DLog.e("[YiFans_Storage] http save Failed, CloudArchive is closed");
            if(saveArchiveCallBack != null)
                saveArchiveCallBack.onSavedFailed("Failed, CloudArchive is closed");
            return;
        }
        // This map drives the whole exchange: it is encoded now, and both callbacks reuse it to
        // update each key's state afterwards.
        final HashMap<String,String> changedArchives = storage.getChangedArchives();
        if(changedArchives == null || changedArchives.isEmpty()){
            if(DLog.isDebug())
                DLog.d("[YiFans_Storage] http save success, no changed archives");
            if(saveArchiveCallBack != null)
                saveArchiveCallBack.onSavedSuccess();
            return;
        }
        // The capacity is one more than the changes to leave room for the "m" time entry; three
        // changed keys give a capacity of four.
        Map<String, ByteString> archives = new HashMap<>(changedArchives.size()+1);
        for(Map.Entry<String,String> entry : changedArchives.entrySet()){
            try {
                // A key whose encoding throws is logged and left out of the request, and its state
                // is not set to "2".
                archives.put(entry.getKey(), ByteString.copyFrom(ArchiveCodec.encode(entry.getValue())));
                // State "2" marks a key placed in this request; the response handler moves keys
                // still at "2" to "0", and both failure paths set every changed key to "1".
                storage.updateArchiveState(entry.getKey(),"2");
            }catch (Exception e){
                DLog.e(e);
            }
        }
        // lastTime is kept so onFailure can restore the storage time if the upload fails.
        final long lastTime = storage.getTime();
        final long currentTime = System.currentTimeMillis();
        try {
            // The upload time travels with the archives under the key "m"; if encoding it fails,
            // the archives are sent without it.
            archives.put("m",ByteString.copyFrom(ArchiveCodec.encode(String.valueOf(currentTime))));
        }catch (Exception e){
            DLog.e(e);
        }
        // The user id is read again here; this value goes into the request and into the cache
        // updates on success.
        final String userId = AppInfoProvider.getCurrentUserId();
        byte[] requestContet = Storage.StorageSaveRequest.newBuilder()
                .setUserId(userId)
                .setPlatform(URLConfigs.getPlatformCode())
                .setBundleId(StorageBaseAgent.getInstance().getBundleid())
                .putAllArchive(archives)
                .build().toByteArray();

        if(DLog.isDebug()){
            try {
                DLog.d("[YiFans_Storage] http save requestContet=> "+new String(requestContet,"utf-8"));
            }catch (Exception e){}
        }
        String backUrl = URLConfigs.getUrlAction(URLConfigs.Action.SAVE);
        try {
            HttpUtils.post(backUrl, URLConfigs.getSignVersion(), null, true, createRequestHeader(appKey),requestContet,
                    new XCallback() {
                        @Override
                        public void onResponse(Response response) {
                            if (DLog.isDebug()) {
                                try {
                                    DLog.d("[YiFans_Storage] http save response=> " + new String(response.responseContent, "utf-8"));
                                }catch (Exception e){}
                            }
                            try {

                                // On success the user is marked as saved today and currentTime,
                                // the same value sent under "m", is cached as the remote time.
                                CacheHelper.todaySaved(userId);
                                CacheHelper.saveRemoteStorageTime(userId, currentTime);
                                for(Map.Entry<String,String> entry : changedArchives.entrySet()){
                                    try {
                                        // Reads the value stored under the key plus "_state"; only
                                        // keys still at "2" become "0", so a key moved to another
                                        // state after the request was built keeps that state.
                                        String state = storage.getStringValue(entry.getKey()+"_state");
                                        if("2".equals(state)){
                                            storage.updateArchiveState(entry.getKey(),"0");
                                        }
                                    }catch (Exception e){}
                                }
                                if(saveArchiveCallBack != null)
                                    saveArchiveCallBack.onSavedSuccess();
                            }catch (Exception e){
                                DLog.e(e);
                                if(saveArchiveCallBack != null)
                                    saveArchiveCallBack.onSavedFailed(e.getLocalizedMessage());
                            }

                        }

                        @Override
                        public void onFailure(Response response, int errorCode, String errorMsg) {
                            if (DLog.isDebug()) {
                                DLog.d("[YiFans_Storage] http save onFailure errorCode=> " + errorCode+"; errorMsg: "+errorMsg);
                            }
                            //恢复本地存档状态
                            for(Map.Entry<String,String> entry : changedArchives.entrySet()){
                                // Every key in the changed set returns to "1", including any whose
                                // encoding failed, so all of them are included in the next save.
                                try {
                                    storage.updateArchiveState(entry.getKey(),"1");
                                }catch (Exception e){}

                            }
                            //恢复存档更新时间
                            storage.updateStorageTime(lastTime);

                            if(saveArchiveCallBack != null)
                                saveArchiveCallBack.onSavedFailed("errorCode: "+errorCode+"; errorMsg: "+errorMsg);
                        }
                    });
            // Runs once post returns without throwing: the local time advances to currentTime,
            // e.g. from lastTime 1000 to 2000, and onFailure sets it back to 1000.
            storage.updateStorageTime(currentTime);
            // The sync time is recorded when the request is sent, not when the server confirms it,
            // and only when the caller asks for it.
            if(syncLastTime)
                storage.updateLastSynTime();
        }catch (Exception e){
            DLog.e(e);
            // Nothing was sent: the changed archives are marked changed again for the next save.
            for(String key : changedArchives.keySet()){
                storage.updateArchiveState(key,"1");
            }
            // Because the archive states are reset to "1" first, the callback sees them marked
            // changed again when it learns of the failure.
            if(saveArchiveCallBack != null)
                saveArchiveCallBack.onSavedFailed(e.getLocalizedMessage());
        }

    }


    /**
     *  保存存档到游戏云端
     */
    public static void save(final String userId,final GameStorage storage, final SaveCallBack saveArchiveCallBack, boolean syncLastTime){
        // Same flow as the other save, but the caller supplies the user id; that id goes into the
        // request and into the cache updates after success.
        if(!NetworkUtils.isConnected(applicationContext)){
            if(saveArchiveCallBack != null)
                saveArchiveCallBack.onSavedFailed("Network is unable!");
            return;
        }
        // An empty storage again counts as success and is checked before the user id and the cloud
        // switch.
        if(storage == null || storage.isEmpty()){
            if(DLog.isDebug())
                DLog.e("[YiFans_Storage] http save, Game Archive has no data!");
            if(saveArchiveCallBack != null)
                saveArchiveCallBack.onSavedSuccess();
            return;
        }
        // The passed id is checked only for emptiness; nothing here compares it with the current
        // user.
        if(TextUtils.isEmpty(userId)){
            if(saveArchiveCallBack != null)
                saveArchiveCallBack.onSavedFailed("Failed, userId has't login,is null!");
            return;
        }
        if(!isOpenedCloudArchive()){
            if(DLog.isDebug())
                DLog.e("[YiFans_Storage] http save Failed, CloudArchive is closed");
            if(saveArchiveCallBack != null)
                saveArchiveCallBack.onSavedFailed("Failed, CloudArchive is closed");
            return;
        }
        final HashMap<String,String> changedArchives = storage.getChangedArchives();
        if(changedArchives == null || changedArchives.isEmpty()){
            if(DLog.isDebug())
                DLog.d("[YiFans_Storage] http save success, no changed archives");
            if(saveArchiveCallBack != null)
                saveArchiveCallBack.onSavedSuccess();
            return;
        }
        // Sized for the changed keys plus the "m" entry, as in the other overload.
        Map<String, ByteString> archives = new HashMap<>(changedArchives.size()+1);
        for(Map.Entry<String,String> entry : changedArchives.entrySet()){
            try {
                archives.put(entry.getKey(), ByteString.copyFrom(ArchiveCodec.encode(entry.getValue())));
                // Keys that encoded and entered the request are marked "2"; a key whose encoding
                // throws keeps its earlier state.
                storage.updateArchiveState(entry.getKey(),"2");
            }catch (Exception e){
                DLog.e(e);
            }
        }
        // The previous time is saved so onFailure can restore it.
        final long lastTime = storage.getTime();
        final long currentTime = System.currentTimeMillis();
        try {
            // The "m" entry carries the upload time; if its encoding fails the request is sent
            // without it.
            archives.put("m",ByteString.copyFrom(ArchiveCodec.encode(String.valueOf(currentTime))));
        }catch (Exception e){
            DLog.e(e);
        }
        byte[] requestContet = Storage.StorageSaveRequest.newBuilder()
                .setUserId(userId)
                .setPlatform(URLConfigs.getPlatformCode())
                .setBundleId(StorageBaseAgent.getInstance().getBundleid())
                .putAllArchive(archives)
                .build().toByteArray();

        if(DLog.isDebug()){
            try {
                DLog.d("[YiFans_Storage] http save requestContet=> "+new String(requestContet,"utf-8"));
            }catch (Exception e){}
        }
        String backUrl = URLConfigs.getUrlAction(URLConfigs.Action.SAVE);
        try {
            HttpUtils.post(backUrl, URLConfigs.getSignVersion(), null, true, createRequestHeader(appKey),requestContet,
                    new XCallback() {
                        @Override
                        public void onResponse(Response response) {
                            if (DLog.isDebug()) {
                                try {
                                    DLog.d("[YiFans_Storage] http save response=> " + new String(response.responseContent, "utf-8"));
                                }catch (Exception e){}
                            }
                            try {

                                // Marks the passed user as saved today and caches the upload time
                                // for that same id.
                                CacheHelper.todaySaved(userId);
                                CacheHelper.saveRemoteStorageTime(userId, currentTime);
                                for(Map.Entry<String,String> entry : changedArchives.entrySet()){
                                    try {
                                        // Only keys still at "2" are moved to "0"; any other state
                                        // is left as found.
                                        String state = storage.getStringValue(entry.getKey()+"_state");
                                        if("2".equals(state)){
                                            storage.updateArchiveState(entry.getKey(),"0");
                                        }
                                    }catch (Exception e){}
                                }
                                if(saveArchiveCallBack != null)
                                    saveArchiveCallBack.onSavedSuccess();
                            }catch (Exception e){
                                DLog.e(e);
                                if(saveArchiveCallBack != null)
                                    saveArchiveCallBack.onSavedFailed(e.getLocalizedMessage());
                            }

                        }

                        @Override
                        public void onFailure(Response response, int errorCode, String errorMsg) {
                            if (DLog.isDebug()) {
                                DLog.d("[YiFans_Storage] http save onFailure errorCode=> " + errorCode+"; errorMsg: "+errorMsg);
                            }
                            //恢复本地存档状态
                            for(Map.Entry<String,String> entry : changedArchives.entrySet()){
                                try {
                                    // Each changed key is set back to "1" so the next save sends
                                    // it again.
                                    storage.updateArchiveState(entry.getKey(),"1");
                                }catch (Exception e){}
                            }
                            //恢复存档更新时间
                            storage.updateStorageTime(lastTime);

                            if(saveArchiveCallBack != null)
                                saveArchiveCallBack.onSavedFailed("errorCode: "+errorCode+"; errorMsg: "+errorMsg);
                        }
                    });
            // The local time moves forward only after post returns without throwing; onFailure
            // restores lastTime.
            storage.updateStorageTime(currentTime);
            // As above, the sync time is recorded when the request is sent, not when the server
            // confirms it.
            if(syncLastTime)
                storage.updateLastSynTime();
        }catch (Exception e){
            DLog.e(e);
            // Nothing was sent: the changed archives are marked changed again for the next save.
            for(String key : changedArchives.keySet()){
                // Every changed key returns to "1" before the caller is told of the failure.
                storage.updateArchiveState(key,"1");
            }
            if(saveArchiveCallBack != null)
                saveArchiveCallBack.onSavedFailed(e.getLocalizedMessage());
        }

    }

}
