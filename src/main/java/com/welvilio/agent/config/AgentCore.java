package com.welvilio.agent.config;

import android.content.Context;

import com.welvilio.agent.activity.ActivityManagerHelper;
import com.welvilio.agent.activity.ActivityTraceService;
import com.welvilio.agent.android.Statistics;
import com.welvilio.agent.android.engine.webview.DataDispatcher;
import com.welvilio.agent.log.AgentLog;
import com.welvilio.agent.service.BaseService;
import com.welvilio.agent.socketstats.SocketStatsRegistry;
import com.welvilio.agent.startup.AppStartUpHub;
import com.welvilio.agent.task.TaskExecutor;
import com.welvilio.agent.usertrack.UserTrackHub;
import com.welvilio.agent.util.StringUtils;
import com.welvilio.agent.viewload.ViewLoadManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The agent: started once by Welvilio.start, it fetches the config from the config URL, keeps it in
 * ConfigPrefs, starts its parts as the config's switches say, and uploads what they produce.
 */
public final class AgentCore {

	/** The agent as handed to the tasks that run on its behalf. */
	public static final class Holder {
		public final AgentCore agentCore;

		Holder(AgentCore agentCore) {
			this.agentCore = agentCore;
		}
	}

	private static final AgentCore INSTANCE = new AgentCore();

	private static final String[] SWITCH_KEYS = {ConfigPrefs.configResponseNetKey, ConfigPrefs.configResponseCrashKey,
			ConfigPrefs.configResponseWebViewKey, ConfigPrefs.configResponseAppStartUpKey, ConfigPrefs.configResponseAnrKey,
			ConfigPrefs.configResponseLagMultipleInteractKey, ConfigPrefs.configResponseActivityKey,
			ConfigPrefs.configResponseActionActivityKey, ConfigPrefs.configResponseSessionKey,
			ConfigPrefs.configResponseDefinedCrashKey};
	/** The trail's pages handed to each upload (UserTrackHub.deleteUserTrack sets the upload limit). */
	private static final int USER_TRACK_UPLOAD_LIMIT = 20;

	public final AgentLog logger = AgentLog.getInstance();
	public final Uploader exitUploader = new Uploader(this);
	private final ActivityTraceService activityTraceService = new ActivityTraceService(this);
	private final UserTrackHub userTrackService = new UserTrackHub(this);
	private volatile String token;
	private volatile String appVersion;
	private Context startedWith;

	private AgentCore() {
		exitUploader.addSource("events", new Uploader.Source() {
			@Override
			public Object collect() {
				return Statistics.drainEvents();
			}
		});
		exitUploader.addSource("activityEvents", new Uploader.Source() {
			@Override
			public Object collect() {
				return activityTraceService.drainEvents();
			}
		});
		exitUploader.addSource("viewLoads", new Uploader.Source() {
			@Override
			public Object collect() {
				return getViewLoadService().drainResults();
			}
		});
		exitUploader.addSource("network", new Uploader.Source() {
			@Override
			public Object collect() {
				return SocketStatsRegistry.drainRecords();
			}
		});
		exitUploader.addSource("xhr", new Uploader.Source() {
			@Override
			public Object collect() {
				return DataDispatcher.DataDispatcherHolder.INSTANCE.drainXhrData();
			}
		});
		exitUploader.addSource("jsErrors", new Uploader.Source() {
			@Override
			public Object collect() {
				return DataDispatcher.DataDispatcherHolder.INSTANCE.drainErrorData();
			}
		});
		exitUploader.addSource("appStartUp", new Uploader.Source() {
			@Override
			public Object collect() {
				return AppStartUpHub.getInstance().getStartUpResult();
			}
		});
		exitUploader.addSource("userTracks", new Uploader.Source() {
			@Override
			public Object collect() {
				return UserTrackHub.getUserTrackList();
			}
		});
	}

	public static AgentCore getInstance() {
		return INSTANCE;
	}

	public UserTrackHub getUserTrackService() {
		return userTrackService;
	}

	public ViewLoadManager getViewLoadService() {
		return ViewLoadManager.Holder.INSTANCE;
	}

	public String getToken() {
		return token;
	}

	public String getAppVersion() {
		return appVersion;
	}

	/**
	 * Starts the agent once for its application; the config fetch and the first upload run on the
	 * agent's thread. The exit upload is set up at the first start.
	 */
	public synchronized void start(Context context, String token, final String configUrl, String appVersion) {
		if (startedWith == context) {
			return;
		}
		if (startedWith == null) {
			TaskExecutor.executeAtExit(new JvmExitUploadTask(new Holder(this)));
		}
		startedWith = context;
		this.token = token;
		this.appVersion = appVersion;
		TimeUtils.getInstance().getAgentStartTime();
		AgentContext.getInstance().init(context);
		startServices();
		TaskExecutor.execute(new TaskExecutor.Task() {
			@Override
			public Object call() {
				loadConfig(configUrl);
				startServices();
				return exitUploader.upload(1);
			}
		});
	}

	/** Posts an upload of what is pending to the agent's thread, once the agent has started. */
	public void requestUpload() {
		synchronized (this) {
			if (startedWith == null) {
				return;
			}
		}
		TaskExecutor.execute(new TaskExecutor.Task() {
			@Override
			public Object call() {
				return exitUploader.upload(1);
			}
		});
	}

	/**
	 * Fetches the config (token and app version as query parameters) and keeps it. When the fetch
	 * fails, the config kept by an earlier run stays in force.
	 */
	void loadConfig(String configUrl) {
		ConfigPrefs.putString(ConfigPrefs.configUrlKey, configUrl);
		HttpURLConnection connection = null;
		try {
			String url = configUrl + (configUrl.contains("?") ? "&" : "?") + "token=" + URLEncoder.encode(String.valueOf(token), "UTF-8")
					+ "&version=" + URLEncoder.encode(String.valueOf(appVersion), "UTF-8");
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				logger.error("config fetch from %s answered %s", configUrl, status);
				return;
			}
			String body = read(connection.getInputStream());
			JSONObject config = new JSONObject(body);
			ConfigPrefs.putString(ConfigPrefs.configurationKey, body);
			ConfigPrefs.putString(ConfigPrefs.uploadUrlKey, config.optString(ConfigPrefs.uploadUrlKey));
			ConfigPrefs.putString(ConfigPrefs.tcpingUrlKey, config.optString(ConfigPrefs.tcpingUrlKey));
			for (String key : SWITCH_KEYS) {
				ConfigPrefs.putBoolean(key, config.optBoolean(key, true));
			}
			logger.info("config loaded from %s", configUrl);
		} catch (Exception e) {
			logger.error("config fetch from %s failed: %s", configUrl, e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** Starts and stops the parts as the kept config's switches say: at start, and again once the config is fetched. */
	private synchronized void startServices() {
		TimeUtils.getInstance().setSwitches(!StringUtils.isEmpty(ConfigPrefs.getString(ConfigPrefs.uploadUrlKey)),
				ConfigPrefs.getBoolean(ConfigPrefs.configResponseSessionKey, true));
		// view load listens before the activity trace asks for an upload at a pause, so the pause's result is in it
		// (the trail saves the page on its own thread: in that upload or the next)
		switchService(AppStartUpHub.getInstance(), ConfigPrefs.configResponseAppStartUpKey);
		switchService(getViewLoadService(), ConfigPrefs.configResponseActivityKey);
		UserTrackHub.deleteUserTrack(USER_TRACK_UPLOAD_LIMIT);
		switchService(userTrackService, ConfigPrefs.configResponseActionActivityKey);
		switchService(activityTraceService, ConfigPrefs.configResponseActivityKey);
		// it listens whatever its switch, after the view load: a pause asks for the upload, the events follow the switch
		ActivityManagerHelper.getInstance().unregister(activityTraceService);
		ActivityManagerHelper.getInstance().register(activityTraceService);
		getViewLoadService().setH5Switch(ConfigPrefs.getBoolean(ConfigPrefs.configResponseWebViewKey, true));
	}

	private static void switchService(BaseService service, String switchKey) {
		boolean on = ConfigPrefs.getBoolean(switchKey, true);
		if (on && !service.isStarted()) {
			service.start();
		} else if (!on && service.isStarted()) {
			service.stop();
		}
	}

	private static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
