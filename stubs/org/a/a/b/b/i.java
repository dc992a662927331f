// Replacement for the shrunk DIDL-Lite resource <res> (a renamed cling-support Res, not served): jUPnP's Res.
package org.a.a.b.b;

import java.util.ArrayList;
import java.util.List;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.Res;
import org.seamless.util.MimeType;

public class i extends Res {
    public i(MimeType mimeType, Long size, String duration, Long bitrate, String value) {
        super(mimeType, size, duration, bitrate, value);
    }

    private i(Res r) {
        super(r.getImportUri(), r.getProtocolInfo(), r.getSize(), r.getDuration(), r.getBitrate(), r.getSampleFrequency(),
                r.getBitsPerSample(), r.getNrAudioChannels(), r.getColorDepth(), r.getProtection(), r.getResolution(), r.getValue());
    }

    public String l() {
        return getValue();
    }

    public static List<i> of(DIDLObject o) {
        List<i> list = new ArrayList<i>();
        for (Res r : o.getResources()) list.add(r instanceof i ? (i) r : new i(r));
        return list;
    }
}
