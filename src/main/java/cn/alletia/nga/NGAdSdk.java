/*
 * Wraps TTAdSdk behind a two-phase lifecycle. init stores a new SdkContext in sdkState, configures
 * SdkConfigManager and statistics, then runs an init request on the NETWORK executor. On the UI
 * executor it stores the response, starts business logging, builds a TTAdConfig and calls
 * TTAdSdk.init before notifying the callback. start marks the SDK started, runs StartupManager and
 * reports success at once. The real TTAdSdk.start is triggered separately by runWhenStarted. That
 * method queues runnables under lock until the start result arrives, and finishStart drains the
 * queue.
 */
package cn.alletia.nga;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import cn.alletia.nga.ad.NGAdBase;
import cn.alletia.nga.ad.NGAdManager;
import cn.alletia.nga.config.NGAdConfig;
import cn.alletia.nga.config.NGAdSpProvider;
import cn.alletia.nga.config.NGCustomController;
import cn.alletia.track.inner.CodecUtils;
import cn.alletia.track.inner.SdkConfig;
import cn.alletia.track.inner.EncodeException;
import cn.alletia.track.inner.BuildInfoProvider;
import cn.alletia.track.inner.DebugLog;
import cn.alletia.track.inner.ContextInfoCollector;
import cn.alletia.track.inner.StringHelper;
import cn.alletia.track.inner.InitStatusReporter;
import cn.alletia.track.inner.BizLogger;
import cn.alletia.track.inner.SessionIdProvider;
import cn.alletia.track.inner.TTAdNativeAdapter;
import cn.alletia.track.inner.ExecutorType;
import cn.alletia.track.inner.SdkContext;
import cn.alletia.track.inner.TaskPool;
import cn.alletia.track.inner.AdOaidManager;
import cn.alletia.track.inner.ServiceFactory;
import cn.alletia.track.inner.InitRequester;
import cn.alletia.track.inner.Logger;
import cn.alletia.track.inner.DeviceInfoProvider;
import cn.alletia.track.inner.PackageUtil;
import cn.alletia.track.inner.StartupManager;
import cn.alletia.track.inner.KeyValueStore;
import cn.alletia.track.inner.CustomControllerAdapter;
import cn.alletia.track.inner.RuntimeInfo;
import cn.alletia.track.inner.SdkConfigManager;
import cn.alletia.track.inner.CollectionUtil;
import cn.alletia.track.inner.SdkInitializer;
import cn.alletia.track.inner.ConfigValueReader;
import cn.alletia.nga.model.bean.response.InitResponseDTO;
import cn.alletia.nga.model.bean.response.LogConfigDTO;
import cn.alletia.nga.stat.StatReporter;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 【入口类】广告SDK操作管理类<br/>
 * <ol>
 * <li>广告SDK初始化，参照{@linkplain #init(Activity, NGAdConfig, Callback)}</li>
 * <li>广告服务启动，参照{@linkplain #start(Callback)}</li>
 * </ol>
 */
public class NGAdSdk {

	public static final String TAG = "NGAdSdk";

	/**
	 * Replaced by every init call and set to null by release; ensureBizLogInitialized reads the
	 * init response through it.
	 */
	public static SdkContext sdkState;

	/**
	 * 获取当前sdk状态对象
	 *
	 * @return sdk状态对象，如果Sdk没有初始化或者已经释放，返回null
	 *
	 */
	public static SdkContext getSdkState() {
		return sdkState;
	}

	/**
	 * 初始化结果回调
	 */
	public interface Callback {
		/**
		 * 初始化成功
		 *
		 */
		void success();

		/**
		 * 初始化失败
		 *
		 * @param code
		 *            错误码
		 * @param msg
		 *            错误码对应的消息
		 *
		 */
		void fail(int code, String msg);
	}

	/**
	 * 初始化广告SDK
	 *
	 * @param config
	 *            配置信息
	 * @param callback
	 *            初始化结果回调
	 *
	 * @see Callback
	 * @see NGAdConfig
	 *
	 */
	public static void init(final Activity activity, final NGAdConfig config, final Callback callback) {
		// The Context overload keeps only getApplicationContext(), so the Activity itself is not
		// stored in the state.
		init((Context)activity, config, callback);
	}

	/**
	 * Forwards each device-info query to the host's controller; a null controller yields null,
	 * which init passes straight to AdOaidManager.setDeviceInfoProvider.
	 */
	public static DeviceInfoProvider createDeviceInfoProvider(final NGCustomController customController) {
		if (customController == null) {
			return null;
		}
		return new DeviceInfoProvider() {
			@Override
			public String getOaid() {
				return customController.getDevOaid();
			}

			@Override
			public boolean isCanUsePhoneState() {
				return customController.isCanUsePhoneState();
			}

			@Override
			public String getMacAddress() {
				return customController.getMacAddress();
			}

			@Override
			public String getImei() {
				return customController.getDevImei();
			}

			@Override
			public String getAndroidId() {
				return customController.getAndroidId();
			}

			@Override
			public boolean isCanUseWifiState() {
				return customController.isCanUseWifiState();
			}

			@Override
			public boolean isCanUseAndroidId() {
				return customController.isCanUseAndroidId();
			}

			@Override
			public boolean isCanUseOaid() {
				return customController.isCanUseOaid();
			}
		};
	}

	/**
	 * Guards initBizLog so business logging is set up at most once per successful attempt.
	 */
	public static final AtomicBoolean bizLogInitialized = new AtomicBoolean(false);

	public static void ensureBizLogInitialized(final Application application) {
		if (application == null || bizLogInitialized.get()) {
			return;
		}
		final SdkContext sdk = sdkState;
		final InitResponseDTO initResponse = sdk != null ? sdk.getInitResponse() : null;
		// Returning here leaves the flag false, so a later call made after the init response is
		// stored can still initialize logging.
		if (initResponse == null) {
			Logger.d(TAG, "ensureBizLogInitialized: init response not ready, skip");
			return;
		}
		// Only the caller that wins compareAndSet runs initBizLog; a throw resets the flag so a
		// later call may retry.
		if (bizLogInitialized.compareAndSet(false, true)) {
			try {
				initBizLog(application, initResponse.logConfig);
			} catch (Throwable throwable) {
				bizLogInitialized.set(false);
				Logger.e(throwable, TAG, "ensureBizLogInitialized: init UT biz log fail");
			}
		}
	}

	public static void initBizLog(final Application application, final LogConfigDTO logConfig) {
		String ak = "";
		String sk = "";
		try {
			ak = StringHelper.unscramble(new String(CodecUtils.decode("QjkyNkZBQTVCRUQyQTNEQzEyMkUxOTM1Qzg3RjUxMDU=")));
		} catch (EncodeException ignore) {

		}
		try {
			sk = StringHelper.unscramble(new String(
					CodecUtils.decode("RUU1ODMzNDdFQjQ3OURCQ0Q5MUIxNjA0QjY0OUU3OEU5RTQxQzExNkE5RjM1REMyMzUxMEMyOTBDMDk4MTE3Qjk3RTJGQTgwNzJGNjhBOTBGRkNDNkY2RUI1Q0IxQzdG")));
		} catch (EncodeException ignore) {

		}
		// url() asks SdkConfigManager each time it is invoked instead of capturing a URL at build
		// time.
		BizLogger.Builder builder = new BizLogger.Builder(application, ak, sk, "3.2.6.1", new BizLogger.UrlSource() {
			@Override
			public String url() {
				return SdkConfigManager.getInstance().getLogUploadUrl();
			}
		});
		builder.setUploadMode(2);
		// Falls back to log type 0 when the init response carries no log config.
		int logType = 0;
		if (logConfig != null) {
			logType = logConfig.logType;
		}
		builder.setLogType(logType);
		Logger.d(TAG, "initBizLog logType=", logType, ", uploadMode=", builder.getUploadMode());
		BizLogger.getInstance().init(builder);
	}

	/**
	 * Set by start() and read by isSdkReady; it is separate from startSucceeded, which tracks the
	 * TTAdSdk.start result.
	 */
	public static final AtomicBoolean started = new AtomicBoolean(false);
	public static final Object lock = new Object();

	/**
	 * Volatile so the unlocked fast-path read in runWhenStarted sees the true written under lock
	 * by finishStart; starting and pendingRunnables are only touched while holding lock.
	 */
	public static volatile boolean startSucceeded = false;
	public static boolean starting = false;
	public static final List<Runnable> pendingRunnables = new ArrayList<>();

	/**
	 * Runs the runnable immediately once TTAdSdk.start has succeeded; otherwise it queues the
	 * runnable and only the first waiting caller launches the start. For example, three calls
	 * before the result arrives give one TTAdSdk.start and three queued runnables. All three run
	 * when the result comes, whether it is a success or a failure.
	 */
	public static void runWhenStarted(final Runnable runnable) {
		if (startSucceeded) {
			if (runnable != null) {
				runnable.run();
			}
			return;
		}

		synchronized (lock) {
			// The re-check under lock closes the gap where finishStart completed between the
			// volatile read and acquiring the lock.
			if (!startSucceeded) {
				if (runnable != null) {
					pendingRunnables.add(runnable);
				}
				if (starting) {
					return;
				}
				starting = true;
			}
		}

		// 启动已在等待锁期间完成，直接执行
		if (startSucceeded) {
			if (runnable != null) {
				runnable.run();
			}
			return;
		}

		// Stores the OAID in KeyValueStore before TTAdSdk.start runs.
		cacheOaid();
		TTAdSdk.start(new TTAdSdk.Callback() {
			@Override
			public void success() {
				Logger.d(TAG, " start success");
				StatReporter.getInstance().event(StatReporter.EventType.START_RESULT.code).message("广告启动成功").success().report();
				onStartResult(true);
			}

			@Override
			public void fail(int code, String msg) {
				Logger.d(TAG, " start fail, code: ", code, " ,msg: ", msg);
				StatReporter.getInstance().event(StatReporter.EventType.START_RESULT.code).message("广告启动失败").error(code, msg).report();
				onStartResult(false);
			}
		});
	}

	public static void onStartResult(final boolean success) {
		finishStart(success);
	}

	/**
	 * True when ContextInfoCollector returns a non-empty collection; init calls it and discards
	 * the result.
	 */
	public static boolean hasCollectableInfo(final Context context) {
		return !CollectionUtil.isEmpty(new ContextInfoCollector().collect(context));
	}

	/**
	 * On failure startSucceeded stays false and starting is cleared, so the next runWhenStarted
	 * call launches another start. The queue is copied and cleared under lock, then run outside
	 * it, so a runnable that calls runWhenStarted never changes the list being iterated.
	 */
	public static void finishStart(final boolean success) {
		List<Runnable> copy;
		synchronized (lock) {
			starting = false;
			if (success) {
				startSucceeded = true;
			}
			copy = new ArrayList<>(pendingRunnables);
			pendingRunnables.clear();
		}
		for (Runnable runnable : copy) {
			runnable.run();
		}
	}

	public static SdkContext getCurrentSdkState() {
		return sdkState;
	}

	/**
	 * AdOaidManager is released in finally, so it is released even when the availability check or
	 * getOaid throws; an empty OAID is not stored.
	 */
	public static void cacheOaid() {
		AdOaidManager.init();
		try {
			if (!AdOaidManager.isOaidAvailable()) {
				return;
			}
			String oaid = AdOaidManager.getOaid();
			if (!TextUtils.isEmpty(oaid)) {
				KeyValueStore.putString("cn.uc.gamesdk.oaid", oaid);
			}
		} finally {
			AdOaidManager.release();
		}
	}

	public static NGAdManager adManager;

	/**
	 * 获取广告库的管理类，此类用于创建广告的管理类
	 *
	 *
	 * @see NGAdManager
	 */
	public static NGAdManager getAdManager() {
		// Each createAdNative wraps the native object created by TTAdSdk's manager in a
		// TTAdNativeAdapter bound to the same context.
		if (adManager == null) {
			adManager = new NGAdManager() {
				@Override
				public NGAdBase createAdNative(Context context) {
					return new TTAdNativeAdapter(TTAdSdk.getAdManager().createAdNative(context), context);
				}

				@Override
				public String getSDKVersion() {
					return TTAdSdk.getAdManager().getSDKVersion();
				}
			};
		}
		return adManager;
	}

	@Deprecated
	public static void init(final Context ctx, final NGAdConfig config, final Callback callback) {
		// ctx and config must be non-null, because both are dereferenced before any check.
		final Context context = ctx.getApplicationContext();
		// The tasks below keep this init's state, which release() does not take from them.
		final SdkContext state = sdkState = new SdkContext(context, config);

		boolean isDebug = config.isDebug();

		AdOaidManager.setDeviceInfoProvider(createDeviceInfoProvider(config.getCustomController()));

		// 配置统计信息
		SdkConfigManager.Builder configBuilder = new SdkConfigManager.Builder(context).setBuildInfoProvider(new BuildInfoProvider() {
			@Override
			public String getChannel() {
				return state.getChannel();
			}

			@Override
			public String getPackageName() {
				return PackageUtil.getPackageName(context);
			}

			@Override
			public String getRuntimeVersion() {
				return RuntimeInfo.getVersion();
			}

			@Override
			public String getBuildTime() {
				return "20240617124512";
			}
		}).setAppId(config.getAppId()).setDebug(isDebug).setConfigValueReader(ConfigValueReader.create(context))
				.setOpenLog(isDebug || NGAdSpProvider.obtainSp(context).getBoolean("openLog", false)).setSdkVersion("7.8.1.4")
				.setBizVersion("3.2.6.1").setServerUrl(config.getServerUrl());
		// SdkConfigManager is initialized before the reporter is bound to it and before the first
		// StatReporter event below.
		SdkConfigManager.getInstance().init(configBuilder);

		Logger.d(TAG, " init start, version is 3.2.6.1, config:\n" + config);
		final InitStatusReporter reporter = ServiceFactory.getInstance().createInitStatusReporter();
		reporter.bind(SdkConfigManager.getInstance());
		// Background-task crashes are logged only in debug mode, then handed to the process
		// default handler when one is installed.
		TaskPool.setUncaughtExceptionHandler(new TaskPool.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(final Thread thread, final Throwable exception) {
				if (DebugLog.isDebug()) {
					Logger.e(exception, "BG-TASKPOOL", thread.getName(), thread.getId());
				}
				if (Thread.getDefaultUncaughtExceptionHandler() != null) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(thread, exception);
				}
			}
		});
		hasCollectableInfo(context.getApplicationContext());
		SdkInitializer.init(new SdkConfig.Builder().build());
		StatReporter.getInstance().event(StatReporter.EventType.INIT.code).message("广告初始化").report();
		// Runs on the NETWORK executor: it assigns a fresh session id, then requests init config;
		// the result is moved to the UI executor before any state or callback is touched.
		Runnable target = new Runnable() {
			@Override
			public void run() {
				final String sessionId = SessionIdProvider.newSessionId();
				state.setSessionId(sessionId);
				InitRequester.getInstance().request(config.getAppId(), (success, code, msg, data) -> TaskPool.execute(ExecutorType.UI, new Runnable() {
					@Override
					public void run() {
						// Success needs both the success flag and non-null data; otherwise the
						// fail branch reports the code and msg exactly as received.
						if (success && data != null) {
							state.setInitResponse(data);
							// context here is the application context; if it is not an Application
							// instance, null is passed and business logging is skipped.
							ensureBizLogInitialized(context instanceof Application ? (Application) context : null);
							DebugLog.log(String.valueOf(state.getSdkId()));
							// TTAdSdk is given externalAppId from the server response, not the app
							// id from config.
							TTAdConfig.Builder builder = new TTAdConfig.Builder().appId(data.externalAppId).appName(config.getAppName()).debug(isDebug)
									.useMediation(true);

							NGCustomController customController = config.getCustomController();
							// An empty controller is used so CustomControllerAdapter always
							// receives a non-null instance.
							if (customController == null) {
								customController = new NGCustomController() {};
							}
							builder.customController(CustomControllerAdapter.adapt(customController));
							builder.paid(config.isPaid()).supportMultiProcess(config.isSupportMultiProcess())
									.allowShowNotify(config.isAllowShowNotify());
							// Each optional setting is copied only when it is non-empty or
							// positive, so TTAdConfig keeps its own value otherwise.
							if (!TextUtils.isEmpty(config.getKeywords())) {
								builder.keywords(config.getKeywords());
							}
							if (config.getTitleBarTheme() > 0) {
								builder.titleBarTheme(config.getTitleBarTheme());
							}
							if (config.getDirectDownloadNetworkType() != null && config.getDirectDownloadNetworkType().length > 0) {
								builder.directDownloadNetworkType(config.getDirectDownloadNetworkType());
							}
							if (config.getAgeGroup() > 0) {
								builder.setAgeGroup(config.getAgeGroup());
							}
							if (config.getThemeStatus() > 0) {
								builder.themeStatus(config.getThemeStatus());
							}
							TTAdSdk.init(context, builder.build());
							reporter.report(true);
							Logger.d(TAG, " init success");
							StatReporter.getInstance().event(StatReporter.EventType.INIT_RESULT.code).message("广告初始化成功").success().report();
							// Both callback methods run on the UI executor; callback must be
							// non-null.
							callback.success();
							return;
						}
						Logger.d(TAG, " init fail, code: ", code, " ,msg: ", msg);
						reporter.report(false);
						StatReporter.getInstance().event(StatReporter.EventType.INIT_RESULT.code).message("广告初始化失败").error(code, msg).report();
						callback.fail(code, msg);
					}
				}));
			}
		};
		TaskPool.execute(ExecutorType.NETWORK, target);
	}

	/**
	 * 判断sdk是否ready：调用过start或者TTAdSdk已经ready时为true
	 */
	public static boolean isSdkReady() {
		// Returns true as soon as start() has been called, even before TTAdSdk reports ready.
		return started.get() || TTAdSdk.isSdkReady();
	}

	/**
	 * 广告SDK释放
	 */
	public static void release() {
		Logger.d(TAG, " release");
		// Only sdkState is cleared; started, startSucceeded, adManager and bizLogInitialized keep
		// their values.
		sdkState = null;
	}

	/**
	 * 启动广告服务
	 *
	 * @param callback
	 *            启动后回调success
	 */
	public static void start(Callback callback) {
		// It does not call TTAdSdk.start, and callback.success() is invoked synchronously
		// regardless of StartupManager's outcome.
		Logger.d(TAG, " start");

		// 开始了
		started.set(true);

		StatReporter.getInstance().event(StatReporter.EventType.START.code).message("广告启动").report();

		// 执行启动逻辑
		StartupManager.getInstance().start();

		// 回调告知开始
		if (callback != null) {
			callback.success();
		}
	}
}
