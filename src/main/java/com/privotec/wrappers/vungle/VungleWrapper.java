package com.privotec.wrappers.vungle;

import android.app.Activity;

import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.ConsentInstructor;
import com.vungle.warren.Vungle;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one Vungle SDK that every Vungle user in the app shares: it is started once, and each
 * listener hears of the start and of every placement's load and play.
 */
public class VungleWrapper {
    private static final VungleWrapper sInstance = new VungleWrapper();
    /**
     * Copy-on-write, so SDK callbacks can iterate while listeners are added from another thread
     * without a ConcurrentModificationException.
     */
    private final List<TTVungleListener> mListeners = new CopyOnWriteArrayList<TTVungleListener>();
    private final Set<String> mPlacementIds = new LinkedHashSet<String>();
    /**
     * Set before Vungle.init and cleared only by an init error, so repeated init calls start the
     * SDK once and a failed start can be retried.
     */
    private boolean mInitStarted;

    public static VungleWrapper getInstance() {
        return sInstance;
    }

    public synchronized void init(Activity activity, String applicationId) {
        if (mInitStarted) {
            return;
        }
        mInitStarted = true;
        Vungle.init(applicationId, activity.getApplicationContext(), new Vungle.InitCallback() {
            @Override
            public void onSuccess() {
                for (TTVungleListener listener : mListeners) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onError(Throwable error) {
                // Locks the wrapper because this callback may run on another thread than init;
                // clearing the flag lets the next init call try again.
                synchronized (VungleWrapper.this) {
                    mInitStarted = false;
                }
                for (TTVungleListener listener : mListeners) {
                    listener.onError(error);
                }
            }

            @Override
            public void onAutoCacheAdAvailable(String placementId) {
                for (TTVungleListener listener : mListeners) {
                    listener.onAutoCacheAdAvailable(placementId);
                }
            }
        });
    }

    public synchronized void addPlacementId(String placementId) {
        // Insertion order is kept and a repeated id is stored once.
        mPlacementIds.add(placementId);
    }

    /**
     * A listener added once the SDK has started hears of the start at once.
     */
    public void addListener(TTVungleListener listener) {
        mListeners.add(listener);
        // The start callback has already gone to the earlier listeners, so without this a late
        // listener never hears onSuccess.
        if (Vungle.isInitialized()) {
            listener.onSuccess();
        }
    }

    public void loadAd(String placementId) {
        // Load results go to every registered listener, not only the caller.
        Vungle.loadAd(placementId, new Vungle.LoadAdCallback() {
            @Override
            public void onAdLoad(String id) {
                for (TTVungleListener listener : mListeners) {
                    listener.onAdLoad(id);
                }
            }

            @Override
            public void onError(String id, Throwable error) {
                for (TTVungleListener listener : mListeners) {
                    listener.onLoadedError(id, error);
                }
            }
        });
    }

    public boolean isAdPlayable(String placementId) {
        // A null placement is never playable and is not handed to Vungle.canPlayAd.
        return placementId != null && Vungle.canPlayAd(placementId);
    }

    /**
     * extraListener, when not null, hears of this play besides the registered listeners.
     */
    public void playAd(String placementId, final TTVungleListener extraListener) {
        Vungle.playAd(placementId, new Vungle.PlayAdCallback() {
            @Override
            public void onAdStart(String id) {
                for (TTVungleListener listener : listeners(extraListener)) {
                    listener.onAdStart(id);
                }
            }

            @Override
            public void onAdEnd(String id, boolean completed, boolean isCTAClicked) {
                for (TTVungleListener listener : listeners(extraListener)) {
                    listener.onAdEnd(id, completed, isCTAClicked);
                }
            }

            @Override
            public void onError(String id, Throwable error) {
                for (TTVungleListener listener : listeners(extraListener)) {
                    listener.onShownError(id, error);
                }
            }
        });
    }

    private List<TTVungleListener> listeners(TTVungleListener extraListener) {
        // A fresh copy on each call, so extraListener never joins the shared list and hears only
        // this play.
        List<TTVungleListener> listeners = new CopyOnWriteArrayList<TTVungleListener>(mListeners);
        if (extraListener != null) {
            listeners.add(extraListener);
        }
        return listeners;
    }

    public static void setConsent(Activity activity) {
        // Consent is looked up under the network name "vungle" and passed to Vungle.
        ConsentInstructor consentInstructor = (ConsentInstructor) ServiceManager.instance().getConsentInstructor();
        Vungle.updateConsentStatus(consentInstructor.shouldConsent("vungle"));
    }
}
