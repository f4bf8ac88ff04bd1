// Stand-in for AmneziaWG's tunnel library (org.amnezia.awg), which no registry serves.
package org.amnezia.awg.backend;

public interface Tunnel {
    String getName();

    void onStateChange(State newState);

    enum State {
        DOWN,
        UP
    }
}
