/*
 * Routes the NPC editor's client-side drawing, navigation, hover tooltips, modal layering and
 * layout sizing to the optional DrmNativeUi implementation, or to built-in fallbacks. DrmNativeUi
 * is used when available reports both the DRM UI capability and the named method as ready. Most
 * public methods follow one pattern: check available for their own name, call the native version,
 * report a LinkageError through missing, then fall through to NpcStandaloneSkin, a computed layout
 * or a chat message. Hover regions are also recorded per controller so reflowHover can rebuild
 * them. beginModal and endModal must be paired because they push and pop the pose matrix.
 */
package net.lorvifen.npc.client;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.IntUnaryOperator;

import net.lorvifen.npc.LorvifenNpcEntity;
import net.lorvifen.npc.NpcNetwork;
import net.lorvifen.npc.compat.DrmCapabilities;
import net.lorvifen.npc.compat.NpcOptionalApi;
import net.lorvifen.npc.core.NpcSaveAsLayout;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class DrmClientBridge {
/**
 * A rectangular hover area in screen pixels with its tooltip text; x and y are the top-left
 * corner, and hit tests treat the right and bottom edges as exclusive.
 */
private record Region(int x,int y,int w,int h,String label) {}
/**
 * Fallback hover controller handed out when no native one exists; rows keeps regions in insertion
 * order, which hoverRender relies on to let later regions win.
 */
private static final class Hover { final List<Region> rows=new ArrayList<>(); }
// Native DRM UI is used only when the capability is present and the matching DrmNativeUi method resolves.
private static boolean available(String f){return DrmCapabilities.ui()&&NpcOptionalApi.readyMethod("drm.ui."+f,"net.lorvifen.npc.client.DrmNativeUi",f);}
/**
 * Reports a native call that failed to link under the same "drm.ui." key that available checks;
 * the caller then falls through to its own fallback.
 */
private static void missing(String f,LinkageError e){NpcOptionalApi.failed("drm.ui."+f,e);}

/**
 * Registration needs both the UI method and the registration class to be ready; if either is
 * missing or linking fails, nothing is registered and there is no fallback.
 */
public static void register(){if(available("register")&&NpcOptionalApi.ready("drm.ui.registration","net.lorvifen.npc.client.NpcDrmRegistration"))try{DrmNativeUi.register();}catch(LinkageError e){missing("register",e);}}
/**
 * Asks the server to open the editor only when the id resolves to a LorvifenNpcEntity in the client
 * level. Otherwise it tells the player that the target is invalid.
 */
public static void openNative(int id,String mode){Minecraft mc=Minecraft.getInstance();if(mc.level!=null&&mc.level.getEntity(id)instanceof LorvifenNpcEntity npc){NpcNetwork.sendToServer(new NpcNetwork.Request("open",id,npc.getUUID(),0L,mode));return;}if(mc.player!=null)mc.player.sendSystemMessage(Component.translatable("lorvifen_npc.error.target"));}
/**
 * When the native selector is absent or fails to link, the player is told the DRM UI is
 * unavailable; the message is skipped while no player exists.
 */
public static void globalSelector(){if(available("globalSelector"))try{DrmNativeUi.globalSelector();return;}catch(LinkageError e){missing("globalSelector",e);}if(Minecraft.getInstance().player!=null)Minecraft.getInstance().player.sendSystemMessage(Component.translatable("lorvifen_npc.drm.unavailable"));}
public static void selector(int id){if(available("selector"))try{DrmNativeUi.selector(id);return;}catch(LinkageError e){missing("selector",e);}if(Minecraft.getInstance().player!=null)Minecraft.getInstance().player.sendSystemMessage(Component.translatable("lorvifen_npc.drm.unavailable"));}
public static void navigation(NpcEditorScreen s,NpcEditorScreen.ButtonFactory f){
if(available("navigation"))try{DrmNativeUi.navigation(s,f);return;}catch(LinkageError e){missing("navigation",e);}
// The fallback places inert back and forward buttons whose handlers do nothing and which are
// disabled, so the layout keeps its slots without offering navigation.
Button back=f.add(16,16,20,Component.translatable("lorvifen_npc.back").getString(),b->{});back.active=false;
Button forward=f.add(42,16,20,Component.translatable("lorvifen_npc.forward").getString(),b->{});forward.active=false;
}








public static void globalNavigation(Screen screen,NpcEditorScreen.ButtonFactory f,BooleanSupplier returnFirst){if(available("globalNavigation"))try{DrmNativeUi.globalNavigation(screen,f,returnFirst);return;}catch(LinkageError e){missing("globalNavigation",e);}
// Same disabled placeholder pair as navigation; returnFirst is only passed to the native version.
Button back=f.add(16,16,20,Component.translatable("lorvifen_npc.back").getString(),b->{});back.active=false;Button forward=f.add(42,16,20,Component.translatable("lorvifen_npc.forward").getString(),b->{});forward.active=false;}

public static void icon(GuiGraphicsExtractor g,Font font,int x,int y,String kind,String fallback,boolean enabled,boolean hovered){
if(available("icon"))try{DrmNativeUi.icon(g,font,x,y,kind,fallback,enabled,hovered);return;}catch(LinkageError e){missing("icon",e);}
// NpcStandaloneSkin.icon returns true when it drew the icon itself; otherwise a 20 by 20 control
// is drawn with a text glyph centred on it.
if(NpcStandaloneSkin.icon(g,x,y,kind,enabled,hovered))return;
control(g,x,y,20,20,enabled,hovered);
// Unrecognised kinds get a diamond glyph, so a new kind still renders something.
String mark=switch(kind){case "BACK"->"←";case "FORWARD"->"→";case "EDITORS"->"▤";case "NEW"->"+";case "SAVE"->"↓";case "LOAD"->"↑";case "DELETE"->"×";default->"◇";};
// The glyph is centred at x+10, the middle of the 20-pixel control, 6 pixels down; disabled icons
// use the dimmer colour.
g.centeredText(font,mark,x+10,y+6,enabled?0xFFE5EAF1:0xFF84909C);}

/**
 * Each skin primitive here tries the native renderer and otherwise draws with NpcStandaloneSkin
 * using the same arguments.
 */
public static void panel(GuiGraphicsExtractor g,int x,int y,int w,int h){if(available("panel"))try{DrmNativeUi.panel(g,x,y,w,h);return;}catch(LinkageError e){missing("panel",e);}NpcStandaloneSkin.panel(g,x,y,w,h);}
public static void divide(GuiGraphicsExtractor g,int x,int y,int length,boolean vertical){if(available("divide"))try{DrmNativeUi.divide(g,x,y,length,vertical);return;}catch(LinkageError e){missing("divide",e);}NpcStandaloneSkin.divide(g,x,y,length,vertical);}
public static void control(GuiGraphicsExtractor g,int x,int y,int w,int h,boolean active,boolean hovered){if(available("control"))try{DrmNativeUi.control(g,x,y,w,h,active,hovered);return;}catch(LinkageError e){missing("control",e);}NpcStandaloneSkin.control(g,x,y,w,h,active,hovered);}
public static void textField(GuiGraphicsExtractor g,int x,int y,int w,int h,boolean focused){if(available("textField"))try{DrmNativeUi.textField(g,x,y,w,h,focused);return;}catch(LinkageError e){missing("textField",e);}NpcStandaloneSkin.textField(g,x,y,w,h,focused);}
public static void row(GuiGraphicsExtractor g,int x,int y,int w,int h,boolean selected,boolean hovered){if(available("row"))try{DrmNativeUi.row(g,x,y,w,h,selected,hovered);return;}catch(LinkageError e){missing("row",e);}NpcStandaloneSkin.row(g,x,y,w,h,selected,hovered);}
public static void scrollbar(GuiGraphicsExtractor g,int x,int top,int height,int thumb,int thumbHeight,boolean dragging){if(available("scrollbar"))try{DrmNativeUi.scrollbar(g,x,top,height,thumb,thumbHeight,dragging);return;}catch(LinkageError e){missing("scrollbar",e);}NpcStandaloneSkin.scrollbar(g,x,top,height,thumb,thumbHeight,dragging);}
/**
 * Returns the native controller object when available, else a new Hover; the other hover methods
 * tell the two apart with instanceof Hover.
 */
public static Object hoverController(){if(available("hoverController"))try{return DrmNativeUi.hoverController();}catch(LinkageError e){missing("hoverController",e);}return new Hover();}



/**
 * Records every region passed to hoverAdd per controller, native or Hover, so reflowHover can
 * replay them. Keys are weak, so an entry goes once its controller is unreferenced. In reflowHover
 * a region with x>=originX and y>=originY is remapped: with y=100, h=20 and v->v/2, top is 50,
 * bottom 60, and height stays max(20,10)=20, so remapping never shrinks a region. Reflow copies
 * the list first because hoverClear drops the entry.
 */
private static final Map<Object,List<Region>> flowHover=new WeakHashMap<>();

/**
 * The recorded list is always dropped first. A native controller is cleared natively; if native UI
 * is unavailable or the call fails to link, only a Hover has rows to clear and other objects are
 * left as they are.
 */
public static void hoverClear(Object o){flowHover.remove(o);if(available("hoverClear")&&!(o instanceof Hover))try{DrmNativeUi.hoverClear(o);return;}catch(LinkageError e){missing("hoverClear",e);}Hover h=o instanceof Hover value?value:null;if(h!=null)h.rows.clear();}
/**
 * The region is recorded before delegating, so the weak-map copy stays complete even if the native
 * call then fails.
 */
public static void hoverAdd(Object o,int x,int y,int w,int h,String tooltip){flowHover.computeIfAbsent(o,k->new ArrayList<>()).add(new Region(x,y,w,h,tooltip));if(available("hoverAdd")&&!(o instanceof Hover))try{DrmNativeUi.hoverAdd(o,x,y,w,h,tooltip);return;}catch(LinkageError e){missing("hoverAdd",e);}Hover value=o instanceof Hover hover?hover:null;if(value!=null)value.rows.add(new Region(x,y,w,h,tooltip));}



// Re-registers recorded regions, remapping the y range of those at or past the origin.
public static void reflowHover(Object o,int originX,int originY,IntUnaryOperator y){List<Region> old=List.copyOf(flowHover.getOrDefault(o,List.of()));hoverClear(o);for(Region region:old)if(region.x>=originX&&region.y>=originY){int top=y.applyAsInt(region.y),bottom=y.applyAsInt(region.y+region.h);hoverAdd(o,region.x,top,region.w,Math.max(region.h,bottom-top),region.label);}else hoverAdd(o,region.x,region.y,region.w,region.h,region.label);}

/**
 * A captured pointer suppresses the fallback tooltip. Rows are scanned from last to first and only
 * the first hit is drawn, so where regions overlap the most recently added one wins.
 */
public static void hoverRender(Object o,GuiGraphicsExtractor g,Font font,int mx,int my,int width,int height,boolean captured){if(available("hoverRender")&&!(o instanceof Hover))try{DrmNativeUi.hoverRender(o,g,font,mx,my,width,height,captured);return;}catch(LinkageError e){missing("hoverRender",e);}if(captured)return;Hover h=o instanceof Hover value?value:null;if(h==null)return;for(int i=h.rows.size()-1;i>=0;i--){Region r=h.rows.get(i);if(mx>=r.x&&mx<r.x+r.w&&my>=r.y&&my<r.y+r.h){drawHover(g,font,r.label,mx,my,width,height);return;}}}
/**
 * Each '|' in the label starts a paragraph, and the -1 limit keeps empty trailing paragraphs as
 * blank lines. Wrap width is width-20 clamped to 40..280, and the box is 12 pixels wider than its
 * widest line. It sits 12 pixels below-right of the mouse, pulled back to keep a 4-pixel margin:
 * for width 320, mouse x 300 and box width 100, x is min(312,216)=216. The outer Math.max lets the
 * left and top margins win when the box exceeds the screen. Separate strata put the background,
 * then the text, above earlier drawing.
 */
private static void drawHover(GuiGraphicsExtractor g,Font font,String label,int mx,int my,int width,int height){ArrayList<FormattedCharSequence> lines=new ArrayList<>();for(String paragraph:label.split("\\|",-1))lines.addAll(font.split(Component.literal(paragraph),Math.max(40,Math.min(280,width-20))));int w=12;for(FormattedCharSequence line:lines)w=Math.max(w,font.width(line)+12);int h=10+lines.size()*font.lineHeight;int x=Math.max(4,Math.min(mx+12,width-w-4));int y=Math.max(4,Math.min(my+12,height-h-4));g.nextStratum();g.fill(x,y,x+w,y+h,0xFF101820);g.outline(x,y,w,h,0xFF6A8B9F);g.nextStratum();int ty=y+5;for(FormattedCharSequence line:lines){g.text(font,line,x+6,ty,0xFFE5EAF1,false);ty+=font.lineHeight;}g.nextStratum();}
/**
 * Without native UI the layout comes from NpcSaveAsLayout.bounded for the same screen size.
 */
public static NpcSaveAsLayout saveBounds(int width,int height){if(available("saveBounds"))try{return DrmNativeUi.saveBounds(width,height);}catch(LinkageError e){missing("saveBounds",e);}return NpcSaveAsLayout.bounded(width,height);}
/**
 * The fallback modal is width-80 clamped to 320..640 and height-100 clamped to 220..360, centred;
 * for 854 by 480 it is 640 by 360 at (107, 60). The other values are offsets from that box: 16 in
 * from the left at y+62 and y+88 with inner width modalW-32, a height of modalH-126, two x
 * positions 204 and 104 from the right edge, and a y 30 above the bottom.
 */
public static NpcEditorScreen.LoadBounds loadBounds(int width,int height){if(available("loadBounds"))try{return DrmNativeUi.loadBounds(width,height);}catch(LinkageError e){missing("loadBounds",e);}int modalW=Math.min(640,Math.max(320,width-80)),modalH=Math.min(360,Math.max(220,height-100)),x=(width-modalW)/2,y=(height-modalH)/2;return new NpcEditorScreen.LoadBounds(x,y,modalW,modalH,x+16,y+62,modalW-32,x+16,y+88,modalW-32,modalH-126,x+modalW-204,x+modalW-104,y+modalH-30);}
/**
 * Dims the whole screen with a translucent fill in its own stratum, then pushes the pose matrix
 * and opens another stratum so modal content draws above the dim layer.
 */
public static void beginModal(GuiGraphicsExtractor g,int w,int h){if(available("beginModal"))try{DrmNativeUi.beginModal(g,w,h);return;}catch(LinkageError e){missing("beginModal",e);}g.nextStratum();g.fill(0,0,w,h,0x700B111A);g.pose().pushMatrix();g.nextStratum();}
public static void endModal(GuiGraphicsExtractor g){if(available("endModal"))try{DrmNativeUi.endModal(g);return;}catch(LinkageError e){missing("endModal",e);}g.nextStratum();g.pose().popMatrix();}
/**
 * The panel gets a stratum of its own with another opened after it, so following modal content
 * layers above it; panel itself may still use the native skin.
 */
public static void modalPanel(GuiGraphicsExtractor g,int x,int y,int w,int h){if(available("modalPanel"))try{DrmNativeUi.modalPanel(g,x,y,w,h);return;}catch(LinkageError e){missing("modalPanel",e);}g.nextStratum();panel(g,x,y,w,h);g.nextStratum();}

/**
 * Opens the recruitment GUI only when both the UI method and the recruitment client class are
 * ready. An IllegalArgumentException from open is reported to the player as an invalid GUI; when
 * the feature is unavailable nothing happens and no message is sent.
 */
public static void recruitmentMaker(Screen owner,String snapshotPath){if(available("recruitmentMaker")&&NpcOptionalApi.ready("drm.recruitment.client","net.lorvifen.npc.client.NpcRecruitmentGuiClient"))try{NpcRecruitmentGuiClient.open(owner,snapshotPath);}catch(IllegalArgumentException invalid){if(Minecraft.getInstance().player!=null)Minecraft.getInstance().player.sendSystemMessage(Component.translatable("lorvifen_npc.employment.gui_invalid"));}catch(LinkageError e){missing("recruitmentMaker",e);}}
/**
 * The fallback skins only four roles: frame as a panel, row as a row, hire and close as controls;
 * any other role draws nothing.
 */
public static void recruitmentSkin(GuiGraphicsExtractor g,JsonObject options,JsonObject state,int x,int y,int w,int h,String role,boolean selected,boolean hovered,boolean enabled){if(available("recruitmentSkin")&&NpcOptionalApi.ready("drm.recruitment.client","net.lorvifen.npc.client.NpcRecruitmentGuiClient"))try{NpcRecruitmentGuiClient.skin(g,options,state,x,y,w,h,role,selected,hovered,enabled);return;}catch(LinkageError e){missing("recruitmentSkin",e);}if(role.equals("frame"))panel(g,x,y,w,h);else if(role.equals("row"))row(g,x,y,w,h,selected,hovered);else if(role.equals("hire")||role.equals("close"))control(g,x,y,w,h,enabled,hovered);}
/**
 * The fallback scale is the smaller of the width and height ratios to the reference size, capped
 * at 1 so the UI only shrinks; 854 by 480 against 1280 by 720 gives about 0.667. userScale plays
 * no part in this fallback.
 */
public static double renderScale(int screenW,int screenH,int referenceW,int referenceH,double userScale){if(available("renderScale"))try{return DrmNativeUi.renderScale(screenW,screenH,referenceW,referenceH,userScale);}catch(LinkageError e){missing("renderScale",e);}return Math.min(1.0D,Math.min(screenW/(double)referenceW,screenH/(double)referenceH));}
}
