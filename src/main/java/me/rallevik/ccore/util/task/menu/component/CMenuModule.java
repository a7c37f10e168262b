package me.rallevik.ccore.util.task.menu.component;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import me.rallevik.ccore.util.event.CEventListener;
import me.rallevik.ccore.util.task.menu.CMenu;

/**
 * A part of a menu: it gets the menu's events through its {@link me.rallevik.ccore.util.event.CEventHandler}s
 * once it is added to the menu's modules.
 */
public abstract class CMenuModule<T extends CMenu> implements CEventListener {
	private T menu = null;

	/**
	 * The menu this module was added to, null before.
	 */
	public final T getMenu() {
		return menu;
	}

	/**
	 * A list that hands the menu to each module added to it.
	 */
	public static <M extends CMenu> List<CMenuModule<? super M>> createModuleList(final M menu) {
		final List<CMenuModule<? super M>> modules = new ArrayList<>();

		return new AbstractList<CMenuModule<? super M>>() {
			@Override
			public CMenuModule<? super M> get(int index) {
				return modules.get(index);
			}

			@Override
			public int size() {
				return modules.size();
			}

			@Override
			public CMenuModule<? super M> set(int index, CMenuModule<? super M> module) {
				module.menu = menu;
				return modules.set(index, module);
			}

			@Override
			public void add(int index, CMenuModule<? super M> module) {
				module.menu = menu;
				modules.add(index, module);
			}

			@Override
			public CMenuModule<? super M> remove(int index) {
				return modules.remove(index);
			}
		};
	}
}
