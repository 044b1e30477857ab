package com.lanvalio.appkit;

import android.support.annotation.Keep;

/**
 * Generic event listener dispatched by com.lanvalio.appkit.* services/runnables.
 *
 * @see {@link GenericEventDispatcher}
 */
@Keep
public interface GenericEventListener {
}
