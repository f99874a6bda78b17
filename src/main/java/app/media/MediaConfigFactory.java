package app.media;

import app.api.mapper.AppState;
import app.model.IceServerInfo;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.PeerConnection;

/**
 * Builds the peer connection settings of a media call from the server configuration.
 */
public class MediaConfigFactory {

    /**
     * The ICE servers the call connects through.
     */
    public List<PeerConnection.IceServer> config;

    /**
     * One ICE server per entry of the configuration's server list, whose street, city and country
     * hold the uri, user name and password. Empty when the configuration names none.
     */
    public List<PeerConnection.IceServer> createConfig() {
        List<PeerConnection.IceServer> servers = new ArrayList<>();
        List<IceServerInfo> items = AppState.instance.settings.extraItems;
        if (items != null) {
            for (IceServerInfo item : items) {
                if (item.street == null)
                    continue;
                servers.add(new PeerConnection.IceServer(item.street,
                        item.city != null ? item.city : "", item.country != null ? item.country : ""));
            }
        }
        return servers;
    }
}
