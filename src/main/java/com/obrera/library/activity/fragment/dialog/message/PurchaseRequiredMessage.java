package com.obrera.library.activity.fragment.dialog.message;

import android.os.Bundle;
import android.view.ViewGroup;

import com.obrera.library.R;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.obrera.library.activity.helper.event.PurchaseEvent;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.payments.ProductSkuType;
import com.squareup.otto.Bus;

import javax.inject.Inject;

/**
 * Tells that a feature needs a purchase and offers to open the purchase dialog. Arguments: "type"
 * (a ProductSkuType name) and optionally "product". The custom data is the message; without it a
 * default text names the product type. The result is true when the purchase was opened.
 */
public class PurchaseRequiredMessage extends ConfirmMessage {

	@Inject protected Bus bus;
	@Inject protected ApplicationConfiguration configuration;

	@Override
	protected CharSequence getMessage(final ViewGroup view) {
		final Object message = getCustomData();
		// Custom data is used only when it is a CharSequence. Anything else gets the default text.
		if (message instanceof CharSequence) {
			return (CharSequence) message;
		}
		return getString(R.string.purchase_required_x, getType().getTitle(getActivity(), configuration));
	}

	@Override
	protected CharSequence getConfirmTitle() {
		return getString(R.string.button_purchase);
	}

	@Override
	protected void onConfirm() {
		final Bundle args = getArguments();
		// The result goes out before the purchase event is posted.
		sendResultOnce(true);
		// With no arguments or no "product", the product is null.
		bus.post(new PurchaseEvent(getType(), args == null ? null : args.getString("product")));
	}

	private ProductSkuType getType() {
		final Bundle args = getArguments();
		return ProductSkuType.getByName(args == null ? null : args.getString("type"));
	}

	public static void show(final Bus bus, final ProductSkuType type, final String productId, final OnDialogResultListener<Boolean> callback) {
		final Bundle args = new Bundle();
		args.putString("type", type.getName());
		args.putString("product", productId);
		// The custom data is null here, so dialogs opened this way always use the default text.
		bus.post(new DialogEvent<>(PurchaseRequiredMessage.class, args, callback, null));
	}
}
