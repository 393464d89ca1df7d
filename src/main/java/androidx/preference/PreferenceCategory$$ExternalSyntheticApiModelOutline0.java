/*
 * Static one-line helpers that forward to Android platform calls: reading from a MediaParser input
 * reader, casting an object to that reader type, and building a ReportImpressionRequest and media
 * route and routing session builders; the two no-argument methods do nothing.
 */
package androidx.preference;

import android.adservices.adselection.AdSelectionConfig;
import android.adservices.adselection.ReportImpressionRequest;
import android.media.MediaParser;
import android.media.MediaRoute2Info;
import android.media.RoutingSessionInfo;

public final class PreferenceCategory$$ExternalSyntheticApiModelOutline0 {
    public static int m(MediaParser.InputReader inputReader, byte[] buffer, int offset, int length) throws java.io.IOException {
        // Returns read's result unchanged; offset and length are not checked here.
        return inputReader.read(buffer, offset, length);
    }

    public static ReportImpressionRequest m(long adSelectionId, AdSelectionConfig adSelectionConfig) {
        return new ReportImpressionRequest(adSelectionId, adSelectionConfig);
    }

    public static MediaParser.InputReader m(Object object) {
        // A non-reader object throws ClassCastException, while null passes through as null.
        return (MediaParser.InputReader) object;
    }

    public static MediaRoute2Info.Builder m(String id, CharSequence name) {
        return new MediaRoute2Info.Builder(id, name);
    }

    /**
     * Seeds the builder from an existing session, unlike the id-and-package overload below.
     */
    public static RoutingSessionInfo.Builder m(RoutingSessionInfo routingSessionInfo) {
        return new RoutingSessionInfo.Builder(routingSessionInfo);
    }

    public static RoutingSessionInfo.Builder m(String id, String clientPackageName) {
        return new RoutingSessionInfo.Builder(id, clientPackageName);
    }

    public static void m() {
    }

    public static void m$1() {
    }
}
