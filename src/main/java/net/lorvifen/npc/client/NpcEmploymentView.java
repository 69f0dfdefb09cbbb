/*
 * Base screen for NPC employment views that lays out widgets in a zoomed logical coordinate space,
 * sends one request at a time and rebuilds itself from each reply. init picks a zoom and logical
 * size, then calls the subclass's build, whose layout helpers place captions and widgets at a
 * vertical cursor inside a scrolled body region; maxScroll then comes from where the cursor ended.
 * send marks the view pending and keeps a ticket; accept drops replies with another uuid, replaces
 * the JSON snapshot, hands the reply to receive and rebuilds. Input coordinates are divided by
 * zoom and go first to an open dialog, flyout or dropdown, and only then to the list, the body
 * scrollbar or the widgets.
 */
package net.lorvifen.npc.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.lorvifen.npc.NpcNetwork;
import net.lorvifen.npc.core.NpcEmploymentData;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

abstract class NpcEmploymentView extends Screen {
    protected float zoom=1F;
    /**
     * cursor is the next free y in logical units, already shifted up by scroll; maxScroll is how
     * far the laid-out content overflows the body rectangle.
     */
    protected int logicalW,logicalH,panelX,panelY,panelW,panelH,bodyX,bodyY,bodyW,bodyH,cursor,scroll,maxScroll,switchColumnWidth;
    /**
     * pending blocks further sends and disables widgets; loaded stops init from repeating
     * initialRequest.
     */
    protected boolean pending,loaded,available,bodyDragging,listDragging;
    protected String status="",pendingAction="";
    protected JsonObject snapshot=new JsonObject();
    protected NpcInlineDropdown dropdown;
    protected NpcEmploymentLoadFlyout flyout;
    protected NpcEmploymentDialog dialog;
    protected NpcEmploymentRows list;
    /**
     * Text that a responder rejected, keyed by field id, so it survives a rebuild and is shown
     * again in red.
     */
    protected final Map<String,String> invalid=new HashMap<>();
    /**
     * Uuid of the outstanding request; sent is its System.nanoTime stamp, used by tick for the
     * timeout.
     */
    private UUID ticket=NpcNetwork.NONE;
    private long sent;
    private final Object hover=DrmClientBridge.hoverController();
    /**
     * Captions with body set are drawn after the widgets and clipped to the body rectangle; the
     * others are drawn first and unclipped.
     */
    private record Caption(int x,int y,int width,Component text,int color,boolean body){}
    private final List<Caption> captions=new ArrayList<>();
    /**
     * Widgets whose visibility init sets from whether they lie fully inside the body rectangle.
     */
    private final List<AbstractWidget> bodyWidgets=new ArrayList<>();

    protected NpcEmploymentView(Component title){super(title);}
    protected abstract boolean editor();
    protected abstract void build();
    protected abstract void receive(String action,NpcNetwork.Response response);
    protected abstract void initialRequest();
    protected boolean dirty(){return false;}
    protected JsonObject query(){return new JsonObject();}
    protected int runtimeWidth(){return 620;}
    protected int runtimeHeight(){return 340;}
    protected void drawFrame(GuiGraphicsExtractor g){DrmClientBridge.panel(g,panelX,panelY,panelW,panelH);}
    @Override public boolean isPauseScreen(){return false;}
    @Override public void extractBackground(GuiGraphicsExtractor g,int mx,int my,float partial){}
    protected static Component t(String key,Object... args){return NpcEmploymentScreen.t(key,args);}

    /**
     * clearWidgets discards every widget, so the focused EditBox's position, label and caret are
     * noted first to restore focus after the rebuild; the selection collapses to the caret.
     */
    @Override protected void init(){
        EditBox focused=getFocused() instanceof EditBox box?box:null;
        int focusX=focused==null?0:focused.getX(), focusY=focused==null?0:focused.getY(), caret=focused==null?0:focused.getCursorPosition(), anchor=caret;
        Component focusLabel=focused==null?null:focused.getMessage();
        clearWidgets(); captions.clear(); bodyWidgets.clear(); DrmClientBridge.hoverClear(hover); dropdown=null;
        // Minimum logical size: 960x540 for the editor, otherwise the runtime panel plus a 60
        // margin, at least 720x420.
        int minW=editor()?960:Math.max(720,runtimeWidth()+60), minH=editor()?540:Math.max(420,runtimeHeight()+60);
        zoom=(float)DrmClientBridge.renderScale(width,height,minW,minH,minecraft.getWindow().getGuiScale());
        // fit is the largest scale, at most 1, at which the minimum size fits the window.
        float fit=Math.min(1F,Math.min((float)width/minW,(float)height/minH)); double guiScale=minecraft.getWindow().getGuiScale();
        // zoom is snapped so zoom*guiScale is a whole number of device pixels. Example: window
        // 854x480, minimum 960x540, guiScale 2 gives fit 0.889 and pixels 1; a renderScale zoom
        // above fit or off the pixel grid becomes 1/2 = 0.5. If even one pixel does not fit, fit
        // is used unsnapped.
        int pixels=(int)Math.floor(fit*guiScale+1e-6); if(pixels==0) zoom=fit; else if(zoom>fit||Math.abs(zoom*guiScale-Math.rint(zoom*guiScale))>1e-6) zoom=(float)Math.min(1D,pixels/guiScale); zoom=Math.min(zoom,fit);
        // With zoom 0.5 on 854x480 this gives 1708x960; the logical size never drops below the
        // minimum.
        logicalW=Math.max(minW,Math.round(width/zoom)); logicalH=Math.max(minH,Math.round(height/zoom));
        // The editor panel fills the logical space less a 6 margin; the runtime panel keeps its
        // size and is centred.
        panelW=editor()?logicalW-12:runtimeWidth(); panelH=editor()?logicalH-12:runtimeHeight(); panelX=editor()?6:(logicalW-panelW)/2; panelY=editor()?6:(logicalH-panelH)/2;
        // cursor+scroll is the unscrolled bottom of the content. Example: bodyY 60, bodyH 200,
        // content ending at 300 gives maxScroll 40.
        build(); maxScroll=Math.max(0,cursor+scroll-(bodyY+bodyH));
        // If the content shrank below the current scroll, clamp it and lay everything out again,
        // because widget positions were computed from the old scroll.
        if(scroll>maxScroll){scroll=maxScroll; init(); return;}
        // Body widgets that stick out of the body are hidden rather than clipped, so a partly
        // scrolled row disappears whole.
        for(AbstractWidget widget:bodyWidgets){widget.visible=widget.getY()>=bodyY&&widget.getY()+widget.getHeight()<=bodyY+bodyH; if(pending)widget.active=false;}
        if(list!=null)list.dragging=listDragging;
        // Focus returns only to a visible, active box at the same spot with the same label, and
        // only when no overlay is open.
        if(focusLabel!=null&&!modal()) for(var child:children()) if(child instanceof EditBox box&&box.visible&&box.active&&box.getX()==focusX&&box.getY()==focusY&&box.getMessage().equals(focusLabel)){setFocused(box); box.setFocused(true); box.setCursorPosition(caret); box.setHighlightPos(anchor); break;}
        // While a request is pending every widget is disabled, not only body widgets.
        if(pending) for(var child:children()) if(child instanceof AbstractWidget widget) widget.active=false;
        // Runs once per screen: loaded or pending prevents a request loop on later rebuilds.
        if(!loaded&&!pending)initialRequest();
    }

    /**
     * Only one request at a time. init runs to show the disabled state. If sending throws, loaded
     * is set too, so init does not retry initialRequest endlessly, and the bounds message is
     * shown.
     */
    protected void send(String action,long revision,JsonObject data){if(pending)return;try{pending=true;pendingAction=action;sent=System.nanoTime();ticket=NpcEmploymentClient.send(action,revision,data);init();}catch(RuntimeException e){pending=false;loaded=true;status=t("bounds").getString();init();}}
    /**
     * Replies whose uuid differs from the current ticket are stale and dropped. The action is read
     * before it is cleared so receive knows what was answered. Info hired is formatted with the
     * OPEN key's name; other info is used as a translation key. Non-blank data replaces the
     * snapshot whole, and available is false unless present and true.
     */
    final void accept(NpcNetwork.Response response){if(!response.uuid().equals(ticket))return;pending=false;loaded=true;String action=pendingAction;pendingAction="";if(!response.info().isBlank())status=response.info().equals("hired")?t("hired",NpcEmploymentClient.OPEN.getTranslatedKeyMessage()).getString():t(response.info()).getString();if(!response.data().isBlank()){snapshot=JsonParser.parseString(response.data()).getAsJsonObject();available=snapshot.has("available")&&snapshot.get("available").getAsBoolean();}receive(action,response);init();}

    /**
     * Must be called in build before any layout helper: it sets the body rectangle, starts cursor
     * at its top minus scroll and resets the switch column.
     */
    protected void body(int x,int y,int width,int height){bodyX=x;bodyY=y;bodyW=width;bodyH=height;cursor=y-scroll;switchColumnWidth=0;}
    protected void caption(int x,int y,int width,Component text,int color){captions.add(new Caption(x,y,width,text,color,false));}
    protected void bodyCaption(int x,int y,int width,Component text,int color){captions.add(new Caption(x,y,width,text,color,true));}
    protected <T extends AbstractWidget> T bodyWidget(T widget){bodyWidgets.add(widget);return addRenderableWidget(widget);}
    /**
     * Only tracks the widget for body visibility; the caller must already have added it to the
     * screen.
     */
    protected void bodyWidgetExisting(AbstractWidget widget){bodyWidgets.add(widget);}
    /**
     * Advances by wrapped line count times line height plus 16; two lines at height 9 move the
     * cursor 34.
     */
    protected void heading(Component text){captions.add(new Caption(bodyX,cursor,bodyW,text,0xFF9DCAC3,true));cursor+=font.split(text,bodyW).size()*font.lineHeight+16;}
    protected void note(Component text){captions.add(new Caption(bodyX,cursor,bodyW,text,0xFFBBC9D4,true));cursor+=font.split(text,bodyW).size()*font.lineHeight+10;}
    protected Button control(int x,int y,int width,Component text,NpcEmploymentControls.Role role,BooleanSupplier state,Button.OnPress action){return addRenderableWidget(NpcEmploymentControls.create(x,y,width,text,role,state,action));}
    protected Button actionAt(int x,int y,Component text,Button.OnPress action){return control(x,y,NpcEmploymentControls.width(text),text,NpcEmploymentControls.Role.ACTION,()->false,action);}
    protected Button action(Component text,Button.OnPress action){Button button=control(bodyX,cursor,Math.min(bodyW,NpcEmploymentControls.width(text)),text,NpcEmploymentControls.Role.ACTION,()->false,action);bodyWidgets.add(button);cursor+=button.getHeight()+10;return button;}
    /**
     * Placed at a fixed y of 16 with a matching hover tooltip region; it is not a body widget, so
     * it neither scrolls nor hides.
     */
    protected Button icon(int x,String kind,Component label,Button.OnPress action){DrmClientBridge.hoverAdd(hover,x,16,20,20,label.getString());return addRenderableWidget(new Button(x,16,20,20,label,action,Supplier::get){protected void extractContents(GuiGraphicsExtractor g,int mx,int my,float p){DrmClientBridge.icon(g,font,getX(),getY(),kind,getMessage().getString(),active,isHoveredOrFocused());}});}
    /**
     * A tab that would pass maxWidth starts a new row 26 lower; the return value is 30 below the
     * last row's top, where content can begin.
     */
    protected int tabs(int x,int y,int maxWidth,List<String>ids,String selected,Consumer<String>choose){int xx=x,yy=y;for(String id:ids){Component label=t("section."+id);int w=NpcEmploymentControls.width(label);if(xx+w>x+maxWidth){xx=x;yy+=26;}control(xx,yy,w,label,NpcEmploymentControls.Role.PAGE,()->selected.equals(id),b->choose.accept(id));xx+=w+6;}return yy+30;}

    protected void field(String key,Component label,String value,int preferred,int maxLength,Consumer<String>set){field(key,label,value,preferred,maxLength,set,null);}
    /**
     * The label sits beside the box when label, box and any find button fit in the body, with
     * labelW clamped to 100..180; otherwise it wraps above it. set may throw to reject text: the
     * text is then kept in invalid, shown red, and restored instead of value on the next rebuild.
     */
    protected void field(String key,Component label,String value,int preferred,int maxLength,Consumer<String>set,Runnable find){int fieldW=Math.min(preferred,bodyW-(find==null?0:30));int labelW=Math.min(180,Math.max(100,font.width(label)+12));int x=bodyX,y=cursor,row=20;if(labelW+fieldW+(find==null?0:30)<=bodyW){captions.add(new Caption(bodyX,y+4,labelW-12,label,0xFFBBC9D4,true));x+=labelW;row=Math.max(20,font.split(label,labelW-12).size()*font.lineHeight+8);}else{captions.add(new Caption(bodyX,y,bodyW,label,0xFFBBC9D4,true));y+=font.split(label,bodyW).size()*font.lineHeight+5;row=y-cursor+20;}NpcTextField input=new NpcTextField(font,x,y,fieldW,18,label);input.setMaxLength(maxLength);input.setValue(invalid.getOrDefault(key,value));input.setResponder(v->{try{set.accept(v);invalid.remove(key);input.setTextColor(0xFFE0E0E0);}catch(RuntimeException e){invalid.put(key,v);input.setTextColor(0xFFFF7777);}});if(invalid.containsKey(key))input.setTextColor(0xFFFF7777);addRenderableWidget(input);bodyWidgets.add(input);if(find!=null){Button b=addRenderableWidget(NpcControls.find(x+fieldW+6,y,24,label,button->find.run()));bodyWidgets.add(b);} cursor+=row+10;}
    /**
     * Uses the shared column width when alignSwitches ran after body, so a group of switches lines
     * up; each change triggers a rebuild.
     */
    protected Button toggle(Component text,BooleanSupplier state,Runnable change){int w=Math.min(bodyW,switchColumnWidth>0?switchColumnWidth:font.width(text)+44);Button button=control(bodyX,cursor,w,text,NpcEmploymentControls.Role.SWITCH,state,b->{change.run();init();});bodyWidgets.add(button);cursor+=button.getHeight()+8;return button;}
    /**
     * Widest label plus 44, capped at the body width; body resets it to 0.
     */
    protected void alignSwitches(Collection<Component> labels){switchColumnWidth=Math.min(bodyW,labels.stream().mapToInt(font::width).max().orElse(0)+44);}
    /**
     * The button is at least 94 wide. Pressing it opens a dropdown with every option; picking one
     * calls change and rebuilds, and closing only clears dropdown. cursor is set from y so a
     * wrapped title above the button is accounted for.
     */
    protected Button choice(String key,String selected,List<String>options,Function<String,Component>label,Consumer<String>change){Component title=t(key);Component value=label.apply(selected);int width=Math.min(bodyW,Math.max(94,font.width(value)+30));int labelW=Math.min(180,Math.max(100,font.width(title)+12));int x=bodyX,y=cursor;if(labelW+width<=bodyW){captions.add(new Caption(bodyX,y+4,labelW-12,title,0xFFBBC9D4,true));x+=labelW;}else{captions.add(new Caption(bodyX,y,bodyW,title,0xFFBBC9D4,true));y+=font.split(title,bodyW).size()*font.lineHeight+5;}Button button=control(x,y,width,value,NpcEmploymentControls.Role.CHOICE,()->false,b->{List<NpcChoiceFlyout.Choice>rows=options.stream().map(v->new NpcChoiceFlyout.Choice(v,label.apply(v))).toList();dropdown=new NpcInlineDropdown(font,b,rows,selected,logicalW,logicalH,v->{change.accept(v);init();},()->dropdown=null);});bodyWidgets.add(button);cursor=y+button.getHeight()+10;return button;}

    protected void point(String key,NpcEmploymentData.Point point,boolean editable){point(key,point,editable,true);}
    /**
     * Shows the coordinates or point_unset. When editable, the here button copies the player's
     * position; with that button shown, the X/Y/Z boxes appear only once the point is set. Typing
     * a valid integer sets the axis, and on first set takes the dimension from the player; other
     * text stays red under key plus axis. The final 44 covers the 14 caption offset, the 18 box
     * and spacing.
     */
    protected void point(String key,NpcEmploymentData.Point point,boolean editable,boolean currentButton){heading(t(key));note(point.set?Component.literal(point.x+", "+point.y+", "+point.z):t("point_unset"));if(!editable)return;if(currentButton)action(t("here"),b->{NpcEmploymentData.Point p=here();point.set=true;point.dimension=p.dimension;point.x=p.x;point.y=p.y;point.z=p.z;point.yaw=p.yaw;init();});if(currentButton&&!point.set)return;int x=bodyX,w=Math.min(86,(bodyW-24)/3);for(String axis:List.of("x","y","z")){Component label=Component.literal(axis.toUpperCase(Locale.ROOT));captions.add(new Caption(x,cursor,w,label,0xFFBBC9D4,true));String id=key+axis;NpcTextField box=new NpcTextField(font,x,cursor+14,w,18,label);box.setMaxLength(10);box.setValue(invalid.getOrDefault(id,""+(axis.equals("x")?point.x:axis.equals("y")?point.y:point.z)));box.setResponder(v->{try{int n=Integer.parseInt(v);if(axis.equals("x"))point.x=n;else if(axis.equals("y"))point.y=n;else point.z=n;if(!point.set)point.dimension=here().dimension;point.set=true;invalid.remove(id);box.setTextColor(0xFFE0E0E0);}catch(RuntimeException e){invalid.put(id,v);box.setTextColor(0xFFFF7777);}});addRenderableWidget(box);bodyWidgets.add(box);x+=w+12;}cursor+=44;}
    /**
     * Returns an unset point when there is no player; coordinates come from the block position.
     */
    protected NpcEmploymentData.Point here(){NpcEmploymentData.Point p=new NpcEmploymentData.Point();if(minecraft.player==null)return p;p.set=true;p.dimension=minecraft.level.dimension().identifier().toString();p.x=minecraft.player.blockPosition().getX();p.y=minecraft.player.blockPosition().getY();p.z=minecraft.player.blockPosition().getZ();p.yaw=minecraft.player.getYRot();return p;}
    /**
     * Missing or non-array entries yield a new empty array that is not stored in the snapshot.
     */
    protected JsonArray rows(String key){return snapshot.has(key)&&snapshot.get(key).isJsonArray()?snapshot.getAsJsonArray(key):new JsonArray();}
    /**
     * The dialog is cleared before run, so run may open another dialog.
     */
    protected void confirm(Component title,List<Component>lines,Component action,Runnable run){dialog=new NpcEmploymentDialog(font,logicalW,logicalH,title,lines,null,action,v->{dialog=null;run.run();},()->dialog=null);}
    protected void guard(Runnable run){if(dirty())dialog=NpcEmploymentDialog.unsaved(font,logicalW,logicalH,null,()->{dialog=null;run.run();},()->dialog=null);else run.run();}
    protected boolean modal(){return dialog!=null||flyout!=null||dropdown!=null;}
    protected void drawExtra(GuiGraphicsExtractor g,int mx,int my){}
    protected void drawSurface(GuiGraphicsExtractor g){}
    /**
     * The screen closes once player or level is gone. After 10 seconds a pending request is
     * abandoned, but the ticket is kept, so a late reply is still applied.
     */
    @Override public void tick(){if(minecraft.player==null||minecraft.level==null){minecraft.gui.setScreen(null);return;}if(pending&&System.nanoTime()-sent>10_000_000_000L){pending=false;loaded=true;status=t("timeout").getString();init();}}
    /**
     * Closing is ignored while a request is pending and goes through the unsaved-changes check.
     */
    @Override public void onClose(){if(pending)return;guard(()->minecraft.gui.setScreen(null));}
    /**
     * Overlays receive characters with modifiers always 0.
     */
    @Override public boolean charTyped(CharacterEvent event){int c=event.codepoint(); int mods=0; return dialog!=null?dialog.character(c,mods):flyout!=null?flyout.character(c,mods):super.charTyped(new CharacterEvent(c));}
    /**
     * Escape cancels the dialog. Every other key goes to the open overlay and is consumed.
     */
    @Override public boolean keyPressed(KeyEvent event){int key=NpcInput.legacyKey(event.key()), scan=event.keycode(), mods=NpcInput.legacyModifiers(event.modifiers()); if(dialog!=null){if(key==GLFW.GLFW_KEY_ESCAPE)dialog.cancel(); else dialog.key(key,scan,mods); return true;} if(flyout!=null){flyout.key(key,scan,mods); return true;} if(dropdown!=null){dropdown.key(key); return true;} return super.keyPressed(NpcInput.keyEvent(key,scan,mods));}
    /**
     * Coordinates are converted to logical units first. The body scrollbar strip is 12 wide,
     * starting 4 right of the body, and a click there jumps the thumb to the pointer.
     */
    @Override public boolean mouseClicked(MouseButtonEvent event,boolean doubleClick){NpcInput.doubleClick=doubleClick; double x=event.x(), y=event.y(); int button=NpcInput.legacyButton(event.button()); x/=zoom;y/=zoom;if(dialog!=null){dialog.click(x,y,button);return true;}if(flyout!=null){flyout.click(x,y,button);return true;}if(dropdown!=null){dropdown.click(x,y,button);return true;}if(button==0&&list!=null&&list.scrollbar(x,y)){listDragging=true;list.drag(y);return true;}if(button==0&&maxScroll>0&&x>=bodyX+bodyW+4&&x<bodyX+bodyW+16&&y>=bodyY&&y<bodyY+bodyH){bodyDragging=true;dragBody(y);return true;}return super.mouseClicked(NpcInput.click(x,y,button),NpcInput.doubleClick);}
    /**
     * Hook letting a subclass claim the wheel before the body scrolls.
     */
    protected boolean scrollOther(double x,double y,double vertical){return false;}
    /**
     * The wheel moves the dropdown selection as the up and down arrow keys do.
     * Each notch scrolls 28 units, and the event is always consumed.
     */
    @Override public boolean mouseScrolled(double x,double y,double horizontal,double vertical){x/=zoom;y/=zoom;if(dialog!=null)return true;if(flyout!=null){flyout.scroll(vertical);return true;}if(dropdown!=null){dropdown.key(vertical>0?GLFW.GLFW_KEY_UP:GLFW.GLFW_KEY_DOWN);return true;}if(scrollOther(x,y,vertical))return true;if(x>=bodyX&&y>=bodyY&&y<bodyY+bodyH){scroll=Math.max(0,Math.min(maxScroll,scroll-(int)(vertical*28)));init();}return true;}
    /**
     * Thumb height is bodyH²/(bodyH+maxScroll), at least 18 and below bodyH, centred on the
     * pointer. Example: bodyH 200, maxScroll 40 gives thumb 166 and track 34; pointer at bodyY+100
     * yields scroll (100-83)/34*40 = 20.
     */
    private void dragBody(double y){int thumb=Math.min(Math.max(1,bodyH-1),Math.max(18,bodyH*bodyH/(bodyH+maxScroll)));scroll=Math.max(0,Math.min(maxScroll,(int)((y-bodyY-thumb/2D)/Math.max(1,bodyH-thumb)*maxScroll)));init();}
    /**
     * While an overlay is open only the flyout receives drags; everything else is swallowed.
     */
    @Override public boolean mouseDragged(MouseButtonEvent event,double dx,double dy){double x=event.x(), y=event.y(); int b=NpcInput.legacyButton(event.button()); if(modal()){if(flyout!=null)flyout.drag(y/zoom);return true;} if(list!=null&&listDragging){list.drag(y/zoom);return true;} if(bodyDragging){dragBody(y/zoom);return true;} return super.mouseDragged(NpcInput.click(x/zoom,y/zoom,b),dx/zoom,dy/zoom);}
    /**
     * The flyout gets its release before the modal check swallows the event; otherwise both drag
     * flags end here.
     */
    @Override public boolean mouseReleased(MouseButtonEvent event){double x=event.x(), y=event.y(); int b=NpcInput.legacyButton(event.button()); if(flyout!=null){flyout.release();return true;} if(modal())return true; if(list!=null)list.dragging=false;listDragging=false;bodyDragging=false;return super.mouseReleased(NpcInput.click(x/zoom,y/zoom,b));}
    /**
     * Draws in logical units under the zoom: background, frame, free captions, widgets, body
     * captions clipped to the body, scrollbar, extras, list, status and loading text, then
     * overlays and tooltips on top. While an overlay is open widgets get the pointer at -1000 so
     * none shows hover. The thumb uses the dragBody formula, its top moving with scroll/maxScroll.
     * The matrix is popped in finally so a drawing error cannot leave the scale applied.
     */
    @Override public void extractRenderState(GuiGraphicsExtractor g,int mx,int my,float partial){int x=(int)(mx/zoom),y=(int)(my/zoom);g.pose().pushMatrix();g.pose().scale(zoom,zoom);try{g.fill(0,0,logicalW,logicalH,editor()?0xF012151B:0x44000000);drawFrame(g);if(editor())g.fill(16,44,logicalW-16,45,0xFF445264);drawSurface(g);for(Caption c:captions)if(!c.body)NpcLabelUi.left(g,font,c.text,c.x,c.y,c.width,c.color);super.extractRenderState(g,modal()?-1000:x,modal()?-1000:y,partial);g.enableScissor(bodyX,bodyY,bodyX+bodyW,bodyY+bodyH);for(Caption c:captions)if(c.body)NpcLabelUi.left(g,font,c.text,c.x,c.y,c.width,c.color);g.disableScissor();if(maxScroll>0){int thumb=Math.min(Math.max(1,bodyH-1),Math.max(18,bodyH*bodyH/(bodyH+maxScroll)));DrmClientBridge.scrollbar(g,bodyX+bodyW+7,bodyY,bodyH,bodyY+(bodyH-thumb)*scroll/maxScroll,thumb,bodyDragging);}drawExtra(g,x,y);if(list!=null)list.render(g);if(!status.isBlank())NpcLabelUi.left(g,font,Component.literal(status),panelX+14,panelY+panelH-24,panelW-28,0xFFF3D58D);if(pending)g.text(font,t("loading"),bodyX,bodyY+bodyH-12,0xFFADCBC9,false);if(dropdown!=null)dropdown.render(g,x,y);if(flyout!=null)flyout.render(g,x,y);if(dialog!=null)dialog.render(g,x,y);DrmClientBridge.hoverRender(hover,g,font,x,y,logicalW,logicalH,modal());g.nextStratum();}finally{g.pose().popMatrix();}}
}
