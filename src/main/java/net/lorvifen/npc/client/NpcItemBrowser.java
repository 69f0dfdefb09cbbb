/*
 * Shows the item catalog as a searchable grid of four 18-column rows with a strip of creative-tab
 * buttons, and turns a left click on a slot into either a chooser callback or an "item_pick"
 * request for the menu's NPC. Search edits, tab clicks and filter changes mark the results dirty;
 * tick rebuilds them from the catalog entries, and matching, retain and tab clicks call it
 * directly. render then draws only from results, so page is a row offset into them rather than a
 * screen number.
 */
package net.lorvifen.npc.client;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.NpcInventoryMenu;
import net.lorvifen.npc.NpcNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class NpcItemBrowser {
	/**
	 * Replaced in tick whenever the catalog reports a change or hands back a different list.
	 */
	private List<NpcCreativeCatalog.Entry> entries=NpcCreativeCatalog.entries();
	private final List<NpcCreativeCatalog.Entry> results=new ArrayList<>();
	private Predicate<ItemStack> filter=s->true;
	private Predicate<ItemStack> marked=s->false;
	/**
	 * Sets dirty so the next tick refilters; marked does not, since it only adds a stripe when
	 * drawing.
	 */
	NpcItemBrowser filter(Predicate<ItemStack> value){filter=value;dirty=true;return this;}
	NpcItemBrowser marked(Predicate<ItemStack> value){marked=value;return this;}
	private final Object hover=DrmClientBridge.hoverController();
	private final Consumer<ItemStack> choose;
	private final NpcInventoryMenu menu;
	private final Minecraft mc=Minecraft.getInstance();
	final EditBox search,count;
	/**
	 * page is the first visible row (results start at page*18); tabOffset is the first visible tab
	 * button, where button 0 is "all" and tab n sits at button n+1.
	 */
	private final int x,y;private int page,tabOffset;private CreativeModeTab selected;private List<CreativeModeTab> tabs=List.of();
	/**
	 * Items of the selected tab, filled on a tab click and ignored while selected is null.
	 */
	private Set<Item> category=Set.of();
	private boolean dragging,dirty=true;
	private String query="";
	private boolean selectionOnly;
	/**
	 * Search takes the full width and a click always picks one item, whatever the count field
	 * holds.
	 */
	NpcItemBrowser selectionOnly(){selectionOnly=true;search.setWidth(368);return this;}
	String titleKey="drops.catalog";
	NpcItemBrowser title(String key){titleKey=key;return this;}
	NpcItemBrowser(int x,int y,Consumer<ItemStack> choose){this(null,x,y,choose);}
	NpcItemBrowser(NpcInventoryMenu menu,int x,int y){this(menu,x,y,null);}
	private NpcItemBrowser(NpcInventoryMenu menu,int x,int y,Consumer<ItemStack> choose){
		this.choose=choose;this.menu=menu;this.x=x;this.y=y;tabs=NpcCreativeCatalog.tabs();
		search=new NpcTextField(mc.font,x,y+14,298,18,NpcEditorScreen.t("items.search"));
		search.setMaxLength(80);
		search.setHint(NpcEditorScreen.t("items.search"));
		// Any edit restarts at the first row.
		search.setResponder(v->{query=v.toLowerCase(Locale.ROOT).trim();page=0;dirty=true;});
		count=new NpcTextField(mc.font,x+316,y+14,52,18,NpcEditorScreen.t("items.count"));count.setMaxLength(3);count.setValue("1");
	}
	/**
	 * Copies state only from a browser with the same title key; page is copied after
	 * search.setValue because the search responder resets it to 0.
	 */
	void retain(NpcItemBrowser previous){
		if(!titleKey.equals(previous.titleKey))return;
		entries=previous.entries;selected=previous.selected;category=previous.category;tabOffset=previous.tabOffset;
		search.setValue(previous.search.getValue());count.setValue(previous.count.getValue());page=previous.page;
		dirty=true;tick();
	}
	List<ItemStack> matching(){tick();return results.stream().map(e->e.item().getDefaultInstance()).toList();}
	void tick(){
		if(NpcCreativeCatalog.tick()>0||entries!=NpcCreativeCatalog.entries()){entries=NpcCreativeCatalog.entries();dirty=true;}
		if(!dirty)return;
		results.clear();
		// An empty query matches every entry, since every string contains "".
		for(var e:entries)if(e.search().contains(query)&&(selected==null||category.contains(e.item()))&&filter.test(e.item().getDefaultInstance()))results.add(e);
		// Rows round up and four stay visible, so 100 results give 6 rows and a last page of 2.
		page=Math.min(page,Math.max(0,(results.size()+17)/18-4));
		dirty=false;
	}
	void render(GuiGraphicsExtractor g,int mx,int my){
		// Hover regions are rebuilt from scratch on each render.
		DrmClientBridge.hoverClear(hover);
		g.text(mc.font,NpcEditorScreen.t(choose==null?"items.title":titleKey),x,y,0xFFADCBC9,false);
		if(!selectionOnly)g.text(mc.font,NpcEditorScreen.t("items.count"),x+316,y,0xFFADCBC9,false);
		// There are tabs.size()+1 buttons counting "all", hence the <= bound.
		for(int i=0;i<16&&tabOffset+i<=tabs.size();i++){
			int sx=x+i*22;var tab=tabOffset+i==0?null:tabs.get(tabOffset+i-1);
			// selected==tab also holds for null, which highlights "all" when no tab is chosen.
			DrmClientBridge.row(g,sx,y+38,21,22,selected==tab,mx>=sx&&mx<sx+21&&my>=y+38&&my<y+60);
			g.item(tab==null?Items.COMPASS.getDefaultInstance():tab.getIconItem(),sx+2,y+41);
			DrmClientBridge.hoverAdd(hover,sx,y+38,21,22,(tab==null?NpcEditorScreen.t("items.all"):tab.getDisplayName()).getString());
		}
		for(int i=0;i<72&&page*18+i<results.size();i++){
			int sx=x+i%18*20,sy=y+64+i/18*20;
			NpcSkin.drawClientItemSlot(g,sx,sy,18,18);g.item(results.get(page*18+i).item().getDefaultInstance(),sx+1,sy+1);
			// Two-pixel stripe along the bottom of slots the marked predicate accepts.
			if(marked.test(results.get(page*18+i).item().getDefaultInstance()))g.fill(sx+1,sy+15,sx+17,sy+17,0xFF8BE4CF);
		}
		DrmClientBridge.hoverRender(hover,g,mc.font,mx,my,Math.max(960,mc.getWindow().getGuiScaledWidth()),Math.max(540,mc.getWindow().getGuiScaledHeight()),false);
		// With 6 rows the thumb is max(12,53)=53 px, and page 2 puts it 27 px down the 80 px
		// track.
		int total=(results.size()+17)/18;if(total>4){int thumb=Math.max(12,320/total);DrmClientBridge.scrollbar(g,x+364,y+64,80,y+64+(80-thumb)*page/(total-4),thumb,dragging);}
		if(mx>=x&&mx<x+360&&my>=y+64&&my<y+144){int i=page*18+(my-y-64)/20*18+(mx-x)/20;if(i<results.size())NpcItemTooltip.schedule(g,results.get(i).item().getDefaultInstance(),mx,my);}
	}
	void scroll(double mx,double my,double amount){
		// The wheel over the tab strip shifts tabs by one, capped at tabs.size()-15 so the last
		// tab lands on the 16th button; elsewhere it moves one row, upward for positive amounts.
		if(my>=y+38&&my<y+62)tabOffset=Math.max(0,Math.min(Math.max(0,tabs.size()-15),tabOffset-(int)Math.signum(amount)));else turn(-(int)Math.signum(amount));
	}
	void drag(double my){
		// Maps the pointer's place in the 80 px track linearly onto rows; with a last page of 2, a
		// pointer 40 px down gives row 1.
		if(dragging)page=Math.max(0,Math.min(Math.max(0,(results.size()+17)/18-4),(int)Math.round((my-y-64.0)/80.0*Math.max(0,(results.size()+17)/18-4))));
	}
	void release(){dragging=false;}
	void turn(int direction){page=Math.max(0,Math.min(Math.max(0,(results.size()+17)/18-4),page+direction));}
	boolean click(double mx,double my,int button){
		// The strip is 16 buttons of 22 px, and a click past the last tab is still consumed; the
		// category is rebuilt from the tab's display items after prepareCategory.
		if(mx>=x&&mx<x+352&&my>=y+38&&my<y+60){int index=tabOffset+(int)(mx-x)/22;if(index<=tabs.size()){selected=index==0?null:tabs.get(index-1);category=new HashSet<>();if(selected!=null){NpcCreativeCatalog.prepareCategory();for(var item:selected.getDisplayItems())category.add(item.getItem());}page=0;dirty=true;tick();}return true;}
		if(mx>=x+360&&mx<x+374&&my>=y+64&&my<y+144){dragging=true;drag(my);return true;}
		// Returns false over the edit boxes so the caller can focus them.
		if(search.isMouseOver(mx,my)||count.isMouseOver(mx,my))return false;
		search.setFocused(false);count.setFocused(false);
		if(mx<x||mx>=x+360||my<y+64||my>=y+144)return false;
		int i=page*18+(int)(my-y-64.0)/20*18+(int)(mx-x)/20;
		// Empty slots and non-left buttons consume the click without acting.
		if(i>=results.size()||button!=0)return true;int amount;
		// Count text that is not an integer drops the click.
		try{amount=selectionOnly?1:Integer.parseInt(count.getValue());}catch(NumberFormatException ex){return true;}
		var e=results.get(i);
		// Chooser mode accepts counts from 1 to 64 and caps them at the item's stack size, so 64
		// of an item stacking to 16 yields 16.
		if(choose!=null){if(amount>=1&&amount<=64)choose.accept(new ItemStack(e.item(),Math.min(amount,e.item().getDefaultInstance().getMaxStackSize())));return true;}
		// Menu mode sends the entry id and typed count only when the menu's entity is a
		// LorvifenNpcEntity in the client level.
		Entity entity=mc.level.getEntity(menu.entityId);if(entity instanceof LorvifenNpcEntity npc){
			var data=new JsonObject();data.addProperty("id",e.id());data.addProperty("count",amount);
			NpcNetwork.sendToServer(new NpcNetwork.Request("item_pick",npc.getId(),npc.getUUID(),0L,data.toString()));
		}
		return true;
	}
}
