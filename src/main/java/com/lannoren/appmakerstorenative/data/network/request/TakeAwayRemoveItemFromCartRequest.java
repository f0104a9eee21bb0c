/*
 * Removes one item from a widget's take-away cart by calling the service with the widget id, a
 * plural item-type segment, the item id and a session token. The token is read once in the
 * constructor. loadDataFromNetwork maps the type through convertIteTypeToParam before the call and
 * returns null, since the call yields no data.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken;

public class TakeAwayRemoveItemFromCartRequest extends BaseRetrofitRequest<Void> {
	private final long widgetId;
	private String itemType;
	private final long itemId;
	private String apiSessionToken;

	public TakeAwayRemoveItemFromCartRequest(long widgetId, String itemType, long itemId) {
		this.widgetId = widgetId;
		this.itemType = itemType;
		this.itemId = itemId;
        this.apiSessionToken = SessionToken.getSessionToken();
	}

	@Override
	public int getPriority() {
		return 0;
	}

	@Override
	public Void loadDataFromNetwork() throws Exception {
		getService().takeAwayRemoveItemFromCart(widgetId, convertIteTypeToParam(itemType), itemId, apiSessionToken);
		return null;
	}

	// Maps an item type to the plural path segment the API expects
	private static String convertIteTypeToParam(String itemType) {
		// An unknown type falls back to "products", and a null itemType makes the switch throw
		// NullPointerException.
		switch (itemType) {
			case "product":
				return "products";
			case "subproduct":
				return "subproducts";
			case "size":
				return "sizes";
			default:
				return "products";
		}
	}
}
