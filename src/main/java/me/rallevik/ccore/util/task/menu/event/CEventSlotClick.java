/*
 * Carries the click interaction for a slot event whose Boolean return can only be raised to true.
 * It answers the key, click and modifier queries by delegating to that interaction.
 */
package me.rallevik.ccore.util.task.menu.event;

import java.util.Collection;

import me.rallevik.ccore.util.CObjects;
import me.rallevik.ccore.util.item.CItemInteract;

public class CEventSlotClick extends CEventSlot<Boolean> {

	private CItemInteract interact;
	
	public CEventSlotClick(CEventSlotClick e) {
		super(e);
		// The copy shares the same interaction object as the source event rather than cloning it.
		this.interact = e.interact;
	}
	
	public CEventSlotClick(int slot, CItemInteract interact) {
		super(slot);
		this.interact = CObjects.notNull(interact);
	}
	
	@Override
	public void setReturn(Boolean valueTrue) {
		// Only TRUE reaches the superclass, so false or null never overwrites an earlier true;
		// identity comparison works because autoboxed true is the shared TRUE instance.
		if (valueTrue == Boolean.TRUE) {
			super.setReturn(true);
		}
	}

	public final boolean isQ() {
		return interact.isQ();
	}

	public final boolean isDouble() {
		return interact.isDouble();
	}

	public final boolean isLeft() {
		return interact.isLeft();
	}

	public final boolean isRight() {
		return interact.isRight();
	}

	public final boolean isNumber() {
		return interact.isNumber();
	}

	public final boolean getShift() {
		return interact.getShift();
	}

	public final boolean getCtrl() {
		return interact.getCtrl();
	}

	public final int getNumber() {
		return interact.getNumber();
	}

	public final CItemInteract asInteract() {
		return interact;
	}
	
	public final void setClick(CItemInteract interact) {
		this.interact = interact;
	}

	@Override
	public void addArguments(Collection<String> c) {
		// The click description is added before the arguments the superclass contributes.
		c.add("click="+interact.toString());
		super.addArguments(c);
	}

}
