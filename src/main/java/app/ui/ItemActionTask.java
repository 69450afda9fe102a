/*
 * Runs one of several place actions for a country and city when invoked, chosen by kind: kinds 0
 * and 1 both call selectPlace, kind 2 calls selectLocation with false and null, and any other kind
 * opens the store links dialog.
 */
package app.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ItemActionTask implements Function0
{
final int kind;
final MainActivity activity;
final Country item;
final City holder;
public ItemActionTask(MainActivity act, Country item, City holder,int kind) { this.kind = kind; this.activity = act; this.item = item; this.holder = holder; }

	@Override public final Object invoke() {
		switch (this.kind) {
		case 0:
			MainActivity.selectPlace(activity, item, holder);
			return Unit.INSTANCE;
		case 1:
			MainActivity.selectPlace(activity, item, holder);
			return Unit.INSTANCE;
		case 2:
			activity.selectLocation(item, holder, false, null);
			return Unit.INSTANCE;
		default:
			EventHelper.showStoreLinksDialog(activity, item, holder);
			return Unit.INSTANCE;}
	}
}
