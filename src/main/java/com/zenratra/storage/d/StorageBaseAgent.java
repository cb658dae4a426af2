/*
 * Keeps the game's save data in a single shared object, mirrors it to a local cache and sends it
 * to a cloud service through RequestHelper. set() changes the in-memory GameStorage and queues a
 * cache write, while save() uploads changed archives, but only once syncCompareStorage() or
 * setStorage() has set canSave2Cloud. syncCompareStorage() compares local data with the remote "m"
 * key and reports a code; for code 2 the caller must pick a storage with setStorage().
 * onApploctionCreated() must run first: it starts the helpers, loads cached data and registers
 * listeners that auto-submit when the app goes to the background and reset state on logout or an
 * account switch. Calls share mGameStorage, canSave2Cloud, isSaveing and lastSubmitTime.
 */
package com.zenratra.storage.d;

import android.app.Application;
import android.os.SystemClock;
import android.text.TextUtils;

import com.zenratra.auth.m.YFUser;
import com.zenratra.storage.DeleteCallBack;
import com.zenratra.storage.DestroyCallBack;
import com.zenratra.storage.QueryCallBack;
import com.zenratra.storage.SaveCallBack;
import com.zenratra.storage.SyncCallBack;
import com.zenratra.storage.m.GStorage;
import com.zenratra.storage.m.GameStorage;
import com.zenratra.utils.DLog;

import lifecycle.AppStateMonitor;

import executor.TaskExecutor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import authcore.AppInfoProvider;
import authcore.UserStateListener;

/**
 *
 * 类说明：API，开发人员只需使用此类即可
 */
public class StorageBaseAgent {

	/**
	 * String.matches tests the whole key, so a key must be exactly two characters, a letter then a
	 * digit: "a1" passes, but "a12" and "1a" fail.
	 */
	private final String REGEX = "[a-zA-Z][0-9]";

	/**
	 * Gate for cloud uploads. init() clears it, and it is set again by setStorage() or when
	 * syncCompareStorage() ends with code 0, 1 or 3.
	 */
	boolean canSave2Cloud = false;
	/**
	 * Cache key for the local GameStorage copy, used whichever user is logged in.
	 */
	String default_userid = "userid_default";

	/**
	 * Current in-memory save data. init() replaces it on startup and on user changes, setStorage()
	 * replaces it when the cloud copy is chosen, and set() creates it if it is null.
	 */
	private GameStorage mGameStorage;

	public static StorageBaseAgent getInstance(){
		return SingletonClassInstance.getInstance();
	}

	/**
	 * The instance is built when this nested class is first loaded, which is the first
	 * getInstance() call, and JVM class initialization builds it once.
	 */
	private static class SingletonClassInstance{
		private static final StorageBaseAgent instance = new StorageBaseAgent();
		static StorageBaseAgent getInstance(){
			return instance;
		}
	}

	private StorageBaseAgent() {
	}

	/**
	 * 获取当前游戏数据
	 * @return
	 */
	public GameStorage getStorage(){
		return mGameStorage;
	}

	/**
	 * 获取当前 SDK 版本
	 * @return
	 */
	public String getVersion(){
		return "1.3.6";
	}

	/**
	 * Reads the cached GameStorage. If it is missing or empty, takes the "1_1" entry of the
	 * GStorage map and, when that holds data, converts it and keeps its lastSynTime. It queues a
	 * write so the next load finds it directly. It never returns null.
	 */
	private GameStorage getAllCachedStorages(String userid){
		if (DLog.isDebug()) {
			DLog.d("YiFans_Storage_[getAllCachedStorages]");
		}
		GameStorage gameStorage = CacheHelper.getGameStorages(userid);
		if(gameStorage == null || gameStorage.isEmpty()){
			HashMap<String, GStorage> storageMap = CacheHelper.getAllCachedStorages(userid);
			if (storageMap != null && storageMap.containsKey("1_1")) {
				GStorage gStorage = storageMap.get("1_1");
				if (gStorage != null && !gStorage.isEmpty()) {
					gameStorage = new GameStorage(gStorage.getAllArchives());
					gameStorage.lastSynTime = gStorage.lastSynTime;
					saveAllCachedStorages(gameStorage, null);
					if (DLog.isDebug()) {
						DLog.d("YiFans_Storage_[getAllCachedStorages] copy GStorage to GameStorage");
					}
				}
			}
		}
		if(gameStorage == null){
			return new GameStorage();
		}
		return gameStorage;
	}

	/**
	 * The write runs on TaskExecutor. True means only that the task was queued, and callBack is
	 * called later on that thread. The storage is passed by reference, so changes made before
	 * the task runs are written too.
	 */
	private boolean saveAllCachedStorages(GameStorage storage, SaveCallBack callBack) {
		if (DLog.isDebug()) {
			DLog.d("YiFans_Storage_[saveAllCachedStorages]");
		}
		try {
			// The catch below only sees a failure to queue the task; an exception thrown inside
			// run() is not caught here.
			TaskExecutor.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					boolean ret = CacheHelper.saveGameStorages(default_userid, storage);
					if (ret) {
						if (callBack != null) {
							callBack.onSavedSuccess();
						}
					}else {
						if (callBack != null) {
							callBack.onSavedFailed("Failed");
						}
					}
				}
			});
			return true;
		} catch (Exception e) {
			DLog.e(e);
			if (callBack != null) {
				callBack.onSavedFailed(e.getMessage());
			}
		}
		return false;
	}

	/**
	 * 设置新存档覆盖到 GStorage，不立即提交到云端
	 *
	 * @return
	 */
	public boolean set(String key, String value) {
		// TextUtils.isEmpty is true for null or length 0, so a whitespace-only value is still
		// accepted.
		if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
			if (DLog.isDebug()) {
				DLog.e("YiFans_Storage_[set] Failed, key or value is null");
			}
			return false;
		} else if (!key.matches(REGEX)) {
			if (DLog.isDebug()) {
				DLog.e("YiFans_Storage_[set] Failed, the key must be two words, the first is a letter, the second is a number ");
			}
			return false;
		} else {
			if (mGameStorage == null) {
				mGameStorage = new GameStorage();
			}
			mGameStorage.putArchive(key, value);
			if (DLog.isDebug()) {
				DLog.d("YiFans_Storage_[set] key: " + key + " - value: " + value);
			}
			// Each accepted set queues a full local cache write; nothing reaches the cloud until
			// save().
			saveAllCachedStorages(mGameStorage, null);
			return true;
		}
	}

	/**
	 * 提交当前数据到云端
	 * @param callBack
	 */
	public void save(SaveCallBack callBack) {
		// elapsedRealtime counts from boot and ignores wall-clock changes. With the last submit at
		// 100000 ms, a call at 110000 gives a gap of 10000, which is under 15000, so it is
		// rejected; a call at 115000 proceeds.
		long curElapsedRealtime = SystemClock.elapsedRealtime();
		if (curElapsedRealtime - lastSubmitTime < 15000) {
			if (DLog.isDebug()) {
				DLog.d("YiFans_Storage_[save] Failed, Less than 15 seconds since last save!");
			}
			if (callBack != null) {
				callBack.onSavedFailed("Failed, Less than 15 seconds since last save");
			}
			return;
		}
		// In this case and the no-changes case below, the method returns without calling callBack.
		if (mGameStorage == null) {
			if (DLog.isDebug()) {
				DLog.d("YiFans_Storage_[save] storage is null!");
			}
			return;
		}
		if (mGameStorage.getChangedArchives() == null || mGameStorage.getChangedArchives().isEmpty()) {
			if (DLog.isDebug()) {
				DLog.d("YiFans_Storage_[save] no changed archives!");
			}
			return;
		}
		// The throttle only advances when the request was really started. A refusal because a save
		// is in progress or the gate is closed does not block the next 15 seconds. The local cache
		// is written either way.
		boolean ret = this.save(callBack, false);
		if (ret) {
			lastSubmitTime = curElapsedRealtime;
		}
		saveAllCachedStorages(mGameStorage, null);
	}

	/**
	 * Elapsed-realtime milliseconds of the last started upload from save(SaveCallBack).
	 * sdkAutoSubmit() does not update it.
	 */
	private long lastSubmitTime = 0;// 当次提交时间
	/**
	 * True while a RequestHelper.save started here is outstanding. Both result callbacks clear it,
	 * so a second submit fails at once instead of overlapping the first.
	 */
	boolean isSaveing = false;

	/**
	 * 提交当前数据到云端
	 * @param callBack
	 * @param isForce 是否强制提交（后台提交）
	 * @return true 提交成功，false 提交失败
	 */
	public boolean save(SaveCallBack callBack, boolean isForce) {
		if (isSaveing) {
			DLog.e("YiFans_Storage_[save] Can't save to cloud. Processing, please submit again later");
			if (callBack != null) {
				callBack.onSavedFailed("Processing, please submit again later.");
			}
			return false;
		}
		if (!canSave2Cloud) {
			DLog.e("YiFans_Storage_[save] Can't save to cloud, please complete syncCompareStorage() first.");
			if (callBack != null) {
				callBack.onSavedFailed("Please complete syncCompareStorage() first.");
			}
			return false;
		}
		if (mGameStorage != null) {
			isSaveing = true;
			RequestHelper.save(mGameStorage, new SaveCallBack() {
				@Override
				public void onSavedSuccess() {
					isSaveing = false;
					if (callBack != null) {
						callBack.onSavedSuccess();
					}
				}

				@Override
				public void onSavedFailed(String error) {
					isSaveing = false;
					if (callBack != null) {
						callBack.onSavedFailed(error);
					}
				}
			}, isForce);
			// True means the request was started, not that the server accepted it; the outcome
			// arrives later through callBack.
			return true;
		} else {
			isSaveing = false;
			if (DLog.isDebug()) {
				DLog.e("YiFans_Storage_[save] Failed, has no data to save, please set the data!");
			}
			if (callBack != null) {
				callBack.onSavedFailed("Failed, has no data to save, please set the data!");
			}
			return false;
		}
	}

	/**
	 * 保存任意 userId 对应的云存档
	 * @param userId
	 * @param callBack
	 */
	public void saveWithUserId(String userId, final SaveCallBack callBack) {
		if (DLog.isDebug()) {
			DLog.d("YiFans_Storage_[saveWithUserId]: " + userId);
		}
		if (TextUtils.isEmpty(userId)) {
			if (DLog.isDebug()) {
				DLog.d("YiFans_Storage_[saveWithUserId]: userId is null.");
			}
			return;
		}
		// Uploads the copy read from the local cache, not mGameStorage, for the given user id. It
		// does not check canSave2Cloud or the 15-second throttle.
		RequestHelper.save(userId, CacheHelper.getGameStorages(default_userid), new SaveCallBack() {
			@Override
			public void onSavedSuccess() {
				if (callBack != null) {
					callBack.onSavedSuccess();
				}
			}

			@Override
			public void onSavedFailed(String error) {
				if (callBack != null) {
					callBack.onSavedFailed(error);
				}
			}
		}, false);
	}

	/**
	 * 设置用户选择的存档
	 * @param storage
	 * @param callBack
	 */
	public void setStorage(final GameStorage storage, final SaveCallBack callBack) {

		// Both branches run after the cloud archive is switched on and saving is unlocked.
		openCloudArchive(true);

		canSave2Cloud = true;

		// A null storage, or one equal to the current storage, means the user keeps the local
		// data. All local archives are marked changed with time 0, the server data is deleted, and
		// the whole local copy is then uploaded. If the delete fails, nothing is uploaded and the
		// error goes to callBack with a prefix.
		if (storage == null || storage.equals(mGameStorage)) {
			if (DLog.isDebug()) {
				DLog.d("YiFans_Storage_[setStorage] the user choose cached storage");
				DLog.d("YiFans_Storage_[setStorage] start delet cloud storage");
			}
			// 用户选择本地的，且清除服务器以前的数据
			resetStorageState2Chanded();
			RequestHelper.del(null, new DeleteCallBack() {
				@Override
				public void onDelSuccess() {
					// Records a remote storage time of 0 for the current user before the local
					// copy is uploaded again.
					CacheHelper.saveRemoteStorageTime(AppInfoProvider.getCurrentUserId(), 0L);
					if (DLog.isDebug()) {
						DLog.d("YiFans_Storage_[setStorage] start save the cached storage to cloud");
					}
					save(callBack, false);
				}

				@Override
				public void onDelFailed(String error) {
					if (callBack != null) {
						callBack.onSavedFailed("Storage sync failure. " + error);
					}
				}
			});
		} else {
			if (DLog.isDebug()) {
				DLog.d("YiFans_Storage_[setStorage] the user choose cloud storage");
			}
			// 用户选择服务器端的
			mGameStorage = storage;
			saveAllCachedStorages(storage, new SaveCallBack() {
				@Override
				public void onSavedSuccess() {
					if (callBack != null) {
						callBack.onSavedSuccess();
					}
				}

				@Override
				public void onSavedFailed(String error) {
					if (callBack != null) {
						callBack.onSavedFailed("504, set failed");
					}
				}
			});
		}
	}

	/**
	 * 同步 本地 Storage 和 云端存档
	 * @param callBack
	 */
	public void syncCompareStorage(final SyncCallBack callBack) {
		// Only key "m" is queried, so whether the remote side is empty is judged on that key
		// alone.
		query(new String[] { "m" }, new QueryCallBack() {
			@Override
			public void onQueryFinished(GameStorage remoteStorage) {
				// Codes: 0 means both sides are empty. 3 means only local data exists; its
				// archives are marked changed so the next save uploads them. 1 means both exist
				// and the local time is not older. 2 means the remote data is newer or only remote
				// data exists, so the remote data is fetched again and passed on. For example,
				// local time 500 and remote time 800 give code 2, while 800 and 800 give code 1.
				boolean localStorageIsEmpty = mGameStorage == null || mGameStorage.isEmpty();
				boolean remoteStorageIsEmpty = remoteStorage == null || remoteStorage.isEmpty();
				int code = 0;
				if(remoteStorageIsEmpty){
					if(localStorageIsEmpty){
						// 无远端，无本地（只查询 m 这个 key）
						code = 0;
						if (DLog.isDebug()) {
							DLog.d("YiFans_Storage_[syncCompareStorage] code=" + code
									+ "; no cacheStorage and no remoteStorage");
						}
					}else{
						// 无远端，有本地，以本地为准
						code = 3;
						if (DLog.isDebug()) {
							DLog.d("YiFans_Storage_[syncCompareStorage] code=" + code
									+ "; has cacheStorage but no remoteStorage, switch to cacheStorage");
						}
						resetStorageState2Chanded();
					}
				}else{
					if(localStorageIsEmpty){
						// 有远端，无本地
						getRemoteNews(2, null, callBack);
						return;
					}else{
						if(mGameStorage.getTime() < remoteStorage.getTime()){
							// 有远端，有本地
							// 远端 大于 本地 of updateTime
							getRemoteNews(2, null, callBack);
							return;
						}else{
							// 有远端，有本地
							// 远端 不大于 本地 of updateTime
							code = 1;
							if (DLog.isDebug()) {
								DLog.d("YiFans_Storage_[syncCompareStorage] code=" + code
										+ "; cacheStorage is new, switch to cacheStorage");
							}
						}
					}
				}
				// Reached only for codes 0, 1 and 3. Code 2 returns earlier and leaves saving
				// locked until setStorage().
				canSave2Cloud = true;
				if (callBack != null) {
					// An exception from the caller's success callback is logged and goes no
					// further; onSyncFailed below is not wrapped.
					try {
						callBack.onSyncSuccess(code, mGameStorage, remoteStorage);
					} catch (Exception e) {
						DLog.e(e);
					}
				}
			}

			@Override
			public void onQueryFailed(String error) {
				if (callBack != null) {
					callBack.onSyncFailed(error);
				}
			}
		});
	}

	/**
	 * 根据keys查询相应的存档
	 * @param keys
	 * @param callBack
	 */
	public void query(String[] keys, QueryCallBack callBack) {
		// Keys go straight to RequestHelper; queryAll() and the code-2 path through
		// getRemoteNews() pass null.
		RequestHelper.query(keys, callBack);
	}

	/**
	 * 查询全部存档
	 * @param callBack
	 */
	public void queryAll(String archiveId, int version, QueryCallBack callBack) {
		query(null, callBack);
	}

	/**
	 * 删除keys对应的存档
	 * @param keys
	 * @param callBack
	 */
	public void delete(String[] keys, DeleteCallBack callBack) {
		// Keys are removed from memory before the request, whatever its result, and the change is
		// not written to the local cache here.
		if(mGameStorage != null && keys != null){
			for (String key : keys) {
				mGameStorage.removeArchive(key);
			}
		}
		RequestHelper.del(keys, callBack);
	}

	/**
	 * 删除全部存档
	 * @param archiveId 存档 id
	 * @param version 存档版本号
	 * @param callBack
	 */
	public void deleteAll(String archiveId, int version, DeleteCallBack callBack) {
		if(mGameStorage != null){
			mGameStorage.removeAllArchives();
		}
		RequestHelper.del(null, callBack);
	}

	/**
	 * 销毁远端数据
	 * @param callBack
	 */
	public void destroy(DestroyCallBack callBack) {
		RequestHelper.destroy(callBack);
	}

	/**
	 * 判断云存档功能是否启用
	 * @return
	 */
	public boolean isAble() {
		return true;
	}

	public String getBundleid() {
		return AppInfoProvider.getBundleId();
	}

	/**
	 * 退出应用
	 * 在调用SDK的退出方法时调用改方法
	 */
	public void exitApp() {
		if (DLog.isDebug()) {
			DLog.d("YiFans_Storage_[exitApp]");
		}
		// Uses the same auto-submit path as going to the background.
		sdkAutoSubmit();
	}

	/**
	 * Throws for a null Application. init() runs last, after CacheHelper.init(), because it loads
	 * from the cache.
	 */
	public void onApploctionCreated(final Application ac, int appid) {
		if (ac == null) {
			throw new RuntimeException("Application is null!");
		}
		AppInfoProvider.init(ac);
		CacheHelper.init(ac);
		RequestHelper.init(ac);
		AppStateMonitor.getInstance().registerListener(new AppStateMonitor.AppStateListener() {
			@Override
			public void foreToBackground() {
				if (DLog.isDebug()) {
					DLog.d("YiFans_Storage_[foreToBackground] ");
				}
				sdkAutoSubmit();
			}
		});
		//注册用户登录、登出监听
		AppInfoProvider.addUserStateListener(new UserStateListener(){
			@Override
			public void onStateChanged(YFUser oldUser, YFUser newUser) {
				// Any login state change reloads from the cache and locks cloud saving until a new
				// sync.
				init();
				boolean isLogout = false;
				boolean isLoginOtherAccount = false;
				if (newUser == null) {
					isLogout = true;
				}
				// 自动注销
				if (isLogout) {
					if (DLog.isDebug()) {
						DLog.d("YiFans_Storage_[AuthStateChangedListener] user logout");
					}
				}
				// An account switch needs both users non-null and a non-empty new id that differs
				// from the old one. A login from the logged-out state, where oldUser is null, is
				// neither case and triggers no reset.
				if (oldUser != null && newUser != null && !TextUtils.isEmpty(newUser.getUserid())
						&& !newUser.getUserid().equals(oldUser.getUserid())) {
					isLoginOtherAccount = true;
				}
				// 切换账号登录
				if (isLoginOtherAccount) {
					if (DLog.isDebug()) {
						DLog.d("YiFans_Storage_[AuthStateChangedListener] user login other account");
					}
				}
				if (isLogout || isLoginOtherAccount) {
					resetStorageState2Chanded();
				}
			}
		});
		init();
	}

	/**
	 * 初始化 StorageBaseAgent
	 */
	private void init(){
		canSave2Cloud = false;
		mGameStorage = getAllCachedStorages(default_userid);
	}

	/**
	 * 从服务器拉取最新存档
	 * @param code
	 * @param keys
	 * @param callBack
	 */
	private void getRemoteNews(final int code, String[] keys, final SyncCallBack callBack) {
		if (DLog.isDebug()) {
			DLog.d("YiFans_Storage_[getRemoteNews] code=" + code);
		}
		query(keys, new QueryCallBack() {
			@Override
			public void onQueryFinished(GameStorage remoteStorage) {
				if (DLog.isDebug()) {
					DLog.d("YiFans_Storage_[syncCompareStorage] code=" + code + ";  remoteStorage is new, let user to choose ");
				}
				if (callBack != null) {
					callBack.onSyncSuccess(code, mGameStorage, remoteStorage);
				}
			}

			@Override
			public void onQueryFailed(String error) {
				if (callBack != null) {
					callBack.onSyncFailed(error);
				}
			}
		});
	}

	/**
	 * Marks every archive changed and sets the storage time to 0. With time 0, any remote copy
	 * with a positive time counts as newer in syncCompareStorage(), which then gives code 2.
	 */
	private void resetStorageState2Chanded() {
		if (DLog.isDebug()) {
			DLog.d("YiFans_Storage_[resetStorageState2Chanded]");
		}
		if (mGameStorage != null) {
			mGameStorage.resetStorageState2Chanded();
			mGameStorage.updateStorageTime(0L);
		}
		saveAllCachedStorages(mGameStorage, null);
	}

	/**
	 * SDK 自动提交（切后台、关闭时提交）
	 */
	private void sdkAutoSubmit() {
		if (mGameStorage == null) {
			if (DLog.isDebug()) {
				DLog.d("YiFans_Storage_[pushAll] storage is null!");
			}
			return;
		}
		if (!mGameStorage.timeSpaceIsAble()) {
			if (DLog.isDebug()) {
				DLog.d("YiFans_Storage_[pushAll] time is unable!");
			}
			return;
		}
		if (mGameStorage.getChangedArchives() == null || mGameStorage.getChangedArchives().isEmpty()) {
			if (DLog.isDebug()) {
				DLog.d("YiFans_Storage_[pushAll] no changed archives!");
			}
			return;
		}
		save(null, true);
		saveAllCachedStorages(mGameStorage, null);
	}

	/**
	 * 获取当前云存档的启用状态
	 *
	 * @return
	 */
	public boolean isOpenedCloudArchive() {
		return RequestHelper.isOpenedCloudArchive();
	}

	/**
	 * 开启云存档功能
	 */
	public void openCloudArchive(boolean isOpen) {
		RequestHelper.openCloudArchive(isOpen);
	}

	/**
	 * Writes "[K] -> key" and "[V] -> value" lines for each entry in the map's iteration order,
	 * and returns "" for a null storage or map.
	 */
	private String toLog(GStorage storage){
		StringBuffer log = new StringBuffer();
		if(storage != null){
			Map<String, String> archiveList = storage.getAllArchives();
			if (archiveList != null) {
				Iterator<Map.Entry<String, String>> iterator = archiveList.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, String> entry = iterator.next();
					String key = entry.getKey();
					String value = entry.getValue();
					log.append("[K] -> " + key + "\n");
					log.append("[V] -> " + value + "\n");
				}
			}
		}
		return log.toString();
	}

}
