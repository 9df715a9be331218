package com.welvilio.agent.viewload;

import com.welvilio.agent.activity.ActivityEvent;
import com.welvilio.agent.activity.ActivityEventListener;
import com.welvilio.agent.activity.ActivityManagerHelper;
import com.welvilio.agent.android.business.entity.ActivityResultBean;
import com.welvilio.agent.android.business.entity.MethodInfoBean;
import com.welvilio.agent.android.business.entity.NetworkInfoBean;
import com.welvilio.agent.android.business.entity.ReceivedData;
import com.welvilio.agent.android.business.entity.SnapshotBean;
import com.welvilio.agent.android.business.entity.ThreadInfoBean;
import com.welvilio.agent.config.AgentCore;
import com.welvilio.agent.custom.CustomEvent;
import com.welvilio.agent.custom.CustomEventDispatcher;
import com.welvilio.agent.custom.CustomEventListener;
import com.welvilio.agent.device.DeviceStateManager;
import com.welvilio.agent.service.BaseService;

import java.util.ArrayList;
import java.util.List;

/**
 * The view load service: activity events go to its ViewService, fragment events to its
 * FragmentCache; the results it builds go into the upload.
 */
public final class ViewLoadManager extends BaseService implements ActivityEventListener, CustomEventListener {

	public static final class Holder {
		public static final ViewLoadManager INSTANCE = new ViewLoadManager();
	}

	private final FragmentCache fragmentCache = new FragmentCache();
	private final ViewService viewService = new ViewService();

	private ViewLoadManager() {
		super(AgentCore.getInstance());
	}

	@Override
	public void init() {
	}

	@Override
	public boolean start() {
		ActivityManagerHelper.getInstance().register(this);
		CustomEventDispatcher.getInstance().register(this);
		return super.start();
	}

	@Override
	public boolean stop() {
		ActivityManagerHelper.getInstance().unregister(this);
		CustomEventDispatcher.getInstance().unregister(this);
		return super.stop();
	}

	@Override
	public void onActivityEvent(ActivityEvent event) {
		viewService.dispatchActivityEvent(event);
	}

	@Override
	public void onCustomEvent(CustomEvent event) {
		fragmentCache.onFragmentEvent(event);
	}

	/** A page the web views' probe reported. */
	public void addH5Page(ReceivedData.PDBean page) {
		viewService.addH5Page(page);
	}

	/** The config's web-view switch: H5 page loads count only while it is on. */
	public void setH5Switch(boolean on) {
		viewService.setH5Switch(on);
	}

	/** The view load results built since the last call; the uploader takes them. */
	public List<ActivityResultBean> drainResults() {
		return viewService.drainResults();
	}

	/** A slow view's snapshot: the device's state and network then (no method or thread tracer runs after start-up). */
	SnapshotBean createSnapshot(long createUs, long startUs) {
		SnapshotBean snapshot = new SnapshotBean();
		snapshot.mMethodInfo = new ArrayList<MethodInfoBean>();
		snapshot.mNetworkInfo = new ArrayList<NetworkInfoBean>();
		snapshot.mThreadInfo = new ArrayList<ThreadInfoBean>();
		snapshot.mDeviceStateInfo = DeviceStateManager.getInstance().getDeviceState();
		snapshot.mNetworkStandard = DeviceStateManager.getInstance().getNetworkStandard();
		return snapshot;
	}

	List<ActivityResultBean.FragmentResultBean> getFragmentResults() {
		return fragmentCache.getFragmentList();
	}

	void clearFragmentCache() {
		fragmentCache.clearFragments();
	}

	ActivityResultBean.FragmentResultBean getVisibleFragment() {
		return fragmentCache.getVisibleFragment();
	}
}
