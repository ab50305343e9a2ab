/*
 * Pairs a map service with a link to the camp on that service. Both values are stored unchecked,
 * null included, set once and only read after that.
 */
package de.calvavio.norcamps.api.camp;

import de.calvavio.norcamps.r0.MapService;

public class ExternalUrl {
    private MapService externalUrlType;
    private String url;

    public ExternalUrl(MapService externalUrlType, String url) {
        this.externalUrlType = externalUrlType;
        this.url = url;
    }

    public MapService getExternalUrlType() {
        return externalUrlType;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        // Log text is labelled ExternalUrlVO.
        return "ExternalUrlVO{" +
                "externalURLType=" + externalUrlType +
                ", url='" + url + '\'' +
                '}';
    }
}
