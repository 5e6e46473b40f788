/*
 * Connects the SDK to the Adjust v5 SDK. It reads Adjust's ad id asynchronously and stores it in
 * preferences, flagging an update request only when the id has changed. It also reports each ad
 * item's revenue to Adjust when revenue sharing is enabled in the configuration.
 */
package prinerel.sdk.networkadapter;

import prinerel.sdk.base.PrineRel;
import prinerel.sdk.base.PrineRelAnalyticsManager;
import prinerel.sdk.base.PrineRelLog;
import prinerel.sdk.base.PrineRelPreferences;
import prinerel.sdk.interfaces.PrineRelAdjustInterface;
import prinerel.sdk.model.PrineRelBannerResponseItem;

import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.OnAdidReadListener;
import com.adjust.sdk.OnSdkVersionReadListener;

public class PrineRelAdjustv5Adapter implements PrineRelAdjustInterface {

    private String mAdjustId;
    private String mSDKVersion;
	
	@Override
	public void setAdjustUserId() {

        Log.w("ADJUST", "v5 adapter setAdjustUserId");

        if (!PrineRel.getInstance().isInitStarted()) {
            PrineRelLog.w("PrineRel must be init with configuration before using");
            return;
        }

        // getAdid delivers the id through a callback, so the stored id and the update flag change
        // after this method has returned; a null id leaves preferences untouched.
        Adjust.getAdid(new OnAdidReadListener() {
            @Override
            public void onAdidRead(String adid) {
                mAdjustId = adid;
                if (mAdjustId == null) {
                    Log.w("PRINEREL_LOG", "Adjust user id is null");
                    return;
                }

                String adjustUserId = PrineRelPreferences.getInstance().getAdjustUserId();
                // Equal ids stop here, so setIsUpdateRequestRequired is raised only when the id is
                // new or has changed.
                if (mAdjustId.equals(adjustUserId))
                    return;

                PrineRelPreferences.getInstance().setAdjustUserId(mAdjustId);
                PrineRelAnalyticsManager.getInstance().setIsUpdateRequestRequired();
            }
        });
    }

	@Override
	public void setRevenue(PrineRelBannerResponseItem listItem) {
		if(PrineRel.getInstance().getConfiguration().isAdjustRevenueShareEnabled() && listItem != null) {
			try {
				AdjustAdRevenue adRevenue = new AdjustAdRevenue("prinerel_sdk");
				// Example: a PureWeight of 250 gives 250 / 100 / 1000 = 0.0025, which is reported
				// in USD.
				double revenue = listItem.PureWeight / 100d / 1000d;
				adRevenue.setRevenue(revenue, "USD");
				adRevenue.setAdRevenueNetwork(listItem.Network);
				adRevenue.setAdRevenueUnit(listItem.ZoneId);
				adRevenue.setAdRevenuePlacement(listItem.AdSpaceId);
				// Each call reports exactly one impression.
				adRevenue.setAdImpressionsCount(1);
				Adjust.trackAdRevenue(adRevenue);
				PrineRelLog.i("Adjust revenue sent - zone : " + listItem.ZoneId + " - revenue : " + revenue);
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public String getAdapterVersion() {
		return "PRINEREL_internal.1.0.0";
	}

	@Override
	public String getSDKVersion() {
		// The version arrives through a callback, and the return below gives whatever value the
		// field holds when that line runs.
		Adjust.getSdkVersion(new OnSdkVersionReadListener() {
			@Override
			public void onSdkVersionRead(String sdkVersion) {
				mSDKVersion = sdkVersion;
			}
		});
		return mSDKVersion;
	}
}
