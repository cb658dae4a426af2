/*
 * Records analytics events and user-property rows for an Android app, saves them through DBManager
 * and sends them to collection servers. init caches the context, prepares storage, picks server
 * endpoints and requests an upload policy. Either answer to that request starts a repeating
 * runnable that flushes stored user and event rows every gap seconds. The track methods lowercase
 * keys, optionally log warnings against the appid asset config, and merge caller fields with
 * preset or system fields before saving. The lifecycle methods add start, end and exit events from
 * elapsedRealtime readings. The static fields mountNum, gap, cacheUtils and mContext are shared
 * across threads and callers, and most methods expect init to have set them.
 */
package com.zenratra.sdk.dataacqu.manager;

import android.app.Application;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.zenratra.sdk.dataacqu.EventDataUtils;
import com.zenratra.sdk.dataacqu.LogUtils;
import com.zenratra.sdk.dataacqu.constant.FieldConstant;
import com.zenratra.sdk.dataacqu.listener.AcquInitCallBack;
import com.zenratra.sdk.dataacqu.listener.GetDataUploadStrategyCallBack;
import com.zenratra.sdk.dataacqu.listener.GetFidCallBack;
import com.zenratra.sdk.dataacqu.sqlite.DBManager;
import com.zenratra.sdk.dataacqu.utils.DomainMeasureSort;
import com.zenratra.sdk.dataacqu.utils.ListUtils;
import com.zenratra.sdk.dataacqu.utils.NetWorkStateReceiver;
import com.zenratra.sdk.dataacqu.utils.NetworkUtils;
import com.zenratra.sdk.dataacqu.utils.TimeCalibrationUtil;
import com.zenratra.utils.CacheUtils;
import com.zenratra.utils.EncryptUtils;
import com.zenratra.utils.http.Callback;
import com.zenratra.utils.http.HttpUtils;
import com.zenratra.utils.http.Request;
import com.zenratra.utils.http.Response;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance is handed out by getInstance, so the instance fields act as process-wide state
 * too. Static fields are written by init, getRandomUrl, domainSort and the config callback.
 */
public class EventDataManager {
    private static final String TAG = "EventDataManager";

    /**
     * Created lazily by the first getInstance call. That thread's Looper also becomes the home of
     * the upload loop.
     */
    private static EventDataManager instance = null;
    public static String versionCode = "";
    /**
     * Set by init. The track methods, setLoginAccount, contrastUserMap's callers and domainSort
     * read it, so they need init to have run first.
     */
    public static Application mContext;
    /**
     * Starts as the first entry of the user pool. init replaces it through getRandomUrl.
     */
    public static String userUrl = "https://log1.tracker.example/track/v1/user/";
    /**
     * Starts as the first entry of the event pool. getRandomUrl replaces it on every init.
     */
    public static String eventUrl = "https://log1.tracker.example/track/v1/event/";
    /**
     * getRandomUrl picks one random entry from each pool. domainSort orders each pool by measured
     * speed.
     */
    private static String[] userServerPool = {"https://log1.tracker.example/track/v1/user/","https://log2.tracker.example/track/v1/user/","https://log3.tracker.example/track/v1/user/"};
    private static String[] eventServerPool = {"https://log1.tracker.example/track/v1/event/","https://log2.tracker.example/track/v1/event/","https://log3.tracker.example/track/v1/event/"};

    /**
     * An elapsedRealtime reading in milliseconds, taken in onResume. It stays 0 until the first
     * onResume, so onStop would then measure from device boot.
     */
    private static long playStartTime;
    /**
     * Calibrated seconds recorded by onPause. A value of 0 means no pause has been seen, and
     * onResume skips the exit check.
     */
    private long backgroundTime;
    /**
     * The background duration in seconds that makes onResume record userexit. setExitTime
     * overrides it.
     */
    private int time_seconds = 3600;
    /**
     * It is null until init runs. setLoginAccount, sendHistoryStatusCode, getRandomUrl, domainSort
     * and onDestroy test for null before using it.
     */
    public static CacheUtils cacheUtils; //缓存插件CacheUtils
    /**
     * Filled by domainSort, either from the cached string or later from the sort callback. Both
     * lists stay null until then.
     */
    public static List<String> eventUrls;
    public static List<String> userUrls;

    /**
     * Defaults used until the config request answers. mountNum is the stored event count that
     * triggers an immediate upload. gap is the loop interval in seconds. Both are volatile because
     * the config callback writes them on another thread.
     */
    public static volatile int mountNum = 1;
    public static volatile int gap = 5;
    /**
     * Starts true. readJsonConfig sets it false only when the asset text is empty, and that turns
     * off every check call for the rest of the process.
     */
    private boolean isCheckAssetsJson = true;
    /**
     * Maps custom event field name to type. It is not filled from the file: checkEventProp adds
     * entries as it walks each event's declared array.
     */
    private HashMap<String,String> customFieldPropMap = new HashMap<>();
    /**
     * Maps each event name under custom_prop to its raw field array, as read by readJsonConfig.
     */
    private HashMap<String,JSONArray> customPropMap = new HashMap<>();
    /**
     * Maps preset_prop field name to declared type. checkEventProp applies it to every checked
     * event.
     */
    private HashMap<String,String> presetPropMap = new HashMap<>();
    /**
     * Maps user_custom_prop field name to declared type. checkUserProp is the only reader.
     */
    private HashMap<String,String> userCustomPropMap = new HashMap<>();

    /**
     * Merged into the launch event by init. Nothing in this class adds entries to it.
     */
    private HashMap<String,Object> launchPropMap = new HashMap<>();
    /**
     * Merged into the userexit events and the userlogin event. Nothing in this class adds entries
     * to it.
     */
    private HashMap<String,Object> userexitPropMap = new HashMap<>();

    /**
     * init and trackEvents pass this to getFidToServer. It only logs the outcome.
     */
    private GetFidCallBack mGetFidCallBack = new GetFidCallBack() {
        @Override
        public void onSuccess(String fid) {
            LogUtils.d(TAG + " GetFidCallBack onSuccess is fid:" + fid);
        }

        @Override
        public void onFailed(String error) {
            LogUtils.d(TAG + " GetFidCallBack  onFailed:" + error);
        }
    };

    /**
     * Every onSuccess or onFailed posts the runnable again. Passing this callback to a second
     * getAppConfigToServer call therefore adds another repeating loop alongside the first.
     */
    public GetDataUploadStrategyCallBack mGetDataUploadStrategyCallBack = new GetDataUploadStrategyCallBack() {
        @Override
        public void onSuccess(int mount,int gaps) {
            LogUtils.d(TAG + " GetDataUploadStrategyCallBack  is onSuccess, mount:  " + mount + " gap: " + gaps);
            // Both values must be positive or neither is applied. For example, mount=0, gaps=10
            // keeps the current mountNum and gap.
            if (mount>0 && gaps>0){
                // These static writes are picked up by the runnable when it next reschedules.
                mountNum = mount;
                gap = gaps;
            }
            // The upload loop starts only when the config request answers. The failure branch
            // posts it too, so it always starts. gap is in seconds: gap 5 posts after 5000 ms.
            handler.postDelayed(runnable,gap*1000);
        }

        @Override
        public void onFailed(String error) {
            LogUtils.d(TAG + " GetDataUploadStrategyCallBack  is onFailed: " + error);
            // On failure the loop still starts, using the current gap. That is 5 seconds unless an
            // earlier success changed it.
            handler.postDelayed(runnable,gap*1000);
        }
    };

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object. So the
     * first getInstance call must happen on a thread with a Looper, and the upload loop runs on
     * that thread.
     */
    private Handler handler = new Handler();

    //按间隔周期性上传user和event数据
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            LogUtils.d(TAG + " gaps time: " + gap + ", it's already here query user and event data send to server.");
            // User rows are flushed before event rows on each pass.
            DBManager.queryUsersDatabaseAndSendData();
            DBManager.queryEventsDatabaseAndSendData();
            // Reschedules itself and reads gap on each pass, so a new gap takes effect from the
            // next cycle.
            handler.postDelayed(this, gap * 1000);
        }
    };

    //获取单例对象
    public static EventDataManager getInstance() {
        // The first call creates the instance; later calls return the same one.
        if (instance == null) {
            instance = new EventDataManager();
        }
        return instance;
    }

    /**
     * 初始化
     * @param context
     */
    public void init(Application context, AcquInitCallBack initCallBack) {
        // Order matters: cacheUtils, then storage, app info, endpoints and the config request. The
        // config request goes out before the network check, so the upload loop is scheduled even
        // when init reports failure.
        LogUtils.d(TAG + " => init");
        // cacheUtils must be set first, because getRandomUrl and the appid lookup below read it.
        cacheUtils = CacheUtils.get(context); //初始化缓存插件

        // Stored after cacheUtils. Later steps such as the first-start blocks read mContext rather
        // than the parameter.
        mContext = context;
        //数据库初始化
        DBManager.init(context);
        //获取应用信息
        AppInfo.getInstance().appinfos(context);
        //获取分配的URL
        getRandomUrl(userServerPool, eventServerPool);
        //取出appid
        String appid = cacheUtils.getString("EAS_APP_ID");
        // Cleared on every init before TimeCalibrationUtil.calibration runs.
        cacheUtils.putBoolean("is_calibration_time",false);
        //appconfig接口
        getAppConfigToServer(appid,mGetDataUploadStrategyCallBack);
        // 如果网络状态不可用，返回初始化失败
        if (!NetworkUtils.isNetworkAvailable(context)) {
            //返回初始化失败
            initCallBack.onInitFailed("network exception initialization failed.");
            // Logged after the callback has already been told. Every step after this if/else still
            // runs.
            LogUtils.e(TAG + " init error, Network is unable! ");
        } else {
            // These failure callbacks do not stop init. The asset config, first-start user rows,
            // launch event and network receiver below still run.
            if (appid == null) {
                // Only a null appid lands here. An empty string is not null, so it takes the
                // success branch.
                initCallBack.onInitFailed("appid is null,please configure appid.");
                LogUtils.e(TAG + " init error, appid is null! ");
            } else {
                // Success is reported before calibration, the fid request, geo and history status
                // run. The callback cannot count on their results yet.
                initCallBack.onInitSuccess();
                LogUtils.d(TAG + " init success, start get fid appconfig geo.");
                //校准系统时间

                TimeCalibrationUtil.calibration();
                // 本地没有fid时获取fid
                if (!EventDataUtils.isFid()) {
                    // Sends empty bid and network name, so the request carries only appid, the
                    // cached _did and the time.
                    getFidToServer("", "", mGetFidCallBack);
                }
                // 获取geo
                EventDataUtils.getGeo();
                //上报历史状态码
                sendHistoryStatusCode();
            }
        }
        //读取本地appid.json
        readJsonConfig(context,appid);

        //校验首次启动
        if (EventDataUtils.isFirstStartApp()){
            // 获取user表系统字段
            Map<String,Object> userSystemFieldsMap = UserManager.getInstance().getUserSystemFieldsMap(mContext);
            // 获取user表预制字段
            userSystemFieldsMap.put(FieldConstant.__DATA_TYPE.getName(), "user_setonce");
            // Passes true, as do the daily block and setLoginAccount. The public track methods
            // pass false.
            Map<String,Object> userPresetFieldsMap = UserManager.getInstance().getUserPresetFieldsMap(mContext,"user_setonce",true);
            //将user第一次启动写入缓存数据库,合并字段
            String setonceValue = EventDataUtils.combinJson(userSystemFieldsMap,userPresetFieldsMap);
            // 将合并好的user数据保存到数据库
            DBManager.saveUserData("user",setonceValue);
            //检测是否有数据入库的user数据，触发发送user 数据
            DBManager.queryUsersDatabaseAndSendData();
        }
        //校验每天第一次启动时
        if (EventDataUtils.isFirstTimeEveryDay()){
            // This block is assembled like the first-start block but tagged user_add. When both
            // checks are true on one start, two user rows are saved and sent.
            Map<String,Object> userAddFieldsMap = UserManager.getInstance().getUserSystemFieldsMap(mContext);
            userAddFieldsMap.put(FieldConstant.__DATA_TYPE.getName(), "user_add");
            Map<String,Object> userPresetFieldsMap = UserManager.getInstance().getUserPresetFieldsMap(mContext,"user_add",true);
            //将user 每天第一次启动数据写入缓存数据库,合并字段
            String addValue = EventDataUtils.combinJson(userAddFieldsMap,userPresetFieldsMap);
            // Saved under the same "user" table name as every other user record in this class.
            DBManager.saveUserData("user",addValue);
            //检测是否有数据入库的user数据，触发发送user 数据
            DBManager.queryUsersDatabaseAndSendData();
        }

        //启动APP时的launch事件
        cacheUtils.putLong("__session_id", -1);
        // 获取launch事件预制字段
        DBManager.saveEventData("launch", EventDataUtils.combinJson(PresetFieldsManager.getInstance().getPresetFields("launch"),launchPropMap));
        //检测是否有数据入库的launch数据，触发发送launch 数据
        DBManager.queryEventsDatabaseAndSendData();
        //注册网络状态监控
        NetWorkStateReceiver.getInstance().registerNetWorkStateReceiver(mContext);

    }

    //========================================普通事件=============================================

    /**
     * 正常埋点事件调用接口，存入数据库，达到上传数量时触发发送
     * @param eventName
     * @param json
     */
    public void trackEvents(String eventName, String json) {
        // Parses the JSON and delegates to the map overload. A null or empty parsed map stops at
        // that overload's empty check.
        LogUtils.d(TAG + " => trackEvents,json: "+ eventName);
        Map<String, Object> maps = EventDataUtils.josnToMap(json);
        trackEvents(eventName, maps);
    }
    /**
     * 正常埋点事件调用接口，存入数据库，达到上传数量时触发发送
     * @param eventName
     * @param maps
     */
    public void trackEvents(String eventName, Map<String, Object> maps){
        // Only the event name is logged, not the properties.
        LogUtils.d(TAG + " => trackEvents,map: "+ eventName);
        //空数据判断并中断后续操作
        if (maps == null || maps.size() == 0){
            LogUtils.d("trackEvents "+" maps data is null.");
            return;
        }
        // Keys are lowercased before validation and merging. Config field names therefore only
        // match if they are lowercase.
        maps = EventDataUtils.getKeyLowercaseMap(maps);
        //如果网络正常，自动判断是否有fid，得到fid状态，再决定是否继续请求fid。
        if (NetworkUtils.isNetworkAvailable(mContext) && !EventDataUtils.isFid() && EventDataUtils.getFidStatus != -1) {
            // A getFidStatus of -1 suppresses retries. Any other status, with no local fid and a
            // network, triggers a fresh fid request on every tracked event.
            LogUtils.e(TAG + " the network is normal,not locally fid, and get the FID status of 2 ,repeat request FID !");
            getFidToServer("","",mGetFidCallBack);
        }
        if(isCheckAssetsJson){
            //传递的map 检验
            if(customPropMap.size()>0 && customPropMap.containsKey(eventName)){
                // Only events declared in custom_prop are checked. For undeclared events the
                // preset-type and unknown-field checks are skipped as well.
                checkEventProp(eventName,maps);
            }else {
                // This is logged both when the file declared no custom events and when this event
                // name is missing.
                LogUtils.e(TAG + " appid.json config is null or this custom_event is not included: " + eventName);
            }
        }
        //获取event表预制字段
        Map<String,Object> presetFieldsMap = PresetFieldsManager.getInstance().getPresetFields(eventName);
        //获取APP端自定义埋点事件参数
        //组装数据
        String data = EventDataUtils.combinJson(presetFieldsMap, maps);
        //将数据存入数据库
        DBManager.saveEventData(eventName, data);
        //检测是否达到上传数量，判断是否立即上传
        if(DBManager.hasEventsDatabaseToMountNum()){
            // The stored events are flushed once the count check passes. Otherwise they wait for
            // the next pass of the periodic runnable.
            DBManager.queryEventsDatabaseAndSendData();
        }else {
            // The mountNum shown here is the static value, which the config callback may have
            // replaced.
            LogUtils.d(TAG + " trackEvents hasEventsDatabaseToMountNum, event data not yet "+EventDataManager.mountNum+" data, do not upload data directly.");

        }

    }
    //======================================普通事件=============================================


    //=========================================User类=============================================

    /**
     * 用户属性首次设置接口
     * @param json
     */
    public void trackUserSetOnce(String json) {
        // Parses the JSON and delegates. Invalid or empty input ends at the map overload's empty
        // check.
        LogUtils.d(TAG + " => trackUserSetOnce,json");
        Map<String, Object> maps = EventDataUtils.josnToMap(json);
        trackUserSetOnce(maps);
    }
    /**
     * 用户属性首次设置接口
     * @param maps
     */
    public void trackUserSetOnce(Map<String,Object> maps){
        // The body is the same as trackUserAdd except for the "user_setonce" data type.
        LogUtils.d(TAG + " => trackUserSetOnce");
        //空数据判断并中断后续操作
        if (maps == null || maps.size() == 0){
            LogUtils.d(TAG + " trackUserSetOnce  user data is null");
            return;
        }
        // Keys are lowercased before checkUserProp, so user_custom_prop names must be lowercase to
        // match.
        maps = EventDataUtils.getKeyLowercaseMap(maps);
        if(isCheckAssetsJson){
            //传递的map 检验
            checkUserProp(maps);
        }
        // 获取user表系统字段
        Map<String,Object> userSystemFieldsMap = UserManager.getInstance().getUserSystemFieldsMap(mContext);
        // 获取user表预制字段
        userSystemFieldsMap.put(FieldConstant.__DATA_TYPE.getName(), "user_setonce");
        // Caller fields are added with putAll, so a caller key equal to a preset key replaces the
        // preset value.
        Map<String,Object> userPresetFieldsMap = UserManager.getInstance().getUserPresetFieldsMap(mContext,"user_setonce",false);
        //获取自定义 user参数
        userPresetFieldsMap.putAll(maps);
        //合并数据
        String data = EventDataUtils.combinJson(userSystemFieldsMap,userPresetFieldsMap);
        //校验数据写入数据库并开启发送服务
        LogUtils.d(TAG + " trackUserSetOnce save data to UserDatabase.");
        // User rows are saved and sent at once, with no mountNum threshold as events have.
        DBManager.saveUserData("user",data);
        DBManager.queryUsersDatabaseAndSendData();
    }

    /**
     * 用户属性增量式设置接口
     * @param json
     */
    public void trackUserAdd(String json) {
        // Same delegation as the other JSON overloads.
        LogUtils.d(TAG + " => trackUserAdd,json");
        Map<String, Object> maps = EventDataUtils.josnToMap(json);
        trackUserAdd(maps);
    }
    /**
     * 用户属性增量式设置接口
     * @param maps
     */
    public void trackUserAdd(Map<String,Object> maps){
        // Unlike its siblings, these two logs omit TAG.
        LogUtils.d(" => trackUserAdd");
        //空数据判断并中断后续操作
        if (maps == null || maps.size() == 0){
            LogUtils.d(" trackUserAdd  user data is null。");
            return;
        }
        // Lowercasing happens here too, so mixed-case keys become their lowercase forms before
        // merging.
        maps = EventDataUtils.getKeyLowercaseMap(maps);
        if(isCheckAssetsJson){
            //传递的map 检验
            checkUserProp(maps);
        }
        // 获取user表系统字段
        Map<String,Object> userSystemFieldsMap = UserManager.getInstance().getUserSystemFieldsMap(mContext);
        // 获取user表预制字段
        userSystemFieldsMap.put(FieldConstant.__DATA_TYPE.getName(), "user_add");
        // The user_add type sits in both the system map and this preset call, mirroring
        // trackUserSetOnce.
        Map<String,Object> userPresetFieldsMap = UserManager.getInstance().getUserPresetFieldsMap(mContext,"user_add",false);
        //获取自定义 user参数
        userPresetFieldsMap.putAll(maps);
        //合并数据
        String data = EventDataUtils.combinJson(userSystemFieldsMap,userPresetFieldsMap);
        //校验数据写入数据库并开启发送服务
        LogUtils.d(TAG + " trackUserAdd save data to UserDatabase.");
        // Saved and sent immediately, as in trackUserSetOnce.
        DBManager.saveUserData("user",data);
        DBManager.queryUsersDatabaseAndSendData();
    }

    /**
     * 用户属性再设置接口，只上报与缓存相比有变化的属性
     * @param json
     */
    public void trackUserSet(String json) {
        // Parses and delegates to the map overload, which filters unchanged fields.
        LogUtils.d(TAG + " => trackUserSet,json");
        Map<String, Object> maps = EventDataUtils.josnToMap(json);
        trackUserSet(maps);
    }
    /**
     * 用户属性再设置接口，只上报与缓存相比有变化的属性
     * @param maps
     */
    public void trackUserSet(Map<String,Object> maps){
        // Unlike the other user paths, this one sends only fields whose values differ from the
        // cached copy.
        LogUtils.d(" => trackUserSet");
        //空数据判断并中断后续操作
        if (maps == null || maps.size() == 0){
            LogUtils.d("trackUserSet  maps data is null.");
            return;
        }
        // Lowercasing before contrastUserMap means the cached comparison keys are lowercase too.
        maps = EventDataUtils.getKeyLowercaseMap(maps);
        if(isCheckAssetsJson){
            //传递的map 检验
            checkUserProp(maps);
        }
        //检测传入的user自定义参数是否有变化
        Map<String,Object> contrastMap = contrastUserMap(maps);
        // An empty result means every passed field equals its cached value, so no user row is
        // saved.
        if (contrastMap == null || contrastMap.size() == 0){
            LogUtils.d(TAG + " trackUserSet contrast user data ,need load data is null");
            return;
        }
        // 获取user表系统字段
        Map<String,Object> userSystemFieldsMap = UserManager.getInstance().getUserSystemFieldsMap(mContext);
        // 获取user表预制字段
        userSystemFieldsMap.put(FieldConstant.__DATA_TYPE.getName(), "user_set");
        // The user_set type is used both here and by setLoginAccount.
        Map<String,Object> userPresetFieldsMap = UserManager.getInstance().getUserPresetFieldsMap(mContext,"user_set",false);
        //获取自定义 user对比后不同的 参数
        userPresetFieldsMap.putAll(contrastMap);
        //合并数据
        String data = EventDataUtils.combinJson(userSystemFieldsMap,userPresetFieldsMap);
        //校验数据写入数据库并开启发送服务
        LogUtils.d(TAG + " trackUserSet save data to UserDatabase.");
        // Only the changed fields from contrastMap reach storage, merged with the system and
        // preset fields.
        DBManager.saveUserData("user",data);
        DBManager.queryUsersDatabaseAndSendData();
    }

    /**
     * bid is required. The network name and bid are cached before anything else. A fid request is
     * made only when a __fid is already cached.
     */
    public void setLoginAccount(String bid, String networkName) {
        // The bid is logged in full, including when it is empty.
        LogUtils.d(TAG + " => setLoginAccount bid: " + bid + " ,networkName: " + networkName);
        // Returning here keeps an empty bid from overwriting a cached __bid.
        if (bid == null || TextUtils.isEmpty(bid)) {
            LogUtils.e(TAG + " setLoginAccount bid is null or isEmpty!");
            return;
        }
        // Before init, login is ignored entirely, including the userlogin event and user row.
        if (cacheUtils == null) {
            LogUtils.d(TAG + " setLoginAccount cacheUtils is null.");
            return;
        }
        cacheUtils.putString("__network_name", networkName);
        cacheUtils.putString("__bid", bid);
        // This reads the value cached by an earlier fid request, not anything set in this method.
        String fid = cacheUtils.getString("__fid");
        LogUtils.d(TAG + " setLoginAccount getFidToServer __bid: " + bid + " __fid: " + fid);
        // A null callback means the result of this request is not logged by this class.
        if(!TextUtils.isEmpty(fid)){
            getFidToServer(bid,networkName,null);
        }
        /**
         * event USERLOGIN
         */
        // 获取userlogin事件预制字段
        DBManager.saveEventData("userlogin", EventDataUtils.combinJson(PresetFieldsManager.getInstance().getPresetFields("userlogin"),userexitPropMap));
        //检测是否有数据入库的USERLOGIN数据，触发发送USERLOGIN 数据
        DBManager.queryEventsDatabaseAndSendData();

        // 获取user表系统字段
        Map<String,Object> userSystemFieldsMap = UserManager.getInstance().getUserSystemFieldsMap(mContext);
        // 获取user表预制字段
        userSystemFieldsMap.put(FieldConstant.__DATA_TYPE.getName(), "user_set");
        // Passes true, matching init's first-start and daily blocks.
        Map<String,Object> userPresetFieldsMap = UserManager.getInstance().getUserPresetFieldsMap(mContext,"user_set",true);
        //将登录后的user数据合并字段
        String userSetValue = EventDataUtils.combinJson(userSystemFieldsMap,userPresetFieldsMap);
        // 将合并好的user数据保存到数据库
        DBManager.saveUserData("user",userSetValue);
        //检测是否有数据入库的user数据，触发发送user 数据
        DBManager.queryUsersDatabaseAndSendData();
    }

    /**
     * Expects sign = MD5(appid + "#" + version + "#" + create_time) and data_sign = MD5(data).
     * Example: appid "a1", version "2", create_time "100" signs "a1#2#100". A mismatch is only
     * logged and parsing still goes on.
     */
    private void readJsonConfig(Application context,String appid){
        //读取本地的Json 配置文件.
        String jsonStr = EventDataUtils.getAssetsJson(context,appid+".json");
        // The asset name is appid plus ".json". With a null appid, concatenation looks for
        // "null.json".
        if (!TextUtils.isEmpty(jsonStr)){
            JSONObject jsonObject = null;
            try {
                // The outer object holds the signature fields and a data string.
                jsonObject = new JSONObject(jsonStr);
                // 原始值
                String sign = jsonObject.optString("sign");
                String create_time = jsonObject.optString("create_time");
                String version = jsonObject.optString("version");
                String data_sign = jsonObject.optString("data_sign");
                String data = jsonObject.optString("data");
                // 计算出来的
                String calcSign = EncryptUtils.encryptMD5(appid+"#"+version+"#"+create_time);
                // The data string is hashed exactly as stored, so any whitespace change in it
                // alters the result.
                String calcDataSign = EncryptUtils.encryptMD5(data);
                // Both signature checks only log. The maps below are still filled from the file.
                if (!calcSign.equals(sign)){
                    LogUtils.e(TAG + " readJsonConfig app.json filed is sign no match.");
                }
                if (!calcDataSign.equals(data_sign)){
                    LogUtils.e(TAG + " readJsonConfig app.json filed is data_sign no match,the current JSON file has been modified.");
                }

                // data is a JSON string inside the outer object and is parsed a second time. An
                // empty data string throws JSONException, which leaves all three maps empty.
                JSONObject dataJsonObj = new JSONObject(data);
                JSONArray userCustomPropArray = dataJsonObj.optJSONArray("user_custom_prop");
                // A section missing from the file is skipped; the others are still read.
                for (int i = 0; userCustomPropArray != null && i < userCustomPropArray.length(); i++) {
                    // getJSONObject throws on a non-object element. That ends parsing of this
                    // section and of the sections after it.
                    JSONObject childJSONObject = userCustomPropArray.getJSONObject(i);
                    String f_en = childJSONObject.optString("f_en");
                    String f_type = childJSONObject.optString("f_type");
                    // A repeated f_en keeps the type of its last entry.
                    userCustomPropMap.put(f_en,f_type);
                }

                JSONObject customPropObj = dataJsonObj.optJSONObject("custom_prop");
                // A missing custom_prop yields an empty iterator, so the loop is skipped without a
                // null check.
                Iterator<String> eventNameKeys = customPropObj == null ? Collections.emptyIterator() : customPropObj.keys();
                while (eventNameKeys.hasNext()){
                    String key = eventNameKeys.next();
                    JSONArray jsonArray = customPropObj.optJSONArray(key);
                    // The raw array is stored. checkEventProp walks it again on each call.
                    customPropMap.put(key,jsonArray);
                }

                // 解析预制事件属性
                JSONArray presetPropArray = dataJsonObj.optJSONArray("preset_prop");
                for (int i = 0; presetPropArray != null && i < presetPropArray.length(); i++) {
                    JSONObject childJSONObject = presetPropArray.getJSONObject(i);
                    String f_en = childJSONObject.optString("f_en");
                    String f_type = childJSONObject.optString("f_type");
                    presetPropMap.put(f_en,f_type);
                }
            } catch (JSONException e) {
                // Any JSON error here keeps whatever entries were parsed before it.
                // isCheckAssetsJson stays true.
                e.printStackTrace();
                LogUtils.e(e.getLocalizedMessage());
            }
        }else {
            // Only an empty or missing asset file turns validation off for every later track call.
            isCheckAssetsJson = false;
            // Validation stays off for the life of this instance, because nothing sets the flag
            // back to true.
            LogUtils.d(" assets.json file does not exist,not check!");
        }

    }

    /**
     * Validation here only logs and never alters or rejects the map. customFieldPropMap builds up
     * across calls, so a field declared for any event checked earlier passes the unknown-field
     * test below.
     */
    private void checkEventProp(String eventName ,Map<String,Object> map){
        // trackEvents only calls this when customPropMap is non-empty, so the else branch is
        // reached only by other callers.
        if(customPropMap.size()>0){
            JSONArray jsonArray = customPropMap.get(eventName);
            if(jsonArray!= null){
                //循环判断
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        // Each declared field of this event is read as an object with f_en and
                        // f_type.
                        JSONObject childJSONObject = jsonArray.getJSONObject(i);
                        //属性名
                        String f_en = childJSONObject.optString("f_en");
                        //类型
                        String f_type = childJSONObject.optString("f_type");
                        //缓存
                        customFieldPropMap.put(f_en,f_type);
                        //数字类型判断，自定义事件属性，
                        if (map.containsKey(f_en)){
                            // Only "int" and "double" values are tested. String.valueOf turns a
                            // null value into "null", which the numeric helpers then receive.
                            if ("int".equals(f_type)){
                                Object v = map.get(f_en);
                                String vStr = String.valueOf(v);
                                if (!EventDataUtils.isNumeric(vStr)){
                                    LogUtils.e(TAG + " custom_prop: "+f_en + " value type not int！");
                                }
                            }else if ("double".equals(f_type)){
                                Object v = map.get(f_en);
                                String vStr = String.valueOf(v);
                                if (!EventDataUtils.isDouble(vStr)){
                                    LogUtils.e(TAG + " custom_prop: "+f_en + " value type not double！");
                                }
                            }else if ("datetime".equals(f_type)){

                            }
                        }
                    } catch (Exception e) {
                        // A bad entry is logged and the loop continues with the next one.
                        e.printStackTrace();
                        LogUtils.e(TAG + " Exception:" + e.getLocalizedMessage());
                    }
                }
            }else {
                LogUtils.d(TAG + "eventName jsonArray is null !");
            }

        }
        else {
            LogUtils.d(TAG + " check customPropMap size is 0 !");
        }

        // The preset types apply to any event that gets this far, whatever its name.
        if (presetPropMap.size()>0){
            //预制事件属性判断
            Iterator iter = presetPropMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                //取得key
                String key = (String) entry.getKey();
                // Preset fields the caller did not pass are not reported.
                if (map.containsKey(key)){
                    //取得value
                    String value = (String) entry.getValue();
                    //数字类型判断，预制事件属性
                    if ("int".equals(value)){
                        Object v = map.get(key);
                        String vStr = String.valueOf(v);
                        if (!EventDataUtils.isNumeric(vStr)){
                            LogUtils.e(TAG + " preset_prop: "+key + " value type not int！");
                        }
                    }else if ("double".equals(value)){
                        Object v = map.get(key);
                        String vStr = String.valueOf(v);
                        if (!EventDataUtils.isDouble(vStr)){
                            LogUtils.e(TAG + " preset_prop: "+key + " value type not double！");
                        }
                    }
                }

            }
        }
        else {
            LogUtils.d(TAG + " check presetPropMap size is 0 !");
        }

        // Warns for each passed key found in neither the preset config nor the custom fields
        // collected so far.
        if (map.size() > 0){
            //检查传入的属性是否在配置中
            Iterator iter = map.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                //取得key
                String key = (String) entry.getKey();
                // For example, after checking event A with field x, a later event B that passes x
                // is not warned about, even if B does not declare x.
                if (!presetPropMap.containsKey(key) && !customFieldPropMap.containsKey(key)){
                    LogUtils.e(TAG + " the current field property: "+key + " ,does not exist in the appid.json config.");
                }
            }
        }

    }

    /**
     * Like checkEventProp, this only logs. With an empty user_custom_prop config, nothing is
     * checked.
     */
    private void checkUserProp(Map<String,Object> map){
        // With no user_custom_prop entries, both the unknown-key and the type checks are skipped.
        if(userCustomPropMap.size()>0){

            // Warns for each caller key missing from the user config. The map is not changed.
            if (map.size() > 0) {
                Iterator iter = map.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    //取得key
                    String key = (String) entry.getKey();
                    // Matching is exact, so with keys already lowercased a config name in mixed
                    // case never matches.
                    if (!userCustomPropMap.containsKey(key)) {
                        LogUtils.e(TAG + " the current field property: " + key + " ,does not exist in the userCustomPropMap appid.json config.");
                    }
                }
            }

            //user自定义属性判断
            Iterator iter = userCustomPropMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                //取得key
                String key = (String) entry.getKey();
                // Type checks run only for configured fields the caller passed.
                if (map.containsKey(key)) {
                    //取得value
                    String value = (String) entry.getValue();
                    //数字类型判断，user自定义属性
                    if ("int".equals(value)) {
                        Object v = map.get(key);
                        String vStr = String.valueOf(v);
                        if (!EventDataUtils.isNumeric(vStr)) {
                            LogUtils.e(TAG + " user_custom_prop: " + key + " value type not int！");
                        }
                    } else if ("double".equals(value)) {
                        Object v = map.get(key);
                        String vStr = String.valueOf(v);
                        if (!EventDataUtils.isDouble(vStr)) {
                            LogUtils.e(TAG + " user_custom_prop: " + key + " value type not double！");
                        }
                    }
                }

            }
        }
        else {
            LogUtils.e(TAG + " appid.json config is null");
        }

    }


    // 从服务器获取新的_fid
    private void getFidToServer(final String _bid, final String _networkName, final GetFidCallBack callBack) {
        // Reads cacheUtils without a null check, so it needs init to have run.
        final String appid = cacheUtils.getString("EAS_APP_ID");
        final String _did = cacheUtils.getString("_did");
        // Calibrated milliseconds are divided by 1000 into whole seconds as a string. For example,
        // 123456 ms becomes "123".
        String time_stamp = ""+ TimeCalibrationUtil.getTime(SystemClock.elapsedRealtime())/1000;
        // The callback may be null, as setLoginAccount passes.
        EventDataUtils.getFid(time_stamp,appid,_did,_bid,_networkName,callBack);
    }


    /**
     * A success needs the string code "200" and integer mount and gap under data.eventUpload. A
     * missing object or a non-numeric value lands in the catch and is reported as onFailed.
     */
    public void getAppConfigToServer(String appId,final GetDataUploadStrategyCallBack callBack) {
        // The request path is the fixed config base plus appId. A null appId is appended as
        // "null".
        HttpUtils.get("https://cfg.tracker.example/sapi/v1/config/" + appId, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Network failures reach onFailed, which still starts the upload loop.
                if (callBack != null) {
                    callBack.onFailed(" get app data upload strategy is error: " + e.getMessage());
                }
                LogUtils.e(TAG +  " getAppConfigToServer is onFailure: " + e.getMessage());
            }

            @Override
            public void onResponse(Response response) {
                try {
                    // Decoding or JSON errors fall to the catch below and are reported as
                    // onFailed.
                    String responseStr = new String(response.responseContent, "utf-8");
                    JSONObject jsonObject = new JSONObject(responseStr);
                    String code = jsonObject.optString("code");
                    // optString turns a numeric 200 into "200", so both a string and a number code
                    // match.
                    if ("200".equals(code)) {
                        JSONObject dataObj = jsonObject.optJSONObject("data");
                        // A missing data object throws NullPointerException on this line. The
                        // catch turns it into onFailed.
                        JSONObject eventUploadObj = dataObj.optJSONObject("eventUpload");
                        String mount = eventUploadObj.optString("mount");
                        String gap = eventUploadObj.optString("gap");
                        // This local shadows the static mountNum. Only the callback assigns the
                        // static values.
                        int mountNum = Integer.parseInt(mount);
                        int gapNum = Integer.parseInt(gap);
                        if (callBack != null) {
                            // The callback alone applies the positive-value rule. Zero or negative
                            // numbers reach it unchanged.
                            callBack.onSuccess(mountNum,gapNum);
                        }
                    } else {
                        if (callBack != null) {
                            // Any code other than 200 is reported as a failure with that code.
                            callBack.onFailed("get app data upload strategy is onResponse errorCode: " + code);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.e(TAG +  " getAppConfigToServer is Exception: " + e.getMessage());
                    if (callBack != null) {
                        callBack.onFailed("getAppConfigToServer is Exception:  "+e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends one summary per stored URL, then clears the stored map even when it was empty.
     */
    private void sendHistoryStatusCode() {
        if (cacheUtils != null) {
            // Each entry maps a URL to a "|"-joined history of status codes, which getStatusCode
            // summarises.
            HashMap<String, String> historyStatusCodeMap = (HashMap<String, String>) cacheUtils.getObject("send_url_code");
            if (historyStatusCodeMap != null && historyStatusCodeMap.size() > 0) {
                for (String url : historyStatusCodeMap.keySet()) {
                    String status = historyStatusCodeMap.get(url);
                    status = getStatusCode(status);
                    // Sends one summary per URL, for example "200|2,500|1".
                    EventDataUtils.sendResultCode(url, status);
                }
            }
            // The entry is cleared even when nothing was sent, so each history is reported at most
            // once per init.
            cacheUtils.putObject("send_url_code", null);
        }
    }

    /**
     * Collapses a "|"-separated list of codes into code|count pairs joined by commas. For example,
     * "200|500|200" becomes "200|2,500|1". Pair order follows HashMap iteration, not first
     * appearance. A null status throws inside the try and yields "".
     */
    private String getStatusCode(String status) {
        // The result stays empty if the input is empty or an exception is thrown.
        StringBuffer sbData = new StringBuffer();
        HashMap<String, Integer> codeNumMap = new HashMap<>();
        try {

            // split drops trailing empty strings, so "200|" counts only 200. A leading "|" adds
            // one empty code.
            String[] codeStr = status.split("\\|");
            for (int j = 0; j < codeStr.length; j++) {
                // The first sighting of a code stores 1, and later ones increment it.
                if (codeNumMap.get(codeStr[j]) != null) {
                    int num = codeNumMap.get(codeStr[j]) + 1;
                    codeNumMap.put(codeStr[j], num);
                } else {
                    codeNumMap.put(codeStr[j], 1);
                }
            }
            for (String key : codeNumMap.keySet()) {
                // Each pair is followed by a comma, which the length check below removes from the
                // end.
                sbData.append(key).append("|").append(codeNumMap.get(key)).append(",");
            }
            if (sbData.length() > 0) {
                // Drops the trailing comma left by the loop. The length check keeps an empty
                // result from throwing.
                sbData.deleteCharAt(sbData.length() - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.d(TAG + " getStatusCode Exception: " + e.getMessage());
        }
        return sbData.toString();
    }

    /**
     * 如果是首次初始化，则通过随机数获取到userUrl,存一份到SP，方便下次获取使用.
     * 非首次，直接获取SP中的数据；eventUrl每次随机获取
     */
    private void getRandomUrl(String[] userUrlPool,String[] eventUrlPool) {
        // Without cacheUtils, userUrl keeps its default, but eventUrl is still picked below.
        if (cacheUtils != null) {
            String sp_userUrl = cacheUtils.getString("user_random_url");
            if(sp_userUrl == null){
                //获取随机url
                int userIndex = (int) (Math.random() * userUrlPool.length);
                 sp_userUrl = userUrlPool[userIndex];
                 userUrl = sp_userUrl;
                // Storing the pick keeps the user endpoint fixed across launches, while eventUrl
                // is re-picked on every init.
                cacheUtils.put("user_random_url",sp_userUrl);
            } else {
                userUrl = sp_userUrl;
            }
        }

        // The event endpoint is not cached, so it can differ between launches.
        int eventIndex = (int) (Math.random() * eventUrlPool.length);
        eventUrl = eventUrlPool[eventIndex];

        LogUtils.d(TAG + " getRandomUrl this random(userUrl): " + userUrl + ", this random(eventUrl): "+eventUrl);
    }

    /**
     * A cached sorted list is used when present. Otherwise the sort runs asynchronously, so
     * userUrls and eventUrls stay unset until its callback. The cached form is List.toString,
     * which ListUtils.stringToList must read back.
     */
    public void domainSort(){
        // Before init this returns at once, and both URL lists stay unset.
        if (cacheUtils == null) return;
        // 优先使用缓存的域名排序，没有则测速排序并缓存
        String userSP = cacheUtils.getString("user_sort_urls");
        // A null or empty cached string is expected to give an empty or null list, which starts a
        // new sort.
        List<String> userDomainList = ListUtils.stringToList(userSP);
        if (userDomainList == null || userDomainList.size() == 0){
            LogUtils.d(TAG + " user domain Sort start");
            DomainMeasureSort.getSortUtil().startSort(mContext, Arrays.asList(userServerPool), new DomainMeasureSort.CallHostsDomain() {
                @Override
                public void callHostList(List<String> hostList) {
                    // A null or empty result leaves userUrls and the cache unchanged, so the next
                    // call sorts again.
                    if (hostList != null && hostList.size()>0){
                        LogUtils.d(TAG + " user domain Sort:" + hostList.toString());
                        cacheUtils.put("user_sort_urls", hostList.toString());
                        userUrls = hostList;
                    }
                }
            });
        }else {
            userUrls = userDomainList;
        }
        String eventSP = cacheUtils.getString("event_sort_urls");
        List<String> eventDomainList = ListUtils.stringToList(eventSP);
        if (eventDomainList == null || eventDomainList.size() == 0){
            LogUtils.d(TAG + " event domain Sort start");
            DomainMeasureSort.getSortUtil().startSort(mContext,Arrays.asList(eventServerPool), new DomainMeasureSort.CallHostsDomain() {
                @Override
                public void callHostList(List<String> hostList) {
                    // Only null is rejected here. An empty list is assigned and cached in its
                    // string form.
                    if (hostList != null){
                        LogUtils.d(TAG + " event domain Sort:" + hostList.toString());
                        cacheUtils.put("event_sort_urls", hostList.toString());
                        eventUrls = hostList;
                    }
                }
            });
        }else {
            eventUrls = eventDomainList;
        }
    }

    //=========================================User类=============================================
    //======================================Application=============================================
    public void onCreate() {
    }

    /** 设置是否查看logcat的日志的开关 */
    public void setLogSwitch(boolean isDebug) {
        // Only the log switch is changed, and this line logs before the switch takes effect.
        LogUtils.d(TAG + " => setLogSwitch: "+ isDebug);
        LogUtils.setDebug(isDebug);
    }

    /**
     * interval is in seconds; it replaces the default of 3600.
     */
    public void setExitTime(int interval) {
        // There is no range check. With 0 or a negative value, any pause followed by a resume
        // records userexit.
        LogUtils.d(TAG + " => setExitTime: "+ interval);
        this.time_seconds = interval;
    }

    public void onPause() {
        LogUtils.d(TAG + " => onPause ");
        // Calibrated seconds, compared in onResume against a fresh reading from the same source.
        backgroundTime = TimeCalibrationUtil.getTime(SystemClock.elapsedRealtime())/1000;
    }
    public void onResume() {
        LogUtils.d(TAG + " => onResume");
        // backgroundTime 0 means onPause never ran. userexit is recorded only when the app was in
        // background at least time_seconds. Example: paused at 1000 s, resumed at 4700 s gives
        // 3700, which is at least 3600, so userexit is recorded.
        if (backgroundTime > 0){
            // Both readings use calibrated seconds, so the difference is whole seconds spent in
            // the background.
            long time = TimeCalibrationUtil.getTime(SystemClock.elapsedRealtime())/1000 - backgroundTime;
            if (time >= time_seconds){
                LogUtils.d(TAG + " backgroundTime: " + time +"s sdk burying point userexit.");
                // 获取userexit事件预制字段
                DBManager.saveEventData("userexit", EventDataUtils.combinJson(PresetFieldsManager.getInstance().getPresetFields("userexit"),userexitPropMap));
                //检测是否有数据入库的userexit数据，触发发送userexit 数据
                DBManager.queryEventsDatabaseAndSendData();
            }
        }
        // Play time uses raw elapsedRealtime, not calibrated time, so wall-clock changes do not
        // affect it.
        playStartTime = SystemClock.elapsedRealtime();
        // 获取eas_app_start事件预制字段
        DBManager.saveEventData("eas_app_start", EventDataUtils.combinJson(PresetFieldsManager.getInstance().getPresetFields("eas_app_start"),new HashMap<String, Object>()));
        //检测是否有数据入库的eas_app_start数据，触发发送eas_app_start 数据
        DBManager.queryEventsDatabaseAndSendData();
    }
    /**
     * Pairs with onResume. Each stop records one eas_app_end event and sends it at once.
     */
    public void onStop() {
        LogUtils.d(TAG + " => onStop");
        // 获取eas_app_end事件预制字段
        Map<String,Object> eas_app_end_map = PresetFieldsManager.getInstance().getPresetFields("eas_app_end");
        // A fresh map on each call, so no play time carries over between stops.
        Map<String,Object> __play_time_map = new HashMap<>();
        // Converts milliseconds to whole seconds, e.g. 95500 ms becomes 95.
        long playTime = (SystemClock.elapsedRealtime() - playStartTime) / 1000;
        LogUtils.d(TAG + " => onStop game play time:" + playTime);
        // Stored as a long under the __PLAY_TIME field name.
        __play_time_map.put(FieldConstant.__PLAY_TIME.getName(),playTime);
        // combinJson merges the preset fields with the single play-time entry.
        DBManager.saveEventData("eas_app_end", EventDataUtils.combinJson(eas_app_end_map,__play_time_map));
        //检测是否有数据入库的eas_app_end数据，触发发送eas_app_end 数据
        DBManager.queryEventsDatabaseAndSendData();
    }
    /**
     * Records userexit on every destroy, then resets the cached session id.
     */
    public void onDestroy() {
        // Unlike onResume, no minimum background time applies here.
        LogUtils.d(TAG + " => onDestroy");
        // 获取userexit事件预制字段
        DBManager.saveEventData("userexit", EventDataUtils.combinJson(PresetFieldsManager.getInstance().getPresetFields("userexit"),userexitPropMap));
        //检测是否有数据入库的userexit数据，触发发送userexit 数据
        DBManager.queryEventsDatabaseAndSendData();
        // Before init the reset is skipped, but the events above are still saved.
        if (cacheUtils != null)
            cacheUtils.putInt("__session_id",-1);
    }
    /**
     * User对照，返回与缓存相比有变化的字段
     */
    public synchronized Map<String,Object> contrastUserMap(Map<String,Object> userFieldsMap){
        // The map is logged in full before any filtering.
        LogUtils.d(TAG + " => contrastUserMap: "+ userFieldsMap.toString());
        if (userFieldsMap == null || userFieldsMap.size() == 0){
            return userFieldsMap;
        }
        // This becomes true when any field is new or changed, and it decides whether the cache is
        // written.
        boolean isEdits = false; //是否有字段修改
        // Collects only new or changed fields; this map is what the method returns.
        HashMap<String, Object> newsUserFieldsMap = new HashMap<>(); // 最新的user表自定义字段
        // The previous values come from the cache without a null check on cacheUtils, so init must
        // come first.
        HashMap<String, Object> lastUserFieldsMap = (HashMap<String, Object>) cacheUtils.getSerializable("dataacqu_user_custom_prop"); // 上次请求的user表自定义字段
        // Example: the cache holds {level:3} and the input is {level:3, vip:1}. This returns
        // {vip:1}, and the cache becomes {level:3, vip:1}.
        for (Map.Entry<String, Object> currentEntry : userFieldsMap.entrySet()) {
            String key = currentEntry.getKey();
            Object value = currentEntry.getValue();

            // With no cache yet, the first entry creates the map. Every later entry then takes the
            // "not contained" branch, so all fields count as new.
            if(lastUserFieldsMap == null){
                LogUtils.d(TAG + " => contrastUserMap: lastUserFieldsMap is null");
                lastUserFieldsMap = new HashMap<>();
                lastUserFieldsMap.put(key,value);

                // With no cache yet, every field ends up in the result, because the map just
                // created lacks the later keys.
                newsUserFieldsMap.put(key,value);
                isEdits = true;
            }else if(lastUserFieldsMap.containsKey(key)){
                //包含
                if(value.equals(lastUserFieldsMap.get(key))){
                    //相等，不保存
                }
                else {
                    //不等
                    LogUtils.d(TAG + " => contrastUserMap: user fields has change");
                    //记录变化的字段
                    newsUserFieldsMap.put(key,value);
                    //更新缓存的V
                    lastUserFieldsMap.put(key,value);
                    // The changed value is written to the in-memory copy right away and persisted
                    // after the loop.
                    isEdits = true;
                }
            }else {
                //不包含,新建
                LogUtils.d(TAG + " => contrastUserMap: add new user field");
                // Fields never seen before count as changes, both in the result and in the cache.
                newsUserFieldsMap.put(key,value);
                lastUserFieldsMap.put(key,value);
                isEdits = true;
            }
        }
        // Persists only when something changed, so an all-equal call leaves the stored cache
        // untouched.
        if(isEdits){
            //字段有变化 更新缓存
            cacheUtils.putSerializable("dataacqu_user_custom_prop",lastUserFieldsMap);
        }
        // An empty result means no changes. The trackUserSet caller then skips saving.
        LogUtils.d(TAG + " => contrastUserMap result: "+ newsUserFieldsMap.toString());
        // A new map is returned even when the input was unchanged. Only the cached copy is
        // rewritten, and only when something differed.
        return newsUserFieldsMap;
    }
    //======================================Application=============================================

}
