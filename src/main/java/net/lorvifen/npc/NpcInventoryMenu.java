/*
 * Builds the container menu that lets a player view and edit an NPC's storage, armor, hand stacks,
 * curios and loadout bank next to their own inventory. The server constructor wraps the NPC's live
 * containers and checks access rights. The client factory gets only the entity id and a
 * comma-joined curio layout from the open buffer, fills placeholder containers, and learns the
 * storage size through one synced data slot. Slot order is fixed and the click and quick-move code
 * relies on it: 0–44 storage, 45–50 gear, 51–86 player inventory and hotbar, then one slot per
 * curio, then four bank slots. The weaponView flag and curioOffset change which slots are active
 * only on the client.
 */
package net.lorvifen.npc;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;

public final class NpcInventoryMenu extends AbstractContainerMenu {
	/**
	 * The client-side factory reads the entity id and then the curio layout, in the same order
	 * open writes them, and passes a null NPC, which is how every client menu is marked.
	 */
	public static final MenuType<NpcInventoryMenu> TYPE = IMenuTypeExtension.create(
			(id, inv, buf) -> new NpcInventoryMenu(id, inv, buf.readInt(), null, buf.readUtf()));
	/**
	 * Gear order: indices 0–3 are armor and 4 and 5 are the hands; the gear slots,
	 * EquipmentContainer and the quick-move armor lookup all index into this array.
	 */
	public static final EquipmentSlot[] EQUIPMENT = {EquipmentSlot.HEAD, EquipmentSlot.CHEST,
			EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND};
	/**
	 * When true the client shows hand and bank slots and hides armor and curios; server slots
	 * ignore it.
	 */
	public boolean weaponView;
	/**
	 * Index of the first visible curio, kept even and clamped by scrollCurios.
	 */
	public int curioOffset;
	public final String[] curioNames;
	/**
	 * Null on the client; most server-only checks branch on this.
	 */
	private final LorvifenNpcEntity npc;
	public final int entityId;

	/** Index of the first loadout bank slot, which follows the curio slots. */
	public int loadoutStart() {
		// 87 is the number of storage, gear and player slots (45 + 6 + 36) that come before the
		// curios.
		return 87 + curioNames.length;
	}

	private static String curios(LorvifenNpcEntity npc) {
		return NpcCuriosAccess.layout(npc);
	}

	/**
	 * True when any player in the actor's level has a menu of this type open on this exact NPC
	 * instance.
	 */
	public static boolean viewing(LorvifenNpcEntity actor) {
		for (var player : actor.level().players()) {
			if (player.containerMenu instanceof NpcInventoryMenu menu && menu.npc == actor) {
				return true;
			}
		}
		return false;
	}

	/**
	 * One synced value holding the NPC's current storage size, so the client can activate the
	 * right number of storage slots.
	 */
	private final ContainerData capacity = new SimpleContainerData(1);

	public int storageSlots() {
		// On the client the synced value decides; it is 27 until the first sync arrives.
		return npc == null ? capacity.get(0) : npc.inventorySlots();
	}

	@Override
	public void broadcastChanges() {
		if (npc != null) {
			// Refreshed before the super call so a resized NPC inventory goes out in the same sync
			// pass.
			capacity.set(0, npc.inventorySlots());
		}
		super.broadcastChanges();
	}

	public static boolean open(ServerPlayer player, LorvifenNpcEntity npc) {
		// When the NPC may not be affected no menu opens and false is returned.
		if (!NpcActorAuthorityService.canAffect(npc)) return false;
		// The provider builds the server menu, while the buffer writer sends the id and layout
		// that the TYPE factory reads back.
		player.openMenu(new MenuProvider() {
			@Override
			public Component getDisplayName() { return Component.translatable("lorvifen_npc.inventory.title", npc.getName()); }

			@Override
			public AbstractContainerMenu createMenu(int id, Inventory inv, Player p) { return new NpcInventoryMenu(id, inv, npc); }
		}, buf -> { buf.writeInt(npc.getId()); buf.writeUtf(curios(npc)); });
		return true;
	}

	private NpcInventoryMenu(int id, Inventory inv, Integer entityId) { this(id, inv, entityId, null, ""); }

	public NpcInventoryMenu(int id, Inventory inv, LorvifenNpcEntity npc) {
		this(id, inv, npc.getId(), npc, curios(npc));
	}

	private NpcInventoryMenu(int id, Inventory inv, int entityId, LorvifenNpcEntity npc, String layout) {
		super(TYPE, id);
		// An empty layout yields no curio slots; otherwise each comma-separated name gives one
		// slot, e.g. "a,b,c" gives three.
		this.npc = npc; this.entityId = entityId; this.curioNames = layout.isEmpty() ? new String[0] : layout.split(",");
		capacity.set(0, npc == null ? 27 : npc.settings().inventorySlots);
		addDataSlots(capacity);
		// The client container has the maximum size, so any storage slot the server may enable has
		// a stack behind it.
		Container storage = npc == null ? new SimpleContainer(NpcSettings.MAX_INVENTORY_SLOTS) : npc.inventory();
		if (npc != null) npc.initializeLoadout(); // the loadout must exist before any view may mutate it
		// Client gear is a six-stack placeholder; the server reads and writes the NPC's armor and
		// first two loadout stacks through EquipmentContainer.
		Container gear = npc == null ? new SimpleContainer(6) : new EquipmentContainer(npc);
		for (int row = 0; row < 5; row++)
			for (int col = 0; col < 9; col++) {
				int index = row * 9 + col;
				// Storage slots beyond the NPC's current size stay inactive; placing on the server
				// needs edit rights or deposit permission, while taking needs only an active slot.
				addSlot(new Slot(storage, index, 12 + col * 18, 22 + row * 18) {
					@Override public boolean isActive() { return index < storageSlots(); }
					@Override public boolean mayPlace(ItemStack stack) { return isActive() && (npc == null || NpcNetwork.canEdit(inv.player) || NpcEmploymentService.canDeposit(inv.player, npc)); }
					@Override public boolean mayPickup(Player player) { return isActive(); }
				});
			}
		for (int i = 0; i < 6; i++) {
			EquipmentSlot equipment = EQUIPMENT[i];
			// Armor goes down from y 22 in 18-pixel steps; the hands reuse the column from y 22 in
			// 20-pixel steps, e.g. offhand at 42, so they overlap armor and weaponView picks which
			// set shows.
			int x = 202, y = i < 4 ? 22 + i * 18 : 22 + (i - 4) * 20;
			addSlot(new Slot(gear, i, x, y) {
				// Server slots are always active; on the client weaponView selects the hands when
				// true and armor when false.
				@Override public boolean isActive() { return npc != null || weaponView == (equipment.getType() != EquipmentSlot.Type.HUMANOID_ARMOR); }
				@Override public int getMaxStackSize() { return equipment.getType() == EquipmentSlot.Type.HUMANOID_ARMOR ? 1 : 64; }
				@Override public boolean mayPlace(ItemStack stack) { return true; }
			});
		}
		// Player slots 51–77 map to inventory indices 9–35, and the hotbar slots 78–86 to indices
		// 0–8.
		for (int row = 0; row < 3; row++)
			for (int col = 0; col < 9; col++) addSlot(new Slot(inv, 9 + row * 9 + col, 12 + col * 18, 142 + row * 18));
		for (int col = 0; col < 9; col++) addSlot(new Slot(inv, col, 12 + col * 18, 200));
		// Curio slots in two columns; the client shows eight at a time from curioOffset.
		List<NpcCurios.Entry> entries = npc != null && curioNames.length > 0 ? NpcCurios.entries(npc) : List.of();
		for (int i = 0; i < curioNames.length; i++) {
			int curioIndex = i;
			// Two columns 86 pixels apart and 20 pixels per row; e.g. curio 5 sits in the right
			// column of the third row at (288, 170).
			int x = 202 + (i % 2) * 86, y = 130 + (i / 2) * 20;
			if (npc != null) {
				// NpcCurios.entries must return at least one entry per layout name, or get throws;
				// the predicate is true whenever the level is not client-side and otherwise shows
				// only the eight-slot window outside weapon view.
				var supplier = NpcCurios.slot(npc, entries.get(i), x, y,
						() -> !npc.level().isClientSide()
								|| (!weaponView && curioIndex >= curioOffset && curioIndex < curioOffset + 8));
				addSlot(supplier);
			} else {
				// Each client placeholder has its own one-stack container, filled by synced items.
				addSlot(new Slot(new SimpleContainer(1), 0, x, y) {
					@Override public boolean isActive() { return !weaponView && curioIndex >= curioOffset && curioIndex < curioOffset + 8; }
				});
			}
		}
		// Loadout bank slots 2 to 5; slot 4 takes only projectile weapons or non-vanilla items.
		Container bank = npc == null ? new SimpleContainer(6) : npc.loadout();
		for (int i = 2; i < 6; i++) {
			int bankIndex = i;
			// Bank indices 2–5 sit at y 90, 110, 142 and 162 in the gear column; indices 0 and 1
			// appear as the hand slots.
			addSlot(new Slot(bank, i, 202, new int[]{90, 110, 142, 162}[i - 2]) {
				@Override public boolean isActive() { return npc != null || weaponView; }
				@Override public boolean mayPlace(ItemStack stack) {
					// For example a vanilla bow is accepted in bank slot 4, a vanilla arrow is
					// refused, and any item from another namespace is accepted.
					return bankIndex != 4 || stack.getItem() instanceof ProjectileWeaponItem
							|| !BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace().equals("minecraft");
				}
				// Each change of a bank slot on the server calls loadoutChanged on the NPC.
				@Override public void setChanged() { super.setChanged(); if (npc != null) npc.loadoutChanged(); }
			});
		}
	}

	public void weaponView(boolean value) { this.weaponView = value; }
	/** Scrolls the client-side curio slots by rows of two; does nothing on the server. */
	public void scrollCurios(int row) {
		if (npc != null) return;
		// The offset is twice the row and capped at the last full window; e.g. 11 curios give 6
		// rows, cap (6 - 4) * 2 = 4, so row 5 yields 4 and row -1 yields 0.
		this.curioOffset = Math.max(0, Math.min(Math.max(0, ((curioNames.length + 1) / 2 - 4) * 2), row * 2));
		for (int i = 0; i < curioNames.length; i++) {
			int curioIndex = i;
			// Slot coordinates are fixed once built, so each curio slot is replaced by one at the
			// scrolled position that keeps its container.
			var original = slots.get(87 + i);
			var replacement = new Slot(original.container, 0, 202 + (i % 2) * 86,
					130 + ((i / 2) - (curioOffset / 2)) * 20) {
				@Override public boolean isActive() { return !weaponView && curioIndex >= curioOffset && curioIndex < curioOffset + 8; }
			};
			// Set by hand because slots.set bypasses addSlot, which normally assigns the menu
			// index.
			replacement.index = 87 + i;
			slots.set(87 + i, replacement);
		}
	}

	/** Sets the carried stack to the requested item; unknown or disabled items,
	 * invalid counts and an already carried stack grant nothing. */
	public boolean createFromBrowser(Player player, String id, int count) {
		if (!NpcNetwork.canEdit(player) || !stillValid(player) || !getCarried().isEmpty()
				|| count < 1) return false;
		Identifier key = Identifier.tryParse(id);
		if (key == null || !BuiltInRegistries.ITEM.containsKey(key)) return false;
		Item item = BuiltInRegistries.ITEM.getValue(key);
		ItemStack stack = item.getDefaultInstance();
		// A count above the item's stack limit is refused, e.g. 65 of a 64-stack item or 2 of an
		// unstackable one.
		if (stack.isEmpty() || !item.isEnabled(player.level().enabledFeatures())
				|| count > stack.getMaxStackSize()) return false;
		stack.setCount(count);
		setCarried(stack);
		// Broadcasting right away sends the new carried stack to the client.
		broadcastChanges();
		return true;
	}

	@Override
	public boolean stillValid(Player player) {
		// A client menu is valid only on the client side; the server menu needs a living,
		// affectable NPC in the player's level, within edit range, plus edit rights or inventory
		// permission.
		return npc == null ? player.level().isClientSide() : npc.isAlive() && NpcActorAuthorityService.canAffect(npc) && npc.level() == player.level()
				&& NpcEditRange.allows(player, npc) && (NpcNetwork.canEdit(player) || NpcEmploymentService.canInventory(player, npc));
	}

	@Override
	public void clicked(int slot, int button, ContainerInput type, Player player) {
		// Without edit rights only storage and the player's own inventory are clickable;
		// clone and collect-all are blocked.
		if (!NpcNetwork.canEdit(player)
				&& (type == ContainerInput.CLONE || type == ContainerInput.PICKUP_ALL
				|| (slot >= 45 && (slot < 51 || slot >= 87)))) return;
		// Negative indices, such as clicks outside the window, go to the base handler; clicks on
		// inactive slots are dropped.
		if (stillValid(player) && (slot < 0 || slot >= slots.size() || slots.get(slot).isActive()))
			super.clicked(slot, button, type, player);
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		if (!stillValid(player) || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
		// Without edit rights only storage and the player's inventory exchange items.
		if (!NpcNetwork.canEdit(player)) {
			if (index >= 45 && (index < 51 || index >= 87)) return ItemStack.EMPTY;
			Slot from = slots.get(index);
			if (!from.isActive() || !from.hasItem()) return ItemStack.EMPTY;
			ItemStack stack = from.getItem(), copy = stack.copy();
			// Storage items go into the player inventory, filling from the hotbar end. Player
			// items go into the visible storage slots, and only if mayPlace passes the deposit check.
			boolean moved = index < NpcSettings.MAX_INVENTORY_SLOTS ? moveItemStackTo(stack, 51, 87, true)
					: slots.get(0).mayPlace(stack) && moveItemStackTo(stack, 0, Math.min(NpcSettings.MAX_INVENTORY_SLOTS, storageSlots()), false);
			if (!moved) return ItemStack.EMPTY;
			// A drained source is cleared through setByPlayer and a partial move only marks it
			// changed; the returned copy shows the stack as it was before.
			if (stack.isEmpty()) from.setByPlayer(ItemStack.EMPTY); else from.setChanged();
			from.onTake(player, stack);
			return copy;
		}
		Slot slot = slots.get(index);
		if (!slot.isActive() || !slot.hasItem()) return ItemStack.EMPTY;
		ItemStack stack = slot.getItem(), original = stack.copy();
		// From the player's inventory the order is: matching empty armor slot, first empty curio
		// that accepts it, projectile-weapon bank slot, ammo bank slot, and finally storage.
		if (index >= 51 && index < 87) {
			boolean moved = false;
			// Slots 45–48 pair with EQUIPMENT 0–3, so an item whose equipment slot is HEAD lands
			// in slot 45.
			for (int i = 45; i < 49; i++)
				if (EQUIPMENT[i - 45] == player.getEquipmentSlotForItem(stack)
						&& !slots.get(i).hasItem() && slots.get(i).mayPlace(stack)) {
					moved = moveItemStackTo(stack, i, i + 1, false);
					break;
				}
			if (!moved)
				for (int i = 87; i < loadoutStart(); i++)
					if (!slots.get(i).hasItem() && slots.get(i).mayPlace(stack)) {
						moved = moveItemStackTo(stack, i, i + 1, false);
						break;
					}
			// loadoutStart() + 2 is bank index 4; a weapon goes there only when it is empty.
			if (!moved && stack.getItem() instanceof ProjectileWeaponItem && !slots.get(loadoutStart() + 2).hasItem())
				moved = moveItemStackTo(stack, loadoutStart() + 2, loadoutStart() + 3, false);
			// Arrows and firework rockets go to bank index 5 and may merge with a stack already
			// there.
			if (!moved && (stack.getItem() instanceof ArrowItem || stack.is(Items.FIREWORK_ROCKET)))
				moved = moveItemStackTo(stack, loadoutStart() + 3, loadoutStart() + 4, false);
			if (!moved && !moveItemStackTo(stack, 0, NpcSettings.MAX_INVENTORY_SLOTS, false)) return ItemStack.EMPTY;
		} else if (!moveItemStackTo(stack, 51, 87, true)) return ItemStack.EMPTY;
		if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
		// Returning EMPTY when the count is unchanged ends the base quick-move loop, which repeats
		// while a non-empty result comes back.
		if (original.getCount() == stack.getCount()) return ItemStack.EMPTY;
		slot.onTake(player, stack);
		return original;
	}

	/** Container view over the NPC's armor slots and the first two loadout stacks. */
	private record EquipmentContainer(LorvifenNpcEntity npc) implements Container {
		@Override public int getContainerSize() { return 6; }
		@Override public boolean isEmpty() { for (EquipmentSlot slot : EQUIPMENT) if (!npc.getItemBySlot(slot).isEmpty()) return false; return true; }
		/**
		 * Indices 0–3 read the NPC's armor; 4 and 5 read loadout stacks 0 and 1, which the menu
		 * shows as hand slots.
		 */
		@Override public ItemStack getItem(int i) { return i < 4 ? npc.getItemBySlot(EQUIPMENT[i]) : npc.loadout().getItem(i - 4); }
		/**
		 * Splits the live stack in place, so the remainder stays in the NPC's slot, then reports
		 * the change.
		 */
		@Override public ItemStack removeItem(int i, int count) { ItemStack result = getItem(i).split(count); setChanged(); return result; }
		@Override public ItemStack removeItemNoUpdate(int i) { ItemStack result = getItem(i); if (i < 4) npc.setItemSlot(EQUIPMENT[i], ItemStack.EMPTY); else npc.loadout().setItem(i - 4, ItemStack.EMPTY); setChanged(); return result; }
		@Override public void setItem(int i, ItemStack stack) { if (i < 4) npc.setItemSlot(EQUIPMENT[i], stack); else npc.loadout().setItem(i - 4, stack); setChanged(); }
		/**
		 * Every write through this view calls loadoutChanged, armor writes included.
		 */
		@Override public void setChanged() { npc.loadoutChanged(); }
		/**
		 * Stricter than the menu: edit rights are required, and inventory permission alone is not
		 * enough.
		 */
		@Override public boolean stillValid(Player p) { return npc.isAlive() && NpcActorAuthorityService.canAffect(npc) && NpcEditRange.allows(p, npc) && NpcNetwork.canEdit(p); }
		@Override public void clearContent() { for (int i = 0; i < 6; i++) setItem(i, ItemStack.EMPTY); }
	}
}
