/*
 * Opens the store page for the link in the Market230212_sublink string resource, in Amazon,
 * Samsung or Google Play form depending on MarketHelper's store checks. Each branch gives
 * openMarketLink an app URI and a web fallback.
 */
package com.ixsalin.sholawat.swan.puanissa;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market230212 {

	public void runIntent(Context context)  {
		Context globalContext = context.getApplicationContext();
		Resources globalRes = globalContext.getResources();
		String link = globalRes.getString(R.string.Market230212_sublink);

		if(MarketHelper.isAmazonStore()) {
			String amazonQuery = MarketHelper.getAmazonQuery(link);
			// An empty Amazon query shows a toast, while a null or empty Samsung link does
			// nothing.
			if(amazonQuery.length() > 0) {
				MarketHelper.openMarketLink(context, "amzn://apps/"+amazonQuery, "http://www.amazon.com/gp/mas/dl/"+amazonQuery);
			}
			else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
		else if(MarketHelper.isSamsungStore()) {
			String samsungLink = MarketHelper.getSamsungLink(context, link);
			if(samsungLink != null && !samsungLink.equals("")) {
				MarketHelper.openMarketLink(context, samsungLink, samsungLink);
			}
		}
		else {
			String webUrl = link.startsWith("details?") || link.startsWith("developer?")
					? "http://play.google.com/store/apps/"+link
					: link.startsWith("dev?")
					? "https://play.google.com/store/apps/"+link
					: "http://play.google.com/store/"+link;

			MarketHelper.openMarketLink(context, "market://" + link, webUrl);
		}
	}

}
