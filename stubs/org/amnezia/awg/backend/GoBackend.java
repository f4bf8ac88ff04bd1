// Stand-in for AmneziaWG's native tunnel (a device, not rebuilt here): it keeps each tunnel's
// state, needs a config and VPN consent to come up, and reports the state it reached.
package org.amnezia.awg.backend;

import android.content.Context;
import android.net.VpnService;

import java.util.HashMap;
import java.util.Map;

import org.amnezia.awg.config.Config;

public final class GoBackend implements Backend {
    private final Context context;
    private final Map<Tunnel, Tunnel.State> states = new HashMap<>();

    public GoBackend(Context context) {
        this.context = context;
    }

    @Override
    public synchronized Tunnel.State getState(Tunnel tunnel) {
        return states.getOrDefault(tunnel, Tunnel.State.DOWN);
    }

    @Override
    public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) {
        if (state == Tunnel.State.UP && config == null) {
            throw new IllegalArgumentException("No config to bring up " + tunnel.getName());
        }
        if (state == Tunnel.State.UP && VpnService.prepare(context) != null) {
            throw new IllegalStateException("VPN permission not granted");
        }
        states.put(tunnel, state);
        tunnel.onStateChange(state);
        return state;
    }
}
