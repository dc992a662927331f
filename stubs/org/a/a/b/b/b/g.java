// Replacement for the shrunk DIDL-Lite music track (a renamed cling-support MusicTrack, not served):
// an item of jUPnP's MusicTrack class with album, artist and resources as MusicTrack builds them.
package org.a.a.b.b.b;

import java.util.Arrays;
import java.util.List;

import org.jupnp.support.model.DIDLObject.Property.UPNP;
import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.MusicTrack;

public class g extends e {
    public g(Item other) {
        super(other);
    }

    public g(String id, String parentId, String title, String creator, String album, org.a.a.b.b.f artist, org.a.a.b.b.i... res) {
        super(id, parentId, title, creator, MusicTrack.CLASS);
        if (album != null) addProperty(new UPNP.ALBUM(album));
        if (artist != null) addProperty(new UPNP.ARTIST(artist));
        getResources().addAll(Arrays.asList(res));
    }

    public org.a.a.b.b.f[] l() {
        List<PersonWithRole> artists = getPropertyValues(UPNP.ARTIST.class);
        org.a.a.b.b.f[] out = new org.a.a.b.b.f[artists.size()];
        for (int k = 0; k < out.length; k++) out[k] = new org.a.a.b.b.f(artists.get(k).getName(), artists.get(k).getRole());
        return out;
    }
}
