// Stand-in for the TRTC SDK's TRTCCloudListener; see TRTCCloud. Callbacks come on the cloud's own thread.
package com.tencent.trtc;

import android.os.Bundle;

public abstract class TRTCCloudListener {
    /** result is the time taken in ms when positive, an error code otherwise. */
    public void onEnterRoom(long result) {}

    public void onExitRoom(int reason) {}

    public void onError(int errCode, String errMsg, Bundle extraInfo) {}
}
