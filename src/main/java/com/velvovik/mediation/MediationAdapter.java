/*
 * Base for one ad network's adapter. It runs initialization, remembers whether it succeeded, and
 * builds per-unit agents, bidding units and app-open ads, which default to null where the network
 * has none. initialize goes to initMain, whose default reports success at once; onInitialized
 * records the result and posts a DispatchTask to the main handler.
 */
package com.velvovik.mediation;

import ads.AdContentListener;
import ads.AdType;
import com.velvovik.internal.consent.DispatchTask;
import com.velvovik.mediation.bidding.BiddingUnit;
import com.velvovik.sdk.base.TaskScheduler;
import org.json.JSONObject;

// Java, because callers use isInitialized both as a property and as a call.
public abstract class MediationAdapter {
    public final String networkName;
    public int statusCode;
    public String errorMessage;
    public MediationCallback initListener;
    public final float[] adTypeECPM = new float[3];
    public boolean isEarlyInit;
    // The network's remote settings from the config (AdapterRegistry.applyNetwork).
    public Object remoteSettings;
    private boolean initialized;

    protected MediationAdapter(String networkName) {
        this.networkName = networkName;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void initialize() {
        initialize(null);
    }

    public void initialize(MediationCallback callback) {
        // Already initialized: the callback hears success synchronously and initMain does not run
        // again.
        if (initialized) {
            if (callback != null) callback.onMediationInitialized(this);
            return;
        }
        // A null callback keeps the earlier listener, so a later retry still notifies it.
        if (callback != null) initListener = callback;
        initMain();
    }

    // Starts the network SDK and ends with onInitialized(errorOrNull).
    protected void initMain() {
        onInitialized(null);
    }

    protected void onInitialized(String error) {
        // A failure leaves initialized false, so a later initialize runs initMain again.
        initialized = error == null;
        TaskScheduler.mainHandler.post(0, new DispatchTask(6, this, error));
    }

    public void notifyInitListeners() {
        if (initListener != null) initListener.onMediationInitialized(this);
    }

    public MediationAppOpen initAppOpenAd(String unitId, AdContentListener listener) {
        return null;
    }

    // An agent for one waterfall unit of the config ({"network": .., "id": placement, ...}).
    public MediationAgent createAgent(AdType type, JSONObject unit) {
        return null;
    }

    // A bidding unit for a config unit with a bid "endpoint"; null where the network has none.
    public BiddingUnit createBidUnit(AdType type, JSONObject unit) {
        return null;
    }

    public String getVersionAndVerify() {
        return null;
    }
}
