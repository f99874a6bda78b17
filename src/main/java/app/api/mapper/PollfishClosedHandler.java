/*
 * Pollfish close listener that asks the shared OfferwallManager for an earnings update, which is
 * sent only when coins are pending.
 */
package app.api.mapper;

import com.pollfish.interfaces.PollfishClosedListener;

public class PollfishClosedHandler implements PollfishClosedListener {

    public final OfferwallManager controller;

    public PollfishClosedHandler(OfferwallManager controller) {
        this.controller = controller;
    }

    @Override
    public void onPollfishClosed() {
        //Anket kapatıldı, bakiye varsa guncelleme isteği yap
        controller.requestEarningsUpdate();
    }
}
