/*
 * Handles the answer to a zones request: a 200 answer is turned by getZonesList into a list of
 * ZoneMD for zonesSuccessfullyDownloaded, and any other code takes the shared dispatch in
 * AbstractProcessor.
 */
package com.zalrovex.vpn.api.processor;

import com.zalrovex.vpn.api.ServerAnswer;
import com.zalrovex.vpn.model.ZoneMD;

import java.util.List;

public class ZonesProcessor extends AbstractProcessor {
    private IDownloadZonesPostExecute zonesCallback;

    public ZonesProcessor(IDownloadZonesPostExecute zonesCallback, ICommonAPIRequestCallback commonAPIRequestCallback) {
        super(commonAPIRequestCallback);
        this.zonesCallback = zonesCallback;
    }

    @Override
    public void result(ServerAnswer serverAnswer) {
        // As in the other processors, exactly 200 is the only success code; the zones callback
        // never sees an error.
        if (serverAnswer.responseCode == 200) {    // Если 200 => +
            zonesCallback.zonesSuccessfullyDownloaded(getZonesList(serverAnswer));
        } else {
            super.result(serverAnswer);
        }
    }

    private List<ZoneMD> getZonesList(ServerAnswer serverAnswer) {
        //не реализованно
        return null;
    }

    public interface IDownloadZonesPostExecute {
        void zonesSuccessfullyDownloaded(List<ZoneMD> zones);
    }
}
