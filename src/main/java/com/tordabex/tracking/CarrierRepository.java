package com.tordabex.tracking;

import android.content.res.Resources;
import android.net.Uri;

import com.PelvaVel.MobileAssistant.R;

import java.util.ArrayList;

/**
 * The carriers a tracking number can be followed with, and the address of each carrier's public
 * tracking page. In a page template {number} is the tracking number and {date} the day the number
 * was added (yyyy-MM-dd).
 */
public class CarrierRepository {

    private static final String[][] CARRIERS = {
            {"1", "DHL", "https://www.dhl.com/en/express/tracking.html?AWB={number}"},
            {"2", "UPS", "https://www.ups.com/track?tracknum={number}"},
            {"3", "FedEx", "https://www.fedex.com/fedextrack/?trknbr={number}"},
            {"4", "USPS", "https://tools.usps.com/go/TrackConfirmAction?tLabels={number}"},
            {"5", "Royal Mail", "https://www.royalmail.com/track-your-item#/tracking-results/{number}"},
            {"6", "Deutsche Post DHL", "https://www.dhl.de/de/privatkunden/pakete-empfangen/verfolgen.html?piececode={number}"},
            {"7", "La Poste Colissimo", "https://www.laposte.fr/outils/suivre-vos-envois?code={number}"},
            {"8", "TNT", "https://www.tnt.com/express/en_gb/site/shipping-tools/tracking.html?cons={number}&searchType=con"},
            {"9", "GLS", "https://gls-group.com/track/{number}"},
            {"10", "DPD", "https://tracking.dpd.de/status/en_US/parcel/{number}"},
            {"11", "Canada Post", "https://www.canadapost-postescanada.ca/track-reperage/en#/details/{number}"},
            {"12", "Australia Post", "https://auspost.com.au/mypost/track/#/details/{number}"},
            {"13", "PostNL", "https://postnl.post/tracktrace?barcodes={number}&date={date}"},
    };

    /**
     * The "choose a carrier" entry (id 0) first, then every carrier.
     */
    public static ArrayList<CarrierItem> getCarriers(Resources resources) {
        ArrayList<CarrierItem> carriers = new ArrayList<>();
        carriers.add(new CarrierItem(0, resources.getString(R.string.tracking_choose_carrier)));
        for (String[] carrier : CARRIERS) {
            carriers.add(new CarrierItem(Integer.parseInt(carrier[0]), carrier[1]));
        }
        return carriers;
    }

    /**
     * The carrier's tracking page for the number, or null for an unknown carrier id.
     */
    public static String buildTrackingUrl(int carrierId, String trackingNumber, String dateAdd) {
        for (String[] carrier : CARRIERS) {
            if (Integer.parseInt(carrier[0]) == carrierId) {
                String date = dateAdd != null && dateAdd.length() >= 10 ? dateAdd.substring(0, 10) : "";
                return carrier[2].replace("{number}", Uri.encode(trackingNumber)).replace("{date}", date);
            }
        }
        return null;
    }
}
