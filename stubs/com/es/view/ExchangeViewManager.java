// Stand-in for the app-exchange wall's ExchangeViewManager: adds one plain view to the parent and fetches nothing.
package com.es.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.es.controller.ExchangeDataService;

public class ExchangeViewManager {
	private Context mContext;

	public ExchangeViewManager(Context context, ExchangeDataService service) {
		mContext = context;
	}

	public void addView(ViewGroup parent, int type, String... keywords) {
		parent.addView(new View(mContext));
	}
}
